/*
 * Shows a titled page for the "name" and "url" intent extras: a title bar sits above a WebView
 * that takes all remaining height, and the page is loaded only when the URL is given. Without a
 * name, a fixed default title is used.
 */
package app.rallavel.mobile;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FusionPrivacyActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String url = getIntent().getStringExtra("url");
    String name = getIntent().getStringExtra("name");
    // When the caller passes no "orientation" extra, portrait is used.
    setRequestedOrientation(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    TextView title = new TextView(this);
    title.setText(name != null ? name : "隐私与服务协议");
    title.setTextSize(18);
    title.setPadding(32, 28, 32, 28);
    root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    WebView web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
    // another app.
    web.setWebViewClient(new WebViewClient());
    // A height of 0 with weight 1 makes the WebView fill the space left under the title.
    root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    // Only secure remote pages are loaded.
    if (url != null && url.startsWith("https://")) web.loadUrl(url);
  }
}
