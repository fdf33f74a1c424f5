/*
 * Both the title and the URL come from the launching intent. There is no layout file, and the
 * WebView built in code is the activity's whole content.
 */
package hct.color.android.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page "my_webview_url" under the title "my_webview_title"; its links open inside.
 */
public class CustomWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("my_webview_title"));
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("my_webview_url"));
        setContentView(webView);
    }
}
