/*
 * The start's driver: launches MainActivity in the host and plays the web page's and the system's
 * part, one command at a time, returning what comes back as text. Page calls go to the web-message
 * listener that Capacitor's bridge registered, as the WebView delivers them; the system's part is
 * answering activities started for a result, permission requests and the biometric prompt.
 */
package app.rallavel.mobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.webkit.WebMessageCompat;

import app.rallavel.mobile.FusionPrivacyActivity;
import app.rallavel.mobile.MainActivity;
import app.rallavel.mobile.host.BiometricPromptStandIn;
import app.rallavel.mobile.host.DeviceDocuments;
import app.rallavel.mobile.host.SecureKeyStore;
import app.rallavel.mobile.host.SystemWebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the state that lasts across commands: the calls still waiting for a reply, the system
 * screens not yet answered, the launch poll's callback and the output buffer. run drains that
 * buffer after each command, and close destroys both activities.
 */
public final class Driver implements AutoCloseable {
    /**
     * The action of the intents that permission requests start; lastOpened and describe use it to
     * tell permission requests from other system screens.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * Measured in wall-clock time, not looper time, because plugin threads run for real while
     * await sleeps between settles.
     */
    private static final long REPLY_WAIT_MS = 5_000;

    private final ActivityController<MainActivity> main;
    /**
     * Null until a privacy command builds the activity; screen and close skip it while null.
     */
    private ActivityController<FusionPrivacyActivity> privacy;
    /**
     * Callback ids sent to the bridge and not yet answered by a reply without the save flag;
     * background calls stay here until a later settle prints their reply.
     */
    private final Set<String> waiting = new HashSet<>();
    /**
     * Screens started for a result, in the order settle saw them; answer and permission remove the
     * one they reply to.
     */
    private final List<IntentForResult> opened = new ArrayList<>();
    /**
     * The callback of the newest launch poll script, set by settle and cleared by answerPoll.
     */
    private ValueCallback<String> poll;
    /**
     * The shadow keeps reporting the last evaluated script and its callback until another script
     * runs, so settle compares against this to avoid re-arming a poll that has already been
     * answered.
     */
    private ValueCallback<String> answeredPoll;
    private StringBuilder out = new StringBuilder();
    /**
     * The id is taken before the origin check, so a call that is not delivered still uses up a
     * number; the first call is #1.
     */
    private int nextCallbackId = 1;

    /** Launches MainActivity with the stand-ins installed; documents hold the device's storage. */
    public Driver(File documents) {
        SystemWebView.install();
        SecureKeyStore.install();
        DeviceDocuments.root = documents;
        // Registers DeviceDocuments under its authority, so content URIs for it resolve through
        // the application's content resolver.
        Robolectric.setupContentProvider(DeviceDocuments.class, DeviceDocuments.AUTHORITY);
        showSystemBars();
        // setup drives the activity through create, start, resume and visible in one step.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Prints any replies and opened screens from launch, and picks up the first launch poll.
        settle();
        out.append("started MainActivity\n");
    }

    /** A phone's status bar and three-button navigation bar; Robolectric's default screen has none. */
    private static void showSystemBars() {
        // SystemUi is reached by name, and only a missing class is turned into an
        // IllegalStateException; other reflection failures pass through unchanged.
        try {
            Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
            Object status = ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR");
            Object navigation = ReflectionHelpers.getStaticField(systemUi, "THREE_BUTTON_NAVIGATION");
            // setBehavior is looked up by its parameter types, so each field's interface is passed
            // as the declared type, not its runtime implementation class.
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"), "setBehavior",
                ClassParameter.from(status.getClass().getInterfaces()[0], status),
                ClassParameter.from(navigation.getClass().getInterfaces()[0], navigation));
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("Robolectric's system bars are out of reach", error);
        }
    }

    public MainActivity activity() {
        return main.get();
    }

    public WebView webView() {
        return main.get().getBridge().getWebView();
    }

    /** Runs one command and returns what it printed. */
    public String run(String line) throws Exception {
        // The limit of two keeps the rest intact, so JSON options with spaces reach call whole.
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "call": call(rest); break;
            case "ready": answerPoll(); break;
            case "back": back(rest); break;
            // error and http-error share failMainFrame, which chooses the network failure when the
            // status is zero and the HTTP failure otherwise.
            case "error": failMainFrame(Integer.parseInt(rest), 0); break;
            case "http-error": failMainFrame(0, Integer.parseInt(rest)); break;
            // idleFor advances the main looper's clock by the given milliseconds and runs what
            // falls due in that span; settle then prints what that produced.
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest))); settle(); break;
            case "tap-reload": tapReload(); break;
            case "open": open(rest); break;
            case "answer": answer(rest); break;
            case "grant": case "deny": permission(words[0].equals("grant")); break;
            case "prompt": prompt(rest); break;
            case "privacy": privacy(rest); break;
            case "screen": screen(); break;
            // An unknown word is reported in the output and does not throw, so a session
            // continues.
            default: out.append("unknown command: ").append(words[0]).append('\n');
        }
        // The buffer is swapped out so each run returns only what this command printed.
        String printed = out.toString();
        out = new StringBuilder();
        return printed;
    }

    /** A line ending in " &" is delivered without waiting, as a page fires calls back to back. */
    private void call(String rest) throws Exception {
        boolean background = rest.endsWith(" &");
        // Splits into plugin, method and options, the third part keeping its spaces; for "call
        // NoorFusionAuth getAdminAuthKey" the options become {}. Fewer than two words makes
        // parts[1] throw, which Session reports as a line it could not run.
        String[] parts = rest.substring(0, rest.length() - (background ? 2 : 0)).split("\\s+", 3);
        String callbackId = String.valueOf(nextCallbackId++);
        // The message has the fields that Capacitor's web side posts for a plugin call, so the
        // bridge's listener parses it as if the page had sent it.
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", parts[0])
            .put("methodName", parts[1])
            .put("options", new JSONObject(parts.length > 2 ? parts[2] : "{}"));
        Uri url = Uri.parse(webView().getUrl());
        String origin = url.getScheme() + "://" + url.getAuthority();
        // The WebView hands the bridge only messages from the origins it was registered for.
        if (!SystemWebView.allowedOriginRules.contains(origin)) {
            out.append("not delivered: ").append(origin).append(" is not an allowed origin\n");
            return;
        }
        // A listener is answered only by its events, so nothing is awaited for it.
        if (!parts[1].equals("addListener")) waiting.add(callbackId);
        SystemWebView.listener.onPostMessage(webView(), new WebMessageCompat(message.toString()), Uri.parse(origin), true, SystemWebView.replyProxy);
        // The bridge runs plugin methods on its own thread: let it take this call before going on.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        // A background call stays in waiting, and its reply is printed by whatever settle runs
        // next.
        if (!background) await(callbackId);
    }

    /**
     * Lets the main looper and the plugins' threads run until the call is answered (for the system's
     * answers, until any waiting call is), a system screen opens, or time runs out.
     */
    private void await(String callbackId) throws InterruptedException {
        // Deadline for the loop below; when it passes, the wait ends with "no reply yet".
        long end = System.currentTimeMillis() + REPLY_WAIT_MS;
        // The prompt's state before the wait, so only a prompt that newly opens ends the wait.
        boolean prompt = BiometricPromptStandIn.isShowing();
        int printed = out.length();
        while (true) {
            // Counted on each pass, so a screen that opens during this settle ends the wait.
            int screens = opened.size();
            settle();
            // With no id (after a system answer), any new output or an empty waiting set counts as
            // an answer; with an id, only removal of that id does.
            boolean answered = callbackId == null ? waiting.isEmpty() || out.length() > printed : !waiting.contains(callbackId);
            if (answered || opened.size() > screens || (!prompt && BiometricPromptStandIn.isShowing())) break;
            if (System.currentTimeMillis() > end) {
                out.append("no reply yet\n");
                break;
            }
            // The short sleep lets plugin threads work in real time between settles.
            Thread.sleep(10);
        }
        // Reported once after the loop, not on each pass.
        if (!prompt && BiometricPromptStandIn.isShowing()) out.append("opened biometric prompt\n");
    }

    /** Idles the main looper, then prints replies and the activities started for a result. */
    private void settle() {
        // Replies are drained only after the main looper idles, since the bridge may post them
        // through it.
        shadowOf(Looper.getMainLooper()).idle();
        for (String reply; (reply = SystemWebView.replies.poll()) != null; ) printReply(reply);
        // Every activity started for a result since the last settle is recorded for answer and
        // permission and printed through describe.
        for (IntentForResult started; (started = shadowOf(main.get()).getNextStartedActivityForResult()) != null; ) {
            opened.add(started);
            out.append("opened ").append(describe(started.intent)).append('\n');
        }
        // The null check covers a bridge that no longer has a WebView.
        if (webView() != null && isPollScript(shadowOf(webView()).getLastEvaluatedJavascript())) {
            ValueCallback<String> callback = shadowOf(webView()).getLastEvaluatedJavascriptCallback();
            if (callback != answeredPoll) poll = callback;
        }
    }

    /**
     * Prints "#id plugin.method resolved {data}" or "#id plugin.method rejected code message"; a
     * reply flagged save leaves its id in waiting.
     */
    private void printReply(String reply) {
        try {
            JSONObject json = new JSONObject(reply);
            String id = json.getString("callbackId");
            if (!json.optBoolean("save")) waiting.remove(id);
            out.append('#').append(id).append(' ').append(json.getString("pluginId")).append('.')
                .append(json.getString("methodName")).append(' ');
            if (json.getBoolean("success")) {
                // A reply without a data object prints as {}.
                out.append("resolved ").append(json.optJSONObject("data") == null ? "{}" : json.getJSONObject("data"));
            } else {
                JSONObject error = json.getJSONObject("error");
                out.append("rejected ").append(error.optString("code")).append(' ').append(error.optString("message"));
            }
            out.append('\n');
        } catch (Exception malformed) {
            out.append("reply ").append(reply).append('\n');
        }
    }

    /**
     * The launch poll is recognised only by its lookup of the home element.
     */
    private static boolean isPollScript(String script) {
        return script != null && script.contains("getElementById('home')");
    }

    /**
     * Resolves the launch poll's script with "true", as if the page had reported itself ready.
     */
    private void answerPoll() {
        if (poll == null) {
            out.append("no launch poll is waiting\n");
            return;
        }
        // Recorded before the callback runs, so the settle that follows does not pick the same
        // callback up again.
        answeredPoll = poll;
        poll = null;
        answeredPoll.onReceiveValue("true");
        settle();
    }

    /**
     * Presses system back; when the app asks the page through rallavelHandleNativeBack, the given
     * answer is fed back as that script's result, and the output then says whether the activity is
     * finishing.
     */
    private void back(String answer) {
        main.get().getOnBackPressedDispatcher().onBackPressed();
        settle();
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        if (script != null && script.contains("rallavelHandleNativeBack")) {
            shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            settle();
        }
        out.append(main.get().isFinishing() ? "activity finishing\n" : "activity kept\n");
    }

    /**
     * The failure is sent to the app's own WebViewClient for the current URL as a main-frame
     * request, then settled so any overlay change shows up in later screen output.
     */
    private void failMainFrame(int errorCode, int status) {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        WebResourceRequest request = request(webView().getUrl());
        if (status == 0) {
            client.onReceivedError(webView(), request, new WebResourceError() {
                @Override public int getErrorCode() { return errorCode; }
                @Override public CharSequence getDescription() { return "net error " + errorCode; }
            });
        } else {
            client.onReceivedHttpError(webView(), request,
                new WebResourceResponse("text/html", "utf-8", status, "HTTP " + status, Map.of(), null));
        }
        settle();
    }

    /**
     * A main-frame GET with a user gesture, no redirect and no headers; failMainFrame and open
     * both use it.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Taps the first visible overlay text that has a click listener; with no overlay the list is
     * empty and the message below is printed.
     */
    private void tapReload() {
        for (TextView view : overlayTexts()) {
            if (view.hasOnClickListeners() && view.getVisibility() == View.VISIBLE) {
                view.performClick();
                settle();
                return;
            }
        }
        out.append("no Reload button is showing\n");
    }

    /**
     * The app's client decides first, and a true result means the URL is handled outside the
     * WebView, so it is not loaded.
     */
    private void open(String url) {
        if (shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), request(url))) {
            out.append("not loaded in the app: ").append(url).append('\n');
        } else {
            webView().loadUrl(url);
            out.append("loaded ").append(url).append('\n');
        }
        settle();
    }

    /**
     * The newest screen that is not a permission request is answered. "ok" with one URI sets it as
     * data, several become clip data items with no data URI, and "ok" alone gives RESULT_OK with
     * no data; any other word cancels. "answer ok a b" gives clip data with two items.
     */
    private void answer(String rest) throws InterruptedException {
        IntentForResult request = lastOpened(false);
        if (request == null) {
            out.append("no system screen is waiting for an answer\n");
            return;
        }
        String[] words = rest.trim().split("\\s+");
        Intent data = null;
        int result = Activity.RESULT_CANCELED;
        if (words[0].equals("ok")) {
            result = Activity.RESULT_OK;
            data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            List<String> uris = Arrays.asList(words).subList(1, words.length);
            if (uris.size() == 1) data.setData(Uri.parse(uris.get(0)));
            for (String uri : uris.size() > 1 ? uris : List.<String>of()) {
                ClipData.Item item = new ClipData.Item(Uri.parse(uri));
                if (data.getClipData() == null) data.setClipData(new ClipData("images", new String[] { "image/*" }, item));
                else data.getClipData().addItem(item);
            }
        }
        shadowOf(main.get()).receiveResult(request.intent, result, data);
        await(null);
    }

    /**
     * Every requested permission gets the same result; a grant is also recorded on the
     * application's shadow, so later permission checks agree with the answer.
     */
    private void permission(boolean grant) throws InterruptedException {
        IntentForResult request = lastOpened(true);
        if (request == null) {
            out.append("no permission request is waiting\n");
            return;
        }
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        await(null);
    }

    /**
     * Searches from the newest screen back and removes the one it returns, so each screen is
     * answered at most once.
     */
    private IntentForResult lastOpened(boolean permissionRequest) {
        for (int index = opened.size() - 1; index >= 0; index--) {
            if (PERMISSIONS.equals(opened.get(index).intent.getAction()) == permissionRequest) return opened.remove(index);
        }
        return null;
    }

    private void prompt(String answer) throws InterruptedException {
        if (!BiometricPromptStandIn.answer(answer.trim())) {
            out.append("no biometric prompt is showing\n");
            return;
        }
        await(null);
    }

    private void privacy(String rest) {
        String[] words = rest.trim().split("\\s+");
        Intent intent = new Intent(main.get(), FusionPrivacyActivity.class)
            .putExtra("url", words[words.length - 1]);
        if (words.length > 1) intent.putExtra("name", String.join(" ", Arrays.copyOf(words, words.length - 1)));
        privacy = Robolectric.buildActivity(FusionPrivacyActivity.class, intent).setup();
        out.append("opened FusionPrivacyActivity\n");
    }

    /**
     * Reads the overlay texts by position, as tagline, wordmark, recovery message and Reload
     * button, then the WebView's URL and margins, the status bar colour and the privacy activity
     * when present.
     */
    private void screen() {
        List<TextView> texts = overlayTexts();
        ImageView frame = overlayFrame();
        if (texts.isEmpty()) {
            out.append("overlay: none\n");
        } else {
            out.append("overlay: frame=").append(frame == null ? "none"
                    : main.get().getResources().getResourceEntryName(shadowOf(frame.getDrawable()).getCreatedFromResId()))
                .append(" tagline=\"").append(texts.get(0).getText()).append("\" wordmark=\"").append(texts.get(1).getText()).append("\"\n");
            if (texts.get(2).getVisibility() == View.VISIBLE) {
                out.append("recovery: \"").append(texts.get(2).getText().toString().replace("\n", " / ")).append('"');
                if (texts.get(3).getVisibility() == View.VISIBLE) out.append(" button=\"").append(texts.get(3).getText()).append('"');
                out.append('\n');
            }
        }
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView().getLayoutParams();
        out.append("webview: url=").append(webView().getUrl()).append(" margins top=").append(margins.topMargin)
            .append(" bottom=").append(margins.bottomMargin).append('\n');
        // The mask drops the alpha byte, so 0xFF123456 prints as #123456.
        out.append(String.format("status bar: #%06X%n", main.get().getWindow().getStatusBarColor() & 0xffffff));
        if (main.get().isFinishing()) out.append("MainActivity finishing\n");
        if (privacy != null) {
            out.append("privacy: title=\"").append(privacyTitle()).append("\" url=").append(privacyWebView().getUrl()).append('\n');
        }
    }

    /**
     * The privacy screen's first content child; its title is read at index 0 and its WebView at
     * index 1.
     */
    private ViewGroup privacyRoot() {
        return (ViewGroup) ((ViewGroup) privacy.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private CharSequence privacyTitle() {
        return ((TextView) privacyRoot().getChildAt(0)).getText();
    }

    private WebView privacyWebView() {
        return (WebView) privacyRoot().getChildAt(1);
    }

    /** The launch overlay: the content view's child that the app describes as its launch screen. */
    private ViewGroup overlay() {
        ViewGroup content = main.get().findViewById(android.R.id.content);
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            if (child.getContentDescription() != null && child instanceof ViewGroup) return (ViewGroup) child;
        }
        return null;
    }

    /** Tagline, wordmark, recovery message and Reload button, in the overlay's order. */
    private List<TextView> overlayTexts() {
        List<TextView> texts = new ArrayList<>();
        collect(overlay(), TextView.class, texts);
        return texts;
    }

    private ImageView overlayFrame() {
        List<ImageView> frames = new ArrayList<>();
        collect(overlay(), ImageView.class, frames);
        return frames.isEmpty() ? null : frames.get(0);
    }

    /**
     * Visits depth first, each view before its children, so the list keeps layout order; a null
     * view adds nothing and ends the walk.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (!(view instanceof ViewGroup)) return;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), type, found);
    }

    /**
     * Permission requests list their names, share sheets show the inner intent's action, type and
     * stream URI, and any other intent shows its action with type, title and multiple selection
     * when present.
     */
    private static String describe(Intent intent) {
        if (PERMISSIONS.equals(intent.getAction())) {
            return "permission request " + String.join(",", intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            return "share sheet " + target.getAction() + " " + target.getType() + " "
                + target.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        }
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) text.append(' ').append(intent.getType());
        if (intent.hasExtra(Intent.EXTRA_TITLE)) text.append(" title=").append(intent.getStringExtra(Intent.EXTRA_TITLE));
        if (intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) text.append(" multiple");
        return text.toString();
    }

    @Override
    public void close() {
        if (privacy != null) privacy.pause().stop().destroy();
        main.pause().stop().destroy();
        SecureKeyStore.uninstall();
    }
}
