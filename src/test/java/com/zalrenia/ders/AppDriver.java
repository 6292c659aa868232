package com.zalrenia.ders;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Robolectric does and drives it as the page would. */
final class AppDriver {
    static final String APP = "https://www.learning-portal.example/oxenEdu/oxenDers/";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final RecordingWebView page;

    /** ShadowWebView keeps only the last script; this one keeps every script the app evaluated. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    AppDriver() {
        this(null);
    }

    AppDriver(android.os.Bundle savedState) {
        resetRuntime();
        controller = Robolectric.buildActivity(MainActivity.class);
        if (savedState == null) controller.setup(); else controller.setup(savedState);
        activity = controller.get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        webView = (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
        page = Shadow.extract(webView);
    }

    /** The upload runtime is one per process; each test starts with a fresh one. */
    static void resetRuntime() {
        try {
            Field instance = BackgroundSyncRuntime.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** Calls a method of the OxenDersAndroid bridge as the page does. */
    void bridge(String method, String... arguments) {
        Object bridge = page.getJavascriptInterface("OxenDersAndroid");
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == arguments.length) {
                try {
                    candidate.setAccessible(true);
                    candidate.invoke(bridge, (Object[]) arguments);
                    return;
                } catch (ReflectiveOperationException error) {
                    throw new AssertionError(error);
                }
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    /** Waits, running the main looper, until an evaluated script contains the text, and returns it. */
    String awaitScript(String text) {
        await(() -> script(text) != null);
        return script(text);
    }

    String script(String text) {
        synchronized (page.scripts) {
            for (String script : page.scripts) if (script.contains(text)) return script;
        }
        return null;
    }

    /** Answers the permission dialog as the system does. */
    void answerPermission(String permission, int requestCode, boolean granted) {
        if (granted) shadowOf(activity).grantPermissions(permission);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        try {
            Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                    String.class, int.class, int.class, Intent.class, String.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, "@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer, "test");
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        fail("condition not met in time");
    }

    static final String COOKIE = "theme=dark; __Host-oxen_session=token-42";

    /** Runs one upload-queue command as the bridge hands it on, and returns its result. */
    static JSONObject command(Context context, String json) throws Exception {
        AtomicReference<JSONObject> result = new AtomicReference<>();
        BackgroundSyncRuntime.get(context).command(new JSONObject(json), COOKIE, () -> false, result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    /** Begins, appends in chunks of at most 256 KiB, and commits one job. */
    static JSONObject stage(Context context, JSONObject job, byte[] body) throws Exception {
        String id = JSONObject.quote(job.getString("id"));
        command(context, new JSONObject().put("command", "begin").put("job", job)
                .put("sizeBytes", body.length).toString());
        for (int offset = 0; offset < body.length; offset += 262144) {
            int length = Math.min(262144, body.length - offset);
            command(context, "{\"command\":\"append\",\"jobId\":" + id + ",\"offset\":" + offset
                    + ",\"base64\":\"" + Base64.encodeToString(body, offset, length, Base64.NO_WRAP) + "\"}");
        }
        return command(context, "{\"command\":\"commit\",\"jobId\":" + id + "}");
    }
}
