/*
 * Hosts a web app in a full-screen WebView and connects it to native features: saving PDFs,
 * microphone permission and capture, handwriting recognition, background sync, printing, and file
 * or camera picking. A connection panel covers the WebView while a page loads and after a
 * main-frame failure, and retryUrl tracks the in-app page to reload. Bridge calls from page
 * JavaScript are moved onto the UI thread, where each checks that the current page is an app URL
 * before acting. Fields such as pendingPdf, filePickerCallback, the camera capture state and the
 * pending audio requests carry state from starting an activity or permission dialog to the
 * callback that receives its result.
 */
package com.zalrenia.ders;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrenia.updates.ApkUpdateChecker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Appended to SITE_ORIGIN, this path forms the start page and also the fallback target
     * whenever a URL is not an in-app one.
     */
    private static final String APP_PATH = "/oxenEdu/oxenDers/";
    private static final String SITE_ORIGIN = WebViewNavigation.SITE_ORIGIN;
    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell results apart;
     * the notification code's result is never acted on.
     */
    private static final int FILE_PICKER_REQUEST = 1001;
    private static final int SAVE_PDF_REQUEST = 1002;
    private static final int AUDIO_PERMISSION_REQUEST = 1003;
    private static final int SYNC_NOTIFICATION_PERMISSION_REQUEST = 1004;

    private WebView webView;
    /**
     * At most one chooser callback is held at a time; a replaced or finished one is answered once
     * and then set back to null.
     */
    private ValueCallback<Uri[]> filePickerCallback;
    /**
     * The page's getUserMedia request and the bridge's requestMicrophonePermission share one
     * system dialog; either field being non-null means that dialog is already up.
     */
    private PermissionRequest pendingAudioPermission;
    private String pendingAudioBridgeRequestId;
    /**
     * Decoded PDF bytes kept between opening the system save dialog and its result; they are
     * cleared in every outcome.
     */
    private byte[] pendingPdf;
    private Uri cameraCaptureUri;
    /**
     * Tells onActivityResult whether a FILE_PICKER_REQUEST result came from the camera or from the
     * platform picker.
     */
    private boolean cameraCapturePending;
    private ApkUpdateChecker apkUpdates;
    /**
     * volatile so that a read from a thread other than the UI thread sees the latest value set by
     * onResume or onPause.
     */
    private volatile boolean foreground;
    /**
     * Checked by posted callbacks so they do nothing once onDestroy has begun.
     */
    private boolean activityDestroyed;
    private NativeMicrophoneCapture nativeMicrophone;
    private HandwritingRecognizer handwritingRecognizer;

    private LinearLayout connectionPanel;
    private ProgressBar loadingProgress;
    private TextView connectionTitle;
    private TextView connectionMessage;
    private Button retryButton;
    /**
     * Set by showConnectionError and cleared when a load starts; onPageFinished reads it so a
     * failed load keeps the error panel instead of revealing a broken page.
     */
    private boolean pageLoadFailed;
    /**
     * Always normalized through trustedPageUrl, so the retry button only ever reloads an in-app
     * URL.
     */
    private String retryUrl =
            SITE_ORIGIN + APP_PATH;
    /**
     * The page currently loading; onReceivedSslError compares the failing URL with it to decide
     * whether the whole page failed.
     */
    private String loadingPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Its lifecycle follows the activity through onResume, onPause and onDestroy.
        apkUpdates = new ApkUpdateChecker(this, "oxenDers", "OxenDers");
        getWindow().setStatusBarColor(Color.rgb(41, 48, 60));
        getWindow().setNavigationBarColor(Color.rgb(17, 27, 44));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(17, 27, 44));

        webView = new WebView(this);
        // Both helpers receive the WebView itself, so they are created right after it and torn
        // down before it in onDestroy.
        nativeMicrophone = new NativeMicrophoneCapture(this, webView);
        handwritingRecognizer = new HandwritingRecognizer(this, webView);
        webView.setBackgroundColor(Color.rgb(17, 27, 44));
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the WebView, so in the FrameLayout the panel draws on top and can hide the
        // page.
        createConnectionPanel(root);

        // On API 35 and later the window draws edge to edge, so the system bar, cutout and
        // keyboard insets are applied as padding on the root instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setDecorFitsSystemWindows(false);
            // The decor view is installed first: before setContentView the window has none, and
            // Window.getInsetsController would throw.
            WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                // A mask with a value of 0 clears both light-appearance flags, so the bar icons
                // stay light against the dark bar colors.
                controller.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
            root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                // The IME is included so the on-screen keyboard shrinks the content area rather
                // than covering the focused field.
                Insets bars = windowInsets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Returning CONSUMED stops the children from applying the same insets again on top
                // of the root's padding.
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Asks for a fresh inset dispatch now that the root is attached, so the listener runs
            // for the first layout.
            root.requestApplyInsets();
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The token is appended to the default user agent rather than replacing it, so requests
        // from this WebView can be recognized.
        settings.setUserAgentString(
                settings.getUserAgentString() + " OxenDersAndroid");

        // Bridge methods are called on a WebView background thread, so each one moves its work
        // onto the UI thread, where webView.getUrl and other WebView calls are allowed.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void savePdf(String base64, String fileName) {
                runOnUiThread(() -> {
                    String url = webView.getUrl();
                    // The request is ignored unless the page now shown is an app URL.
                    if (!WebViewNavigation.isAppUrl(url)) return;
                    try {
                        // Malformed base64 makes decode throw IllegalArgumentException, which the
                        // catch below handles by dropping the bytes; a second call made before the
                        // dialog returns replaces the bytes already held.
                        pendingPdf = Base64.decode(base64, Base64.DEFAULT);
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_TITLE, fileName);
                        // The chosen destination arrives in onActivityResult under
                        // SAVE_PDF_REQUEST, where pendingPdf is written out.
                        startActivityForResult(intent, SAVE_PDF_REQUEST);
                    } catch (RuntimeException error) {
                        pendingPdf = null;
                    }
                });
            }

            @JavascriptInterface
            public void requestMicrophonePermission(String requestId) {
                runOnUiThread(() -> {
                    String url = webView.getUrl();
                    // Ids must be 1 to 64 lowercase letters or digits: "a1b2" passes, while "A1"
                    // or a 65-character id is ignored without any reply.
                    if (!WebViewNavigation.isAppUrl(url)
                            || requestId == null
                            || !requestId.matches("[a-z0-9]{1,64}")) return;
                    // There are three outcomes: already granted answers true at once; a dialog
                    // already pending answers false at once; otherwise the id is remembered and
                    // the system dialog is shown.
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        sendAudioPermissionResult(requestId, true);
                    } else if (pendingAudioBridgeRequestId != null
                            || pendingAudioPermission != null) {
                        sendAudioPermissionResult(requestId, false);
                    } else {
                        pendingAudioBridgeRequestId = requestId;
                        requestPermissions(
                                new String[] {Manifest.permission.RECORD_AUDIO},
                                AUDIO_PERMISSION_REQUEST);
                    }
                });
            }

            @JavascriptInterface
            public void backgroundSync(String requestId, String jsonCommand) {
                runOnUiThread(() -> {
                    // The command is dropped without any reply when the page or id fails the
                    // check, or when the JSON is absent or longer than 1,400,000 characters.
                    if (!isTrustedBridgeRequest(requestId)
                            || jsonCommand == null
                            || jsonCommand.length() > 1_400_000) {
                        return;
                    }
                    try {
                        JSONObject command = new JSONObject(jsonCommand);
                        // The WebView's cookies for the site origin are read here and handed to
                        // the sync runtime together with the command.
                        String cookieHeader = CookieManager.getInstance()
                                .getCookie(SITE_ORIGIN + "/");
                        BackgroundSyncRuntime.get(MainActivity.this).command(
                                command,
                                cookieHeader,
                                () -> foreground && !activityDestroyed,
                                result -> webView.post(() -> {
                                    if (activityDestroyed
                                            || !WebViewNavigation.isAppUrl(webView.getUrl())) {
                                        return;
                                    }
                                    // && binds tighter than ||, so this reads as ok and either a
                                    // commit left pending or a retry that retried; only in those
                                    // two cases is the notification permission considered.
                                    if (result.optBoolean("ok")
                                            && ("commit".equals(command.optString("command"))
                                            && "pending".equals(result.optString("status"))
                                            || "retry".equals(command.optString("command"))
                                            && result.optBoolean("retried"))) {
                                        requestSyncNotifications();
                                    }
                                    // JSONObject.quote turns both the id and the serialized result
                                    // into JavaScript string literals, and the leading existence
                                    // check skips the call when the page defines no handler.
                                    String script =
                                            "window.oxenDersBackgroundResult && "
                                            + "window.oxenDersBackgroundResult("
                                            + JSONObject.quote(requestId)
                                            + "," + JSONObject.quote(result.toString())
                                            + ")";
                                    webView.evaluateJavascript(script, null);
                                }));
                    } catch (Exception error) {
                        // Invalid JSON or an exception thrown by the runtime is answered through
                        // the same page callback, using the error object built by
                        // BackgroundSyncRuntime.error.
                        String script =
                                "window.oxenDersBackgroundResult && "
                                + "window.oxenDersBackgroundResult(" + JSONObject.quote(requestId)
                                + "," + JSONObject.quote(BackgroundSyncRuntime.error(error).toString())
                                + ")";
                        webView.evaluateJavascript(script, null);
                    }
                });
            }

            @JavascriptInterface
            public void startNativeMicrophone(String requestId) {
                runOnUiThread(() -> {
                    // Capture starts only if RECORD_AUDIO is already granted; otherwise the call
                    // is ignored, so the page must obtain permission first.
                    if (isTrustedBridgeRequest(requestId)
                            && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        nativeMicrophone.start(requestId);
                    }
                });
            }

            @JavascriptInterface
            public void stopNativeMicrophone(String requestId) {
                runOnUiThread(() -> {
                    if (isTrustedBridgeRequest(requestId)) {
                        nativeMicrophone.stop(requestId);
                    }
                });
            }

            @JavascriptInterface
            public void recognizeHandwriting(String requestId, String inkJson) {
                runOnUiThread(() -> {
                    if (!isTrustedBridgeRequest(requestId)
                            || inkJson == null
                            || inkJson.length() >= 2_000_000) return;
                    handwritingRecognizer.recognize(requestId, inkJson);
                });
            }
        }, "OxenDersAndroid");

        // Cookies stay enabled so the page session persists and backgroundSync can read the
        // cookies for the site origin.
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(
                    WebView view, String url, Bitmap favicon) {
                // Each main-frame start resets the failure flag and records the URL, with retryUrl
                // normalized to an in-app page.
                pageLoadFailed = false;
                loadingPageUrl = url;
                retryUrl = trustedPageUrl(url);
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After a failed load this is skipped, so the error panel set by
                // showConnectionError stays in front.
                if (!pageLoadFailed) {
                    connectionPanel.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view,
                    WebResourceRequest request, WebResourceError error) {
                // Errors from subresources such as images or scripts are ignored; only a
                // main-frame failure replaces the page with the error panel.
                if (request.isForMainFrame()) {
                    showConnectionError(request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    showConnectionError(request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // The load is always cancelled; the error panel appears only when the failing URL,
                // with any fragment removed, equals the page being loaded, e.g. ".../a#x" matches
                // ".../a".
                handler.cancel();
                if (error.getUrl() != null
                        && loadingPageUrl != null
                        && Uri.parse(error.getUrl()).buildUpon()
                                .fragment(null)
                                .build()
                                .equals(
                                        Uri.parse(loadingPageUrl)
                                                .buildUpon()
                                                .fragment(null)
                                                .build())) {
                    showConnectionError(error.getUrl());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Navigations inside frames are left to the WebView.
                if (!request.isForMainFrame()) return false;
                // The print scheme is honored only while an app page is showing; otherwise it
                // falls through to the in-app check below.
                if ("oxenprint".equals(url.getScheme())
                        && WebViewNavigation.isAppUrl(view.getUrl())) {
                    // "oxenprint:?title=…" is an opaque URI, whose query Uri can't read; its
                    // scheme-specific part is read as a hierarchical one.
                    String title = Uri.parse("oxenprint:///" + url.getEncodedSchemeSpecificPart())
                            .getQueryParameter("title");
                    // Printing is scheduled with runOnUiThread, and returning true stops the
                    // WebView from trying to load the print URI.
                    runOnUiThread(() -> printPage(title));
                    return true;
                }
                // A null result means the URL is off-site; a normalized URL that differs is
                // reloaded through loadPage with its headers, and an identical one is left for the
                // WebView to load.
                String inAppUrl = WebViewNavigation.inAppUrl(url.toString());
                if (inAppUrl != null) {
                    if (!inAppUrl.equals(url.toString())) {
                        loadPage(inAppUrl);
                        return true;
                    }
                    return false;
                }

                try {
                    // Off-site links are passed to another app, and true is returned either way,
                    // so the WebView itself never shows an off-site page.
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (ActivityNotFoundException ignored) {
                    // Ignore unsupported off-site links without leaving the app.
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    Uri origin = request.getOrigin();
                    String[] resources = request.getResources();
                    String currentUrl = webView.getUrl();
                    // Only a request from the site origin, made while an app page is showing and
                    // asking for exactly one resource, audio capture, is considered; anything else
                    // is denied.
                    if (origin != null && WebViewNavigation.isSiteOrigin(origin.toString())
                            && WebViewNavigation.isAppUrl(currentUrl) && resources.length == 1
                            && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0])) {
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {
                            // A page request still waiting is denied before being replaced, so
                            // none is left unanswered. A dialog already up answers this request
                            // too; asking again would be answered at once as denied.
                            boolean dialogUp = pendingAudioBridgeRequestId != null
                                    || pendingAudioPermission != null;
                            if (pendingAudioPermission != null) pendingAudioPermission.deny();
                            pendingAudioPermission = request;
                            if (!dialogUp) requestPermissions(
                                    new String[] {Manifest.permission.RECORD_AUDIO},
                                    AUDIO_PERMISSION_REQUEST);
                        } else {
                            // With RECORD_AUDIO already held, the page is granted at once and no
                            // dialog is shown.
                            request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        }
                    } else {
                        request.deny();
                    }
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Clearing the canceled request keeps onRequestPermissionsResult from answering a
                // request that no longer exists.
                if (pendingAudioPermission == request) pendingAudioPermission = null;
            }

            @Override
            public boolean onShowFileChooser(WebView view,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // The earlier callback is answered with null first, so it is not left waiting once
                // it is replaced.
                if (filePickerCallback != null) {
                    filePickerCallback.onReceiveValue(null);
                }
                filePickerCallback = filePathCallback;
                if (fileChooserParams.isCaptureEnabled()) {
                    // The old photo is deleted so that onActivityResult, which judges success by
                    // this file's size, cannot mistake a stale capture for a new one.
                    File photo = new File(getCacheDir(), "optical-capture.jpg");
                    if (photo.exists()) {
                        photo.delete();
                    }
                    cameraCaptureUri = Uri.parse(
                            "content://com.zalrenia.ders.capture/optical-capture.jpg");
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraCaptureUri);
                    // The ClipData together with the grant flags passes read and write access for
                    // the capture URI to the camera app.
                    camera.setClipData(ClipData.newUri(
                            getContentResolver(), "Optik form", cameraCaptureUri));
                    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        // The flag is set before the launch so the result is handled through the
                        // camera branch; the catch below resets it when no camera activity exists.
                        cameraCapturePending = true;
                        startActivityForResult(camera, FILE_PICKER_REQUEST);
                        return true;
                    } catch (ActivityNotFoundException ignored) {
                        // Fall through to the platform picker if this Android
                        // image does not provide a camera activity.
                        cameraCapturePending = false;
                        cameraCaptureUri = null;
                    }
                }
                // Used when capture is not requested or no camera app was found.
                try {
                    startActivityForResult(
                            fileChooserParams.createIntent(), FILE_PICKER_REQUEST);
                    return true;
                } catch (ActivityNotFoundException error) {
                    // No picker could open, so the callback is answered with null right away and
                    // returning false tells the WebView that no chooser is showing.
                    filePickerCallback = null;
                    filePathCallback.onReceiveValue(null);
                    return false;
                }
            }
        });

        showLoading();
        // A saved WebView state is restored when there is one; otherwise, or if restoring fails,
        // the start page is loaded.
        if (savedInstanceState == null
                || webView.restoreState(savedInstanceState) == null) {
            loadPage(
                    SITE_ORIGIN + APP_PATH);
        }
    }

    private void requestSyncNotifications() {
        // Nothing happens below API 33, where no runtime permission exists, or when the activity
        // is not in the foreground, is destroyed, or already holds the permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !foreground
                || activityDestroyed
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPreferences preferences =
                getSharedPreferences("oxenders-background-sync", MODE_PRIVATE);
        // The flag is stored before the dialog appears, so the user is asked at most once per
        // installation, whatever they answer.
        if (!preferences.getBoolean("notificationAsked", false)) {
            preferences.edit().putBoolean("notificationAsked", true).apply();
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    SYNC_NOTIFICATION_PERMISSION_REQUEST);
        }
    }

    /**
     * Builds the overlay shown while loading and after failures: a progress spinner, a title, a
     * message and a retry button that is hidden while loading.
     */
    private void createConnectionPanel(FrameLayout root) {
        connectionPanel = new LinearLayout(this);
        connectionPanel.setOrientation(LinearLayout.VERTICAL);
        connectionPanel.setGravity(Gravity.CENTER);
        connectionPanel.setPadding(dp(28), dp(28), dp(28), dp(28));
        connectionPanel.setBackgroundColor(Color.rgb(17, 27, 44));
        root.addView(connectionPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        loadingProgress = new ProgressBar(this);
        loadingProgress.setIndeterminateTintList(
                ColorStateList.valueOf(Color.rgb(255, 173, 114)));
        LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(
                dp(40), dp(40));
        progressLayout.bottomMargin = dp(24);
        connectionPanel.addView(loadingProgress, progressLayout);

        connectionTitle = new TextView(this);
        connectionTitle.setTextColor(Color.rgb(255, 254, 250));
        connectionTitle.setTextSize(24);
        connectionTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        connectionTitle.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            connectionTitle.setAccessibilityHeading(true);
        }
        connectionPanel.addView(connectionTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        connectionMessage = new TextView(this);
        connectionMessage.setTextColor(Color.rgb(176, 187, 202));
        connectionMessage.setTextSize(16);
        connectionMessage.setGravity(Gravity.CENTER);
        connectionMessage.setMaxWidth(dp(420));
        LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLayout.topMargin = dp(12);
        connectionPanel.addView(connectionMessage, messageLayout);

        retryButton = new Button(this);
        retryButton.setText("Tekrar dene");
        retryButton.setAllCaps(false);
        retryButton.setTextSize(16);
        retryButton.setTextColor(Color.rgb(43, 29, 20));
        retryButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        retryButton.setMinHeight(dp(48));
        retryButton.setPadding(dp(24), dp(10), dp(24), dp(10));
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(Color.rgb(255, 173, 114));
        buttonBackground.setCornerRadius(dp(12));
        retryButton.setBackground(buttonBackground);
        LinearLayout.LayoutParams retryLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        retryLayout.topMargin = dp(24);
        connectionPanel.addView(retryButton, retryLayout);
        // The listener reads retryUrl when it is clicked, so it always reloads the most recently
        // recorded in-app page.
        retryButton.setOnClickListener(view -> loadPage(retryUrl));
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels with rounding; at a density of 2.75,
        // dp(28) gives 77 and dp(12) gives 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Any URL that WebViewNavigation.inAppUrl rejects, including null, becomes the start page;
     * accepted URLs are returned in their normalized form.
     */
    private static String trustedPageUrl(String rawUrl) {
        String inAppUrl = WebViewNavigation.inAppUrl(rawUrl);
        return inAppUrl == null
                ? SITE_ORIGIN + APP_PATH : inAppUrl;
    }

    /**
     * The state is reset and the loading panel shown before the load, so callbacks for this load
     * see fresh values; the no-cache headers apply to this main-frame request.
     */
    private void loadPage(String url) {
        pageLoadFailed = false;
        retryUrl = trustedPageUrl(url);
        // This is overwritten in onPageStarted by the URL the WebView actually starts loading.
        loadingPageUrl = retryUrl;
        showLoading();
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache");
        headers.put("Pragma", "no-cache");
        webView.loadUrl(retryUrl, headers);
    }

    private void showLoading() {
        connectionTitle.setText("OxenDers açılıyor");
        connectionMessage.setText("Güncel çalışma alanınız hazırlanıyor.");
        loadingProgress.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        connectionPanel.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the WebView laid out and loading behind the panel.
        webView.setVisibility(View.INVISIBLE);
    }

    private void showConnectionError(String url) {
        // Makes onPageFinished leave this panel in place when the failed load completes.
        pageLoadFailed = true;
        retryUrl = trustedPageUrl(url);
        connectionTitle.setText("Bağlantı kurulamadı");
        connectionMessage.setText(
                "İnternet bağlantınızı kontrol edip yeniden deneyin. Cihazınızdaki dersler ve kayıtlar korunur.");
        loadingProgress.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        connectionPanel.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
        // Only microphone results are handled; the result of the notification request is not acted
        // on.
        if (requestCode != AUDIO_PERMISSION_REQUEST) return;
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The bridge request is taken and cleared first, then any page request; both receive the
        // same outcome from the single dialog.
        String bridgeRequestId = pendingAudioBridgeRequestId;
        pendingAudioBridgeRequestId = null;
        if (bridgeRequestId != null) {
            sendAudioPermissionResult(bridgeRequestId, granted);
        }
        if (pendingAudioPermission == null) return;
        PermissionRequest request = pendingAudioPermission;
        pendingAudioPermission = null;
        if (granted) {
            request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            request.deny();
        }
    }

    private void sendAudioPermissionResult(String requestId, boolean granted) {
        // Report the result to the page after a short delay.
        webView.postDelayed(() -> webView.evaluateJavascript(
                "window.oxenDersMicrophonePermissionResult && "
                        + "window.oxenDersMicrophonePermissionResult('"
                        + requestId + "'," + granted + ")", null), 250);
    }

    /**
     * The bridge answers only an app page, and only for an id of [a-z0-9]{1,64}.
     */
    private boolean isTrustedBridgeRequest(String requestId) {
        String url = webView.getUrl();
        return WebViewNavigation.isAppUrl(url)
                && requestId != null
                && requestId.matches("[a-z0-9]{1,64}");
    }

    private void printPage(String rawTitle) {
        // A null or blank title falls back to the default; any other title is trimmed and cut to
        // 80 characters.
        String title = rawTitle == null || rawTitle.trim().isEmpty()
                ? "OxenDers" : rawTitle.trim();
        if (title.length() > 80) title = title.substring(0, 80);
        PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
        // Without a print service nothing is printed, and the page is not told.
        if (manager == null) return;
        // Asks for A4 in color with no minimum margins; the WebView's print adapter renders the
        // current page to fit.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        manager.print(
                title,
                webView.createPrintDocumentAdapter(title),
                attributes);
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SAVE_PDF_REQUEST) {
            // Writes only when the user chose a destination and bytes are still held; cancelling
            // skips straight to clearing them.
            if (resultCode == RESULT_OK
                    && data != null
                    && data.getData() != null
                    && pendingPdf != null) {
                try (OutputStream output =
                        getContentResolver().openOutputStream(data.getData())) {
                    // openOutputStream may return null, in which case nothing is written and no
                    // error is shown.
                    if (output != null) output.write(pendingPdf);
                } catch (IOException error) {
                    // A failed write leaves an empty or partial document: it is removed and the
                    // user is told. The pending PDF is dropped below.
                    try {
                        DocumentsContract.deleteDocument(getContentResolver(), data.getData());
                    } catch (Exception ignored) { }
                    Toast.makeText(this, "PDF kaydedilemedi.", Toast.LENGTH_LONG).show();
                }
            }
            // Cleared whether the save succeeded, failed or was cancelled, so the bytes are not
            // kept in memory.
            pendingPdf = null;
            return;
        }
        // Other request codes are ignored, as is a result that arrives with no callback waiting.
        if (requestCode != FILE_PICKER_REQUEST
                || filePickerCallback == null) return;
        if (cameraCapturePending) {
            File photo = new File(getCacheDir(), "optical-capture.jpg");
            // A camera result counts only with RESULT_OK and a non-empty file; backing out or an
            // empty file answers null.
            filePickerCallback.onReceiveValue(resultCode == RESULT_OK
                    && photo.length() > 0
                    ? new Uri[] {cameraCaptureUri} : null);
            cameraCapturePending = false;
            cameraCaptureUri = null;
        } else {
            // parseResult turns the picker's result into the Uri array the page expects, or null
            // on cancel.
            filePickerCallback.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                            resultCode, data));
        }
        // Cleared so the next chooser does not find a callback that has already been answered.
        filePickerCallback = null;
    }

    @Override protected void onResume() {
        super.onResume();
        // Set after super.onResume; the sync runtime and requestSyncNotifications read it to
        // decide whether the app is visible.
        foreground = true;
        if (apkUpdates != null) apkUpdates.onResume();
        // Background sync is scheduled again every time the activity resumes.
        BackgroundSyncScheduler.schedule(this, true);
    }

    @Override protected void onPause() {
        // Cleared before super.onPause so nothing that runs after the pause sees the activity as
        // still visible.
        foreground = false;
        if (apkUpdates != null) apkUpdates.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history into the bundle so onCreate can restore it instead of loading
        // the start page again.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first, and the activity handles it only when there is
        // no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The flags are set first so posted sync callbacks and the foreground supplier give up
        // before the WebView is destroyed.
        activityDestroyed = true;
        foreground = false;
        if (apkUpdates != null) apkUpdates.dispose();
        // The helpers that hold the WebView are stopped before it is destroyed.
        nativeMicrophone.stopAll();
        handwritingRecognizer.destroy();
        webView.destroy();
        super.onDestroy();
    }
}
