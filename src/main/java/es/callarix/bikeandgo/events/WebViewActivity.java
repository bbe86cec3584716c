package es.callarix.bikeandgo.events;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import es.callarix.bikeandgo.R;

/**
 * Shows the page at url, set by the caller before starting this activity.
 */
public class WebViewActivity extends Activity {

	public static String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webbrowser);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this WebView instead of the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
}
