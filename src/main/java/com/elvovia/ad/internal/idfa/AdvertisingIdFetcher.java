/*
 * Reads the device advertising ID and its limit-ad-tracking flag through the Google Play services
 * AdvertisingIdClient and tags the result with the app name; the lookup blocks, so it must run off
 * the main thread.
 */
package com.elvovia.ad.internal.idfa;

import android.content.Context;
import android.os.Looper;

import com.elvovia.ad.internal.AdvertisingIdInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * 広告IDを取得する
 */
public class AdvertisingIdFetcher {
    public final Context context;
    public final String appName;

    public AdvertisingIdFetcher(Context context, String app) {
        this.context = context;
        this.appName = app;
    }

    //このメソッドはUIスレッドから呼び出すことはできない
    public AdvertisingIdInfo fetchAdvertisingId() {
        // Comparing the main looper's thread with the current thread rejects UI-thread calls
        // before any blocking lookup.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("UI Thread cannot run this method");
        }
        final int tryCount = 3;
        // Up to three attempts; only a null Info leads to the next try.
        for (int i = 1; i <= tryCount; i++) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
                if (info != null) {
                    String idfa = info.getId();
                    boolean isLAT = info.isLimitAdTrackingEnabled();
                    return new AdvertisingIdInfo(this.appName,idfa, isLAT);
                }
            } catch (Exception e) {
                // 例外時は再試行しない
                break;
            }
        }
        // After three null results or an exception, the ID is null and limit-ad-tracking is
        // reported as true.
        return new AdvertisingIdInfo(this.appName,null, true);
    }
}
