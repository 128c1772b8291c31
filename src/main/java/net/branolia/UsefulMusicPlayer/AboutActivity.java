/*
 * Shows an about page in a full-screen WebView: it reads one of two bundled HTML assets, puts the
 * installed version name where the [[[VERSION]]] marker stands, and loads the result with the
 * asset folder as base URL. Links the user taps are handed to another app through ACTION_VIEW
 * rather than opened in the page. The WebView is built in onCreate, its timers follow onPause and
 * onResume, and onDestroy releases it.
 */
package net.branolia.UsefulMusicPlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends Activity {

	public WebView webView;
	public String versionName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ja is true only when the st_language resource reads exactly "ja"; any other value picks
		// the English page about-en.html.
		boolean ja = getString(R.string.st_language).equals("ja");

		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionName = packageInfo.versionName;

		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			// URLクリック処理
			@Override
			public boolean shouldOverrideUrlLoading(WebView wv, String url) {
				wv.stopLoading();

				// 外部ブラウザ呼び出し
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				catch (Exception e) {
				}

				// true: the WebView itself does not load the link.
				return true;
			}

		});
		// アセットのHTML読み込み
		String data = "";
		try {
			InputStream in;
			if (ja)
				in = getResources().getAssets().open("about.html");
			else
				in = getResources().getAssets().open("about-en.html");
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
			// new String(buffer) decodes the bytes with the platform default charset.
			data = new String(buffer);
		}
		catch (IOException e) {
		}

		// バージョン埋め込み
		String html = data.replaceAll("\\[\\[\\[VERSION\\]\\]\\]", versionName);
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

		setContentView(webView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		webView.stopLoading();
		webView.clearCache(true);
		webView.clearHistory();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		unregisterForContextMenu(webView);
		webView.destroy();
		webView = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.pauseTimers();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.resumeTimers();
	}

}
