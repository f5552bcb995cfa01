/*
 * Hosts the Capacitor bridge WebView and hides it behind a native launch overlay until the web
 * app's home view is ready. onCreate registers plugins, installs a WebViewClient that sends
 * main-frame failures to the recovery UI, builds the overlay, and posts two tasks: one insets the
 * WebView by the system bars, the other polls the page with a script. The poll, a 9 s timeout and
 * the error callbacks share state through fields and one main-thread handler. A true poll result
 * dismisses the overlay after a minimum display time, while a timeout or error shows a localized
 * message and a reload button. Dismissal nulls every overlay field, which is how all other paths
 * know the launch phase is over, and turns the system bars white with dark icons.
 */
package app.rallavel.mobile;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.Locale;

/**
 * All launch state below is read and written on the main thread: handler callbacks, view
 * listeners, WebViewClient callbacks and evaluateJavascript results all arrive there, so no field
 * needs synchronization.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Shortest time the overlay stays up, measured from launchShownAt. A page ready at 800 ms
     * still waits 1550 ms more, long enough for the last frame (posted at 1360 ms) and the
     * wordmark fade (1710 to 2130 ms) to finish before the fade-out.
     */
    private static final long LAUNCH_MINIMUM_MS = 2350;
    /**
     * Shared by the overlay, the launch-time system bars and the retry button's text, so overlay
     * and bars read as one surface.
     */
    private static final int LAUNCH_BACKGROUND = Color.rgb(11, 24, 48);
    /**
     * Returns true only when the DOM is parsed, #home has children and window.openView exists. It
     * then selects home without a history entry, marks native insets on the root element, scrolls
     * the active scroller (body > main under native-stable-shell, otherwise the document scroller)
     * to 0, and requires home to have a nonzero size. Any exception or zero size gives false, so
     * the poll tries again, and each attempt repeats these side effects.
     */
    private static final String INITIAL_HOME_READY_SCRIPT =
        "(function(){" +
            "if(document.readyState==='loading'||!document.body)return false;" +
            "var home=document.getElementById('home');" +
            "if(!home||!home.children.length||typeof window.openView!=='function')return false;" +
            "try{" +
                "document.documentElement.dataset.nativeContentInset='native';" +
                "if(typeof window.openView==='function'){window.openView('home',{skipHistory:true,resetScroll:true});}" +
                "else{document.querySelectorAll('.view').forEach(function(v){v.classList.toggle('active',v.id==='home');});" +
                    "document.querySelectorAll('.nav-link[data-view]').forEach(function(l){l.classList.toggle('active',l.dataset.view==='home');});}" +
                "var s=document.body.classList.contains('native-stable-shell')?document.querySelector('body > main'):(document.scrollingElement||document.documentElement);if(s)s.scrollTop=0;" +
                "var bounds=home.getBoundingClientRect();if(bounds.width<=0||bounds.height<=0)return false;" +
            "}catch(e){return false;}" +
            "return true;" +
        "})()";

    /**
     * Main-looper handler that owns every launch timer, so one removeCallbacksAndMessages(null)
     * cancels frame steps, poll reposts, the minimum-display wait and the timeout together.
     */
    private final Handler launchHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so retryInitialPage can remove and re-post the same
     * timeout instead of stacking several.
     */
    private final Runnable launchTimeout = this::showLaunchRecovery;
    /**
     * Non-null exactly while the overlay is attached or fading out; callbacks check it to tell
     * whether the launch phase is still running.
     */
    private FrameLayout launchOverlay;
    private ImageView launchFrameFront;
    private ImageView launchFrameBack;
    private TextView launchTagline;
    private TextView launchWordmark;
    private TextView launchRecoveryMessage;
    private TextView launchRetryButton;
    /**
     * Latest system-bar insets in pixels, written by the insets listener and by
     * refreshWebViewSafeArea and consumed by applyStoredWebViewSafeArea.
     */
    private int webViewSafeTop;
    private int webViewSafeBottom;
    /**
     * Taken from uptimeMillis, which ignores wall-clock changes, so the minimum-display arithmetic
     * cannot jump.
     */
    private long launchShownAt;
    /**
     * Set when the fade-out starts. During the 340 ms fade launchOverlay is still non-null, so
     * this flag is what blocks recovery, retry and a second dismissal.
     */
    private boolean launchOverlayDismissing;
    /**
     * True when the last main-frame error was a network or TLS failure; it selects the connection
     * message over the still-loading one. A plain timeout leaves whatever value the last error
     * set.
     */
    private boolean launchTransportFailure;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, as the splash screen API requires, so the exit listener
        // set below can fade the system splash.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        // Registered before super.onCreate because BridgeActivity builds the bridge there, and
        // only plugins registered by then are included.
        registerPlugin(NoorFusionAuthPlugin.class);
        registerPlugin(NoorDomesticPushPlugin.class);
        registerPlugin(NoorFileExportPlugin.class);
        registerPlugin(NoorProofImagePickerPlugin.class);
        super.onCreate(savedInstanceState);
        // Extend Capacitor's client so main-frame failures surface the launch recovery UI.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures are ignored, and so is anything after dismissal, when
                // launchOverlay is null, so a later error never brings the recovery UI back.
                if (request.isForMainFrame() && launchOverlay != null) {
                    // Transport-level failures (DNS, connect, I/O, timeout, TLS) get their own message.
                    int code = error.getErrorCode();
                    launchTransportFailure = code == WebViewClient.ERROR_HOST_LOOKUP
                        || code == WebViewClient.ERROR_CONNECT
                        || code == WebViewClient.ERROR_IO
                        || code == WebViewClient.ERROR_TIMEOUT
                        || code == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
                    Log.w("RallaVelLaunch", "event=navigation_failed code=" + code);
                    // Shows recovery at once instead of waiting for the 9 s timeout. Polling keeps
                    // running, so a load that later succeeds still dismisses the overlay.
                    showLaunchRecovery();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request.isForMainFrame() && launchOverlay != null) {
                    // An HTTP error status is reported with the still-loading message, so a flag
                    // left true by an earlier transport error is cleared.
                    launchTransportFailure = false;
                    Log.w("RallaVelLaunch", "event=http_failed status=" + errorResponse.getStatusCode());
                    showLaunchRecovery();
                }
            }
        });

        // White behind the WebView, so no dark band remains once the overlay and bars turn white.
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        // Allow web content to draw behind the status bar and navigation bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Bars match the overlay during launch; dismissLaunchOverlay switches them to white.
        getWindow().setStatusBarColor(LAUNCH_BACKGROUND);
        getWindow().setNavigationBarColor(LAUNCH_BACKGROUND);

        // Light system bar icons over the dark launch background.
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(
            getWindow(),
            getWindow().getDecorView()
        );
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);
        // Returns without building anything if the content root is not a ViewGroup, which leaves
        // every launch field null and makes every launch path a no-op.
        installLaunchOverlay();

        // Fade out the system splash before removing it.
        splashScreen.setOnExitAnimationListener(splashScreenViewProvider ->
            splashScreenViewProvider.getView()
                .animate()
                .alpha(0f)
                .setDuration(150)
                .withEndAction(splashScreenViewProvider::remove)
                .start()
        );

        // Posted so both run on a later main-loop turn after onCreate returns. Each retries on its
        // own until the bridge exposes its WebView.
        getWindow().getDecorView().post(this::applyWebViewSafeArea);
        getWindow().getDecorView().post(this::observeInitialPageLoad);
        // Back is first offered to the page's rallavelHandleNativeBack; only a literal true result
        // keeps the app open.
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (getBridge() == null || getBridge().getWebView() == null) {
                        exitApp();
                        return;
                    }

                    // evaluateJavascript is asynchronous, so the decision arrives in the callback.
                    // A missing function, a thrown error or a falsy return all come back as the
                    // string false and fall through to exitApp.
                    getBridge().getWebView().evaluateJavascript(
                        "(function(){try{return window.rallavelHandleNativeBack ? !!window.rallavelHandleNativeBack() : false;}catch(e){return false;}})()",
                        value -> {
                            if (!"true".equals(value)) {
                                exitApp();
                            }
                        }
                    );
                }

                // Disabling first stops the dispatcher from calling this same callback again,
                // which would loop. Re-enabling afterwards keeps it active for the next press if
                // the default action did not finish the activity.
                private void exitApp() {
                    // Temporarily disable this callback so the default back behaviour runs.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        );
    }

    @Override
    public void onDestroy() {
        // Drops pending frame steps, polls and the timeout so none of them touch views after
        // destroy, and stops running view animations.
        launchHandler.removeCallbacksAndMessages(null);
        if (launchFrameBack != null) launchFrameBack.animate().cancel();
        if (launchTagline != null) launchTagline.animate().cancel();
        if (launchWordmark != null) launchWordmark.animate().cancel();
        super.onDestroy();
    }

    /**
     * Retries every 40 ms until the bridge has a WebView. It then keeps the insets applied through
     * two listeners, one on each insets dispatch and one on every WebView layout change.
     */
    private void applyWebViewSafeArea() {
        final WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView == null) {
            getWindow().getDecorView().postDelayed(this::applyWebViewSafeArea, 40);
            return;
        }

        webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        webView.setVerticalScrollBarEnabled(false);

        // Render the WebView on a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Inset the WebView by the system bars instead of letting it draw under them.
        final View contentRoot = findViewById(android.R.id.content);
        // Stores the insets and returns them unconsumed, so other children of the content view,
        // the overlay included, still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, (view, insets) -> {
            final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            webViewSafeTop = systemBars.top;
            webViewSafeBottom = systemBars.bottom;
            applyStoredWebViewSafeArea(webView);
            Log.i(
                "RallaVelInsets",
                "systemBars top=" + systemBars.top + " bottom=" + systemBars.bottom
                    + " appliedTop=" + webViewSafeTop
            );
            return insets;
        });
        // Re-applies after every layout change. Because applyStoredWebViewSafeArea calls
        // setLayoutParams only when a margin differs, a pass that already has the right margins
        // does not request another layout.
        webView.addOnLayoutChangeListener((layoutView, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
            applyStoredWebViewSafeArea(webView);
        });
        // Forces a fresh insets dispatch so the listener fires now rather than on the next system
        // change.
        ViewCompat.requestApplyInsets(contentRoot);
        // Also reads the root insets directly on a later loop turn, as a second path to the same
        // stored values.
        contentRoot.post(this::refreshWebViewSafeArea);
    }

    /**
     * Does nothing until a positive top inset is known, so an early zero never overwrites margins.
     * Example: top 96 and bottom 48 with MarginLayoutParams set margins 96/48 and clear vertical
     * padding, so the inset is not applied twice; without margin params, the same values go into
     * padding.
     */
    private void applyStoredWebViewSafeArea(WebView webView) {
        if (webViewSafeTop <= 0) return;

        // Prefer margins; fall back to padding when the layout params carry no margins.
        final ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams margins =
                (ViewGroup.MarginLayoutParams) layoutParams;
            final boolean changed = margins.topMargin != webViewSafeTop
                || margins.bottomMargin != webViewSafeBottom;
            margins.topMargin = webViewSafeTop;
            margins.bottomMargin = webViewSafeBottom;
            // setLayoutParams triggers a layout, so it is skipped when the values were already
            // equal.
            if (changed) webView.setLayoutParams(margins);
            if (webView.getPaddingTop() != 0 || webView.getPaddingBottom() != 0) {
                webView.setPadding(
                    webView.getPaddingLeft(),
                    0,
                    webView.getPaddingRight(),
                    0
                );
            }
        } else {
            webView.setPadding(
                webView.getPaddingLeft(),
                webViewSafeTop,
                webView.getPaddingRight(),
                webViewSafeBottom
            );
        }
    }

    /**
     * Pulls the current root insets instead of waiting for a dispatch. If none are available yet,
     * it re-applies the values already stored.
     */
    private void refreshWebViewSafeArea() {
        final WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView == null) return;
        final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(
            findViewById(android.R.id.content)
        );
        if (insets != null) {
            final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            webViewSafeTop = systemBars.top;
            webViewSafeBottom = systemBars.bottom;
        }
        applyStoredWebViewSafeArea(webView);
        Log.i(
            "RallaVelInsets",
            "refresh appliedTop=" + webViewSafeTop
                + " appliedBottom=" + webViewSafeBottom
                + " viewTop=" + webView.getTop()
                + " params=" + webView.getLayoutParams().getClass().getSimpleName()
        );
    }

    /**
     * Builds the overlay once, records its start time, stacks it over the content view, and
     * schedules the frame and text timeline on launchHandler.
     */
    private void installLaunchOverlay() {
        final View contentRoot = findViewById(android.R.id.content);
        // The null check prevents a second overlay if this is ever called again.
        if (!(contentRoot instanceof ViewGroup) || launchOverlay != null) return;

        launchShownAt = SystemClock.uptimeMillis();
        final FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(LAUNCH_BACKGROUND);
        // Clickable and focusable so touches and focus do not reach the WebView beneath while it
        // is covered.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setContentDescription("RallaVel city lights launch screen");

        // Two stacked frames: the back one fades in over the front, then replaces it.
        final ImageView frameFront = new ImageView(this);
        frameFront.setImageResource(R.drawable.launch_city_frame_00);
        frameFront.setScaleType(ImageView.ScaleType.CENTER_CROP);
        overlay.addView(frameFront, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        final ImageView frameBack = new ImageView(this);
        frameBack.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameBack.setAlpha(0f);
        overlay.addView(frameBack, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // A barely perceptible vignette over the city frames.
        final View gradient = new View(this);
        final GradientDrawable scrim = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {
                Color.argb(24, 2, 8, 18),
                Color.argb(5, 2, 8, 18),
                Color.argb(24, 1, 5, 12)
            }
        );
        gradient.setBackground(scrim);
        overlay.addView(gradient, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // One column holds the brand text and the hidden recovery widgets, so the recovery message
        // and button appear below the text without repositioning anything.
        final LinearLayout copyColumn = new LinearLayout(this);
        copyColumn.setOrientation(LinearLayout.VERTICAL);
        copyColumn.setGravity(Gravity.CENTER_HORIZONTAL);

        final TextView tagline = new TextView(this);
        tagline.setText(launchTaglineForLocale());
        tagline.setTextColor(Color.rgb(247, 243, 234));
        tagline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        tagline.setGravity(Gravity.CENTER);
        tagline.setMaxLines(2);
        tagline.setLineSpacing(dp(5), 1f);
        tagline.setLetterSpacing(0.075f);
        tagline.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        tagline.setShadowLayer(dp(12), 0, dp(3), Color.argb(86, 0, 0, 0));
        // Starts hidden and 7 dp low; the timeline animates it to alpha 1 and offset 0.
        tagline.setAlpha(0f);
        tagline.setTranslationY(dp(7));
        copyColumn.addView(tagline, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        final TextView wordmark = new TextView(this);
        wordmark.setText("RallaVel");
        wordmark.setTextColor(Color.rgb(247, 243, 234));
        wordmark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        wordmark.setGravity(Gravity.CENTER);
        wordmark.setLetterSpacing(0.015f);
        wordmark.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        wordmark.setShadowLayer(dp(7), 0, dp(2), Color.argb(68, 0, 0, 0));
        // Ends at 0.72 alpha rather than 1, in both the animated and the static path.
        wordmark.setAlpha(0f);
        wordmark.setTranslationY(dp(6));
        final LinearLayout.LayoutParams wordmarkParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        wordmarkParams.topMargin = dp(10);
        copyColumn.addView(wordmark, wordmarkParams);

        final TextView recoveryMessage = new TextView(this);
        recoveryMessage.setTextColor(Color.rgb(247, 243, 234));
        recoveryMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        recoveryMessage.setGravity(Gravity.CENTER);
        // GONE rather than INVISIBLE, so it takes no space in the column until showLaunchRecovery
        // reveals it.
        recoveryMessage.setVisibility(View.GONE);
        final LinearLayout.LayoutParams recoveryMessageParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        recoveryMessageParams.topMargin = dp(22);
        copyColumn.addView(recoveryMessage, recoveryMessageParams);

        final TextView retryButton = new TextView(this);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        retryButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Dark text on a light pill, the inverse of the overlay colours.
        retryButton.setTextColor(LAUNCH_BACKGROUND);
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setPadding(dp(24), dp(12), dp(24), dp(12));
        retryButton.setMinHeight(dp(48));
        final GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(Color.rgb(247, 243, 234));
        buttonBackground.setCornerRadius(dp(24));
        retryButton.setBackground(buttonBackground);
        retryButton.setVisibility(View.GONE);
        // The only route into retryInitialPage.
        retryButton.setOnClickListener(clickedView -> retryInitialPage());
        final LinearLayout.LayoutParams retryButtonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        retryButtonParams.topMargin = dp(14);
        copyColumn.addView(retryButton, retryButtonParams);

        // Kept in fields so showLaunchRecovery and retryInitialPage can change text and visibility
        // later.
        launchRecoveryMessage = recoveryMessage;
        launchRetryButton = retryButton;

        // Width is 84% of the screen width in pixels; for example, 1080 px wide gives round(907.2)
        // = 907 px.
        final FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(
            Math.round(getResources().getDisplayMetrics().widthPixels * 0.84f),
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL
        );
        // Place the copy column proportionally to the screen height.
        columnParams.topMargin = Math.round(getResources().getDisplayMetrics().heightPixels * 0.335f);
        // For example, a 2400 px tall screen puts the column's top at 2400 × 0.335 = 804 px.
        overlay.addView(copyColumn, columnParams);

        ((ViewGroup) contentRoot).addView(overlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Raises the overlay above the content view's earlier children, the WebView among them.
        overlay.bringToFront();
        // Fields are assigned only after the overlay is attached, so callbacks gated on
        // launchOverlay never see a half-built overlay.
        launchOverlay = overlay;
        launchFrameFront = frameFront;
        launchFrameBack = frameBack;
        launchTagline = tagline;
        launchWordmark = wordmark;

        // With system animations disabled, show the final state directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) {
            // Five frames follow the initial _00. Delays are 310 ms apart and each crossfade lasts
            // 260 ms, so every fade ends 50 ms before the next one starts; the last begins at 1360
            // ms and settles at 1620 ms.
            final int[] frameResources = new int[] {
                R.drawable.launch_city_frame_01,
                R.drawable.launch_city_frame_02,
                R.drawable.launch_city_frame_03,
                R.drawable.launch_city_frame_04,
                R.drawable.launch_city_frame_05
            };
            final long[] frameDelays = new long[] { 120, 430, 740, 1050, 1360 };

            // The resource is copied into a final local because the lambda needs an effectively
            // final value. The delay is read immediately, at posting time.
            for (int index = 0; index < frameResources.length; index++) {
                final int frameResource = frameResources[index];
                launchHandler.postDelayed(
                    () -> transitionLaunchFrame(frameResource),
                    frameDelays[index]
                );
            }

            // The tagline rises from 1450 to 1930 ms and the wordmark from 1710 to 2130 ms, both
            // within the 2350 ms minimum.
            launchHandler.postDelayed(
                () -> tagline.animate().alpha(1f).translationY(0f)
                    .setDuration(480).start(),
                1450
            );
            launchHandler.postDelayed(() -> {
                wordmark.animate().alpha(0.72f).translationY(0f)
                    .setDuration(420).start();
            }, 1710);
            // Skips the static fallback below.
            return;
        }

        // With animators off, this jumps straight to the state the animated timeline ends in: last
        // frame, tagline fully shown, wordmark at 0.72.
        frameFront.setImageResource(R.drawable.launch_city_frame_05);
        tagline.setAlpha(1f);
        tagline.setTranslationY(0f);
        wordmark.setAlpha(0.72f);
        wordmark.setTranslationY(0f);
    }

    /**
     * Crossfades by loading the new frame into the back view, fading it from 0 to 1 over the
     * front, then moving its drawable to the front and clearing and hiding the back, so each step
     * starts from the same arrangement. A fade still running is cancelled first, and its end
     * action does not run, so the front keeps its earlier frame while the new one fades in.
     */
    private void transitionLaunchFrame(int frameResource) {
        if (launchOverlay == null || launchFrameFront == null || launchFrameBack == null) return;
        launchFrameBack.animate().cancel();
        launchFrameBack.setImageResource(frameResource);
        launchFrameBack.setAlpha(0f);
        launchFrameBack.animate()
            .alpha(1f)
            .setDuration(260)
            .withEndAction(() -> {
                // Guards against the fields being cleared by dismissal before this end action
                // runs.
                if (launchFrameFront == null || launchFrameBack == null) return;
                launchFrameFront.setImageDrawable(launchFrameBack.getDrawable());
                launchFrameBack.setImageDrawable(null);
                launchFrameBack.setAlpha(0f);
            })
            .start();
    }

    /**
     * Chooses only by the default locale's language code. Any other language, whatever its region,
     * gets the English line.
     */
    private String launchTaglineForLocale() {
        final String language = Locale.getDefault().getLanguage();
        if ("zh".equals(language)) return "\u6240\u884c\u4e4b\u5904\uff0c\u81ea\u6709\u6d41\u5149\u3002";
        if ("fa".equals(language)) return "\u0647\u0631 \u06a9\u062c\u0627 \u0645\u06cc\u200c\u0631\u0648\u06cc\u062f\u060c \u0646\u0648\u0631 \u0647\u0645\u0631\u0627\u0647 \u0634\u0645\u0627\u0633\u062a.";
        return "Wherever you go, light follows.";
    }

    /**
     * Retries every 80 ms until the WebView exists, then starts polling and arms the 9 s recovery
     * timeout. These retries run on launchHandler, so dismissal or destroy also cancels them.
     */
    private void observeInitialPageLoad() {
        final WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView == null) {
            launchHandler.postDelayed(this::observeInitialPageLoad, 80);
            return;
        }
        // White so the page area is white when the overlay fades away.
        webView.setBackgroundColor(Color.WHITE);
        pollInitialPageReady(webView);
        // The timeout only shows recovery; polling continues, so a late load still dismisses the
        // overlay.
        launchHandler.postDelayed(launchTimeout, 9_000);
    }

    private void pollInitialPageReady(WebView webView) {
        // Ends the poll chain once the overlay is gone or the activity is closing.
        if (launchOverlay == null || isFinishing() || isDestroyed()) return;

        // Poll until the home view is rendered, selected and scrolled to the top;
        // poll more slowly while the recovery button is shown.
        webView.evaluateJavascript(
            INITIAL_HOME_READY_SCRIPT,
            value -> {
                // The script result arrives as JSON text, so boolean true is the string true.
                if ("true".equals(value)) {
                    dismissLaunchOverlayAfterMinimumDisplay();
                } else {
                    // During recovery this polls once per second instead of about eleven times a
                    // second (every 90 ms), and still catches a page that finally loads.
                    launchHandler.postDelayed(
                        () -> pollInitialPageReady(webView),
                        launchRetryButton != null && launchRetryButton.getVisibility() == View.VISIBLE
                            ? 1_000 : 90
                    );
                }
            }
        );
    }

    /**
     * Reached from the 9 s timeout and both error callbacks. It picks the message by language and
     * failure kind; repeated calls just overwrite the text.
     */
    private void showLaunchRecovery() {
        if (launchOverlay == null || launchOverlayDismissing
            || isFinishing() || isDestroyed()) return;
        final String language = Locale.getDefault().getLanguage();
        final String message;
        if ("zh".equals(language)) {
            message = launchTransportFailure
                ? "\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\n\u8bf7\u7a0d\u540e\u91cd\u65b0\u52a0\u8f7d"
                : "\u9875\u9762\u4ecd\u5728\u52a0\u8f7d\n\u53ef\u4ee5\u7ee7\u7eed\u7b49\u5f85\uff0c\u6216\u91cd\u65b0\u52a0\u8f7d";
        } else if ("fa".equals(language)) {
            message = launchTransportFailure
                ? "\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0633\u0631\u0648\u06cc\u0633 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f\n\u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f"
                : "\u0635\u0641\u062d\u0647 \u0647\u0646\u0648\u0632 \u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0631\u06af\u06cc\u0631\u06cc \u0627\u0633\u062a\n\u0645\u0646\u062a\u0638\u0631 \u0628\u0645\u0627\u0646\u06cc\u062f \u06cc\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0627\u0631\u06af\u06cc\u0631\u06cc \u06a9\u0646\u06cc\u062f";
        } else {
            message = launchTransportFailure ? "Unable to reach the service\nTry reloading shortly"
                : "The page is still loading\nWait a moment or reload";
        }
        // Safe to dereference because a non-null launchOverlay means all overlay fields were
        // assigned together.
        launchRecoveryMessage.setText(message);
        launchRetryButton.setText(
            "zh".equals(language) ? "\u91cd\u65b0\u52a0\u8f7d"
                : "fa".equals(language) ? "\u0628\u0627\u0631\u06af\u06cc\u0631\u06cc \u062f\u0648\u0628\u0627\u0631\u0647" : "Reload");
        launchRecoveryMessage.setVisibility(View.VISIBLE);
        launchRetryButton.setVisibility(View.VISIBLE);
        // Re-enabled because retryInitialPage disables it.
        launchRetryButton.setEnabled(true);
        final WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(
            getWindow(),
            getWindow().getDecorView()
        );
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);
    }

    /**
     * Clears the transport flag, swaps the button for a reloading message, reloads the bridge's
     * app URL and restarts the timeout. If the reload fails quietly, recovery returns after 9 s
     * unless an error callback shows it sooner. With the button now GONE, polling drops back to 90
     * ms.
     */
    private void retryInitialPage() {
        if (launchOverlay == null || launchOverlayDismissing || getBridge() == null) return;
        final WebView webView = getBridge().getWebView();
        if (webView == null) return;
        launchTransportFailure = false;
        Log.i("RallaVelLaunch", "event=user_retry");
        // Disabled as well as hidden, so repeated taps cannot start several reloads.
        launchRetryButton.setEnabled(false);
        launchRetryButton.setVisibility(View.GONE);
        final String language = Locale.getDefault().getLanguage();
        launchRecoveryMessage.setText(
            "zh".equals(language) ? "\u6b63\u5728\u91cd\u65b0\u52a0\u8f7d\u2026"
                : "fa".equals(language) ? "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0631\u06af\u06cc\u0631\u06cc\u2026" : "Reloading\u2026");
        // Reload the bridge's app URL and restart the recovery timeout.
        webView.loadUrl(getBridge().getAppUrl());
        // Removed before re-posting so only one timeout is ever pending.
        launchHandler.removeCallbacks(launchTimeout);
        launchHandler.postDelayed(launchTimeout, 9_000);
    }

    /**
     * Example: ready at 1800 ms leaves 550 ms, so dismissal is posted 550 ms later. Ready at 3000
     * ms gives max(0, −650) = 0, so it dismisses at once.
     */
    private void dismissLaunchOverlayAfterMinimumDisplay() {
        final long elapsed = SystemClock.uptimeMillis() - launchShownAt;
        final long remaining = Math.max(0, LAUNCH_MINIMUM_MS - elapsed);
        if (remaining > 0) {
            // Posted on launchHandler, so onDestroy cancels it along with everything else.
            launchHandler.postDelayed(this::dismissLaunchOverlay, remaining);
            return;
        }
        dismissLaunchOverlay();
    }

    private void dismissLaunchOverlay() {
        final FrameLayout overlay = launchOverlay;
        if (overlay == null || launchOverlayDismissing) return;
        launchOverlayDismissing = true;
        // Clears the pending timeout, frame steps and poll reposts, so nothing can trigger
        // recovery while the overlay fades.
        launchHandler.removeCallbacksAndMessages(null);
        if (launchFrameBack != null) launchFrameBack.animate().cancel();
        if (launchTagline != null) launchTagline.animate().cancel();
        if (launchWordmark != null) launchWordmark.animate().cancel();

        overlay.animate()
            .alpha(0f)
            .setDuration(340)
            .withEndAction(() -> {
                // Removes the overlay and nulls every reference so later callbacks see the launch
                // as over. It then makes the content, window and bars white, and switches to dark
                // bar icons (light appearance true).
                final ViewGroup parent = (ViewGroup) overlay.getParent();
                if (parent != null) parent.removeView(overlay);
                launchOverlay = null;
                launchFrameFront = null;
                launchFrameBack = null;
                launchTagline = null;
                launchWordmark = null;
                launchRecoveryMessage = null;
                launchRetryButton = null;
                final View content = findViewById(android.R.id.content);
                content.setBackgroundColor(Color.WHITE);
                getWindow().getDecorView().setBackgroundColor(Color.WHITE);
                getWindow().setStatusBarColor(Color.WHITE);
                getWindow().setNavigationBarColor(Color.WHITE);
                final WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(
                    getWindow(),
                    getWindow().getDecorView()
                );
                insetsController.setAppearanceLightStatusBars(true);
                insetsController.setAppearanceLightNavigationBars(true);
                // Re-reads the insets now that the overlay no longer sits in the content view.
                refreshWebViewSafeArea();
            })
            .start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining window focus re-reads the insets on the next loop turn.
        if (hasFocus) {
            getWindow().getDecorView().post(this::refreshWebViewSafeArea);
        }
    }

    /**
     * Converts dp to whole pixels using the display density; at density 2.75, dp(24) is 66 px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            getResources().getDisplayMetrics()
        ));
    }
}
