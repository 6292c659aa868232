package com.zalrenia.ders;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Robolectric does and drives it as the page would. */
final class AppDriver {
    static final String APP = "https://www.learning-portal.example/oxenEdu/oxenDers/";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final ShadowWebView page;

    AppDriver() {
        resetRuntime();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        webView = (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
        page = shadowOf(webView);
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

    /** Waits, running the main looper, until the last evaluated script contains the text. */
    String awaitScript(String text) {
        await(() -> {
            String script = page.getLastEvaluatedJavascript();
            return script != null && script.contains(text);
        });
        return page.getLastEvaluatedJavascript();
    }

    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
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
