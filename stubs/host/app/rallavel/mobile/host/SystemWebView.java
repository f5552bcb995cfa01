/*
 * Stand-ins for the system WebView, which Robolectric's host lacks: its package info (Capacitor
 * reads the WebView version at start), its service-worker controller (Capacitor sets a client on
 * it at start; no service worker runs here, so it is not kept) and its web-message support.
 * WEB_MESSAGE_LISTENER is reported as supported and addWebMessageListener keeps the listener with
 * its allowed origins, so Capacitor uses its non-legacy bridge and a driver can post the page's
 * messages to it. What the bridge sends the page, through the reply proxy or, before the bridge
 * holds one, as a window.Capacitor.fromNative(...) script, is queued in replies for the driver.
 */
package app.rallavel.mobile.host;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SystemWebView {
    public static WebViewCompat.WebMessageListener listener;
    public static Set<String> allowedOriginRules;
    public static final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<>();
    public static final JavaScriptReplyProxy replyProxy = new JavaScriptReplyProxy() {
        @Override public void postMessage(String message) { replies.add(message); }
    };
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private SystemWebView() {}

    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(info);
        replies.clear();
    }

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (script.startsWith(FROM_NATIVE)) replies.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
        }
    }

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView webView, String jsObjectName,
                Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
            SystemWebView.allowedOriginRules = allowedOriginRules;
            SystemWebView.listener = listener;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        public static ServiceWorkerController getInstance() {
            return CONTROLLER;
        }
    }
}
