/*
 * Serves a Google Mobile Ads banner as a mediated child ad, driving the SDK mostly through
 * reflection so that missing SDK or extra classes end the load with false instead of a crash.
 * loadProcess initializes the SDK once per process and applies the child-directed setting through
 * whichever API is present. It then builds an AdView sized by getBannerSize, attaches a listener
 * and starts the request. SDK callbacks reach AdListenerHandler through a dynamic proxy and are
 * forwarded to the inherited listener, and finishProcess detaches and destroys the view; start and
 * stop do nothing.
 */
package com.socdm.d.adgeneration.mediation;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.socdm.d.adgeneration.ADGSettings;
import com.socdm.d.adgeneration.utils.DisplayUtils;
import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GADAdMobMediation extends ADGNativeInterfaceChild {

  /**
   * Holds the AdView created in loadProcess; finishProcess removes, destroys and then clears it.
   */
  private Object adView;
  private Object adSize;
  /**
   * Looked up by name in loadClasses; whether it loads decides how the child-directed tag is
   * delivered.
   */
  private String requestConfigurationClassName = "com.google.android.gms.ads.RequestConfiguration";
  private Class requestConfigurationClass;
  /**
   * Names of static constants read reflectively from the RequestConfiguration class to get the
   * values passed to setTagForChildDirectedTreatment.
   */
  private String childTrueTagField = "TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE";
  private String childFalseTagField = "TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE";
  /**
   * Holds the result of loadClasses, not the user's setting: true when the RequestConfiguration
   * API is available.
   */
  private Boolean childDirected;
  /**
   * Static, so it is shared by every instance: once one load has run MobileAds.initialize, later
   * loads skip it.
   */
  private static boolean initialized = false;

  /**
   * Widths and heights in dp are handed straight to the AdSize(int, int) constructor, and
   * SMART_BANNER's negative values pass through unchanged.
   */
  public enum BannerSize {
    SMART_BANNER(-1, -2),
    BANNER(320, 50),
    LARGE_BANNER(320, 100),
    IAB_MRECT(300, 250),
    IAB_BANNER(468, 60),
    IAB_LEADERBOARD(728, 90);

    public int width;
    public int height;

    private BannerSize(int width, int height) {
      this.width = width;
      this.height = height;
    }

    public static int getWidth(BannerSize bs) {
      return bs.width;
    }

    public static int getHeight(BannerSize bs) {
      return bs.height;
    }
  }

  /**
   * Picks the first listed size whose thresholds the frame meets once converted to dp, testing
   * leaderboard, IAB banner, medium rectangle and large banner in that order, with each threshold
   * one dp below the nominal size; an expanded frame skips the tests.
   */
  private BannerSize getBannerSize() {
    int widthDp = DisplayUtils.getDip(ct.getResources(), width);
    int heightDp = DisplayUtils.getDip(ct.getResources(), height);

    // an expanded frame uses the smart banner.
    if (expandFrame) {
      return BannerSize.SMART_BANNER;
    }
    // For a 320x250 dp frame the first two checks fail on width, then 320>=299 and 250>=249 give
    // IAB_MRECT; a 360x120 dp frame fails the rectangle's height and gets LARGE_BANNER.
    if (widthDp >= 727 && heightDp >= 89) {
      // 728 * 90(dp)
      return BannerSize.IAB_LEADERBOARD;
    } else if (widthDp >= 467 && heightDp >= 59) {
      // 468 * 60(dp)
      return BannerSize.IAB_BANNER;
    } else if (widthDp >= 299 && heightDp >= 249) {
      // 300 * 250(dp)
      return BannerSize.IAB_MRECT;
    } else if (widthDp >= 319 && heightDp >= 99) {
      // 320 * 100(dp)
      return BannerSize.LARGE_BANNER;
    } else {
      // 320 * 50(dp)
      return BannerSize.BANNER;
    }
  }

  /**
   * Returns true only when both RequestConfiguration and its nested Builder load; a missing one is
   * logged and yields false.
   */
  private boolean loadClasses() {
    try {
      requestConfigurationClass = Class.forName(requestConfigurationClassName);
      Class.forName(requestConfigurationClassName + "$Builder");
      return true;
    } catch (ClassNotFoundException e) {
      LogUtils.d("not found: " + e.getMessage());
      return false;
    }
  }

  /**
   * Check platform requirements
   *
   * @return always true
   */
  @Override
  public boolean checkOSVersion() {
    return true;
  }

  /**
   * Do process for request advertising data.
   *
   * @return if success, return true.
   */
  @java.lang.SuppressWarnings({
      "rawtypes",
      "unchecked"
  })
  @Override
  public boolean loadProcess() {
    Class adView;
    Class adSize;
    Class adClass;
    Class adListenerClass;
    // Missing SDK classes end the load with false before any view is created.
    try {
      adView = Class.forName("com.google.android.gms.ads.AdView");
      adSize = Class.forName("com.google.android.gms.ads.AdSize");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      String message = "not found google mobile ads classes.";
      LogUtils.w(message);
      return false;
    }

    // The extra classes supply the listener interface proxied below and the factory that turns it
    // into an SDK AdListener.
    try {
      adClass = Class.forName("com.socdm.d.adgeneration.extra.gad.Ad");
      adListenerClass = Class.forName("com.socdm.d.adgeneration.extra.gad.AdListener");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      String message = "not found adg admob extra classes.";
      LogUtils.w(message);
      return false;
    }

    // Test mode overwrites adId with a fixed unit id before it is applied at setAdUnitId.
    if (enableTestMode) {
      adId = "ca-app-pub-3940256099942544/6300978111";
    }

    childDirected = loadClasses();

    try {
      // initialized is set only after invoke returns, so if initialization throws, a later load
      // tries again.
      if (!initialized) {
        Method initialize = MobileAds.class.getMethod("initialize", Context.class);
        initialize.invoke(null, ct);
      }
      initialized = true;

      // if child_directed is specified, deliver it to requestConfiguration with google mediation SDK.
      if (ADGSettings.isSetChildDirected() && childDirected) {
        // copy the current request configuration into a builder
        Method getRequestConfiguration = MobileAds.class.getMethod("getRequestConfiguration");
        Object rc = getRequestConfiguration.invoke(null);
        Method toBuilder = rc.getClass().getMethod("toBuilder");
        Object rcb = toBuilder.invoke(rc);
        Method setTag = rcb.getClass().getMethod("setTagForChildDirectedTreatment", int.class);
        // Any other state leaves the copied tag as it was, but the configuration is still rebuilt
        // and set.
        switch (ADGSettings.getChildDirectedState()) {
          case TRUE:
            // getInt(null) reads the static constant, since no instance is needed for a static
            // field.
            Integer trueTag = requestConfigurationClass.getField(childTrueTagField).getInt(null);
            setTag.invoke(rcb, trueTag);
            break;
          case FALSE:
            Integer falseTag = requestConfigurationClass.getField(childFalseTagField).getInt(null);
            setTag.invoke(rcb, falseTag);
            break;
          default:
            break;
        }

        // build the configuration and hand it back to the SDK
        Method build = rcb.getClass().getMethod("build");
        rc = build.invoke(rcb);

        Method setRequestConfiguration = MobileAds.class.getMethod("setRequestConfiguration", requestConfigurationClass);
        setRequestConfiguration.invoke(null, rc);

        Method getTagForChildDirectedTreatment = rc.getClass().getMethod("getTagForChildDirectedTreatment");
        LogUtils.d("set childDirected to " + getTagForChildDirectedTreatment.invoke(rc) + " by RequestConfiguration.builder.");
      }

      // The proxy implements the extra listener interface with AdListenerHandler; createAdListener
      // wraps it into the object passed to setAdListener.
      Object adListenerProxy = newProxy(adListenerClass, new AdListenerHandler());
      Method createAdListener = adClass.getMethod("createAdListener", adListenerClass);

      Method setAdListener = adView.getMethod("setAdListener", AdListener.class);

      // create the AdView, attach the listener, unit id and size, then add it to the layout
      Constructor<AdView> _adView = adView.getConstructor(Context.class);
      this.adView = _adView.newInstance(ct);
      Object l = createAdListener.invoke(null, adListenerProxy);
      setAdListener.invoke(this.adView, l);
      Method setAdUnitId = AdView.class.getMethod("setAdUnitId", String.class);
      setAdUnitId.invoke(this.adView, adId);
      Method setAdSize = AdView.class.getMethod("setAdSize", AdSize.class);
      Constructor<AdSize> _adSize = adSize.getConstructor(int.class, int.class);
      // Both calls to getBannerSize read the same fields, so width and height come from one size.
      Integer adSizeWidth = BannerSize.getWidth(getBannerSize());
      Integer adSizeHeight = BannerSize.getHeight(getBannerSize());
      this.adSize = _adSize.newInstance(adSizeWidth, adSizeHeight);
      setAdSize.invoke(this.adView, this.adSize);
      layout.addView((View) this.adView);

      Class builderClass = AdRequest.Builder.class;
      Object built = builderClass.newInstance();

      // Runs only when the setting exists but the RequestConfiguration path was unavailable, so
      // the tag is delivered one way only.
      if (ADGSettings.isSetChildDirected() && !childDirected) {
        // older SDKs take the child directed flag on the request builder
        Method tag = builderClass.getMethod("tagForChildDirectedTreatment", boolean.class);
        tag.invoke(built, ADGSettings.isChildDirectedEnabled());
        LogUtils.d("set childDirected to " + ADGSettings.isChildDirectedEnabled() + " by AdRequest.builder.");
      }

      // A null or empty contentUrl is not sent.
      if (contentUrl != null && !contentUrl.isEmpty()) {
        Method setContentUrl = builderClass.getMethod("setContentUrl", String.class);
        setContentUrl.invoke(built, this.contentUrl);
        LogUtils.d("Set contentUrl to " + this.contentUrl);
      }
      Method builtMethod = builderClass.getMethod("build");
      Object request = builtMethod.invoke(built);
      // loadAd only starts the request; success or failure arrives later through
      // AdListenerHandler, so a true result means the request was issued.
      Method loadAd = adView.getMethod("loadAd", AdRequest.class);

      /* Call AdView */
      loadAd.invoke(this.adView, request);
    } catch (InstantiationException
            | IllegalAccessException
            | ClassCastException
            | NoSuchMethodException
            | InvocationTargetException
            | IllegalArgumentException e) {

      // Both catch branches call errorProcess and report failure, so any exception during setup
      // ends the load with false.
      errorProcess(e);
      return false;
    } catch (Exception e) {
      errorProcess(e);
      return false;
    }

    return true;
  }

  @Override
  public void startProcess() {
    // nop.
  }

  @Override
  public void stopProcess() {
    // nop.
  }

  @Override
  public void finishProcess() {
    // When no view was created, adView.getClass() throws NullPointerException, which is caught and
    // logged; adView is cleared either way, so a second call takes the same path.
    try {
      layout.removeView((View) this.adView);
      Method destroy = adView.getClass().getMethod("destroy");
      destroy.invoke(this.adView);
    } catch (NoSuchMethodException
        | IllegalAccessException
        | InvocationTargetException
        | NullPointerException e) {
      LogUtils.w(e.getMessage());
    }

    this.adView = null;
  }

  /**
   * Creates an instance implementing only clazz, defined in clazz's own class loader, with every
   * call routed to handler.
   */
  private static Object newProxy(Class<?> clazz, InvocationHandler handler) {
    return Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] {clazz}, handler);
  }

  public class AdListenerHandler implements InvocationHandler {

    @java.lang.SuppressWarnings("rawtypes")
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      // Maps SDK callback names to listener events: a load becomes onReceiveAd, a failure becomes
      // onFailedToReceiveAd after logging its message, and an open or a leave-application both
      // count as a click. Other calls are only logged, and null is returned for all.
      String methodName = method.getName();
      LogUtils.d(String.format("%s called.", methodName));
      switch (methodName) {
        case "onAdLoaded":
          listener.onReceiveAd();
          break;
        case "onAdFailedToLoad":
          // The length check guards the cast of the second argument to String before it is logged.
          if (args != null && args.length == 2) {
            LogUtils.d((String)args[1]);// log message.
          }
          listener.onFailedToReceiveAd();
          break;
        case "onAdOpened":
        case "onAdLeftApplication":
          listener.onClickAd();
          break;
        default:
          // do nothing.
          break;
      }
      return null;
    }
  }
}
