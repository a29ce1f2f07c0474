package com.peldafen.passenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the app's tests share: the backend stand-in, started once per JVM on the port that the
 * backend.url setting names, and waiting on the main looper while the app's calls come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer server;
    private static final OkHttpClient HTTP = new OkHttpClient();

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.ensureStarted();
        // each test starts with an empty event bus, as a new process would
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // and the app's cached preferences are this test's Application's, not an earlier test's
        Field prefs = com.peldafen.passenger.base.Application.class.getDeclaredField("sharedPref");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /** lets the app's backend calls still under way come back within this test, not in the next one */
    @After
    public void awaitBackendCalls() {
        okhttp3.Dispatcher calls = com.peldafen.passenger.data.managers.Backend.getDefault().createClient().dispatcher();
        long end = System.currentTimeMillis() + 10000;
        while (calls.runningCallsCount() + calls.queuedCallsCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive from OkHttp threads. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Like await, but lets the main looper's clock run (frames, animations, the app's delayed steps). */
    public static void run(String what, BooleanSupplier condition) {
        await(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The texts of the latest dialog, or "" when none shows. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    public static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the backend stand-in as the app's user with the token, as a second device would. */
    public static JsonObject call(String token, String method, String path, String body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.url() + "/" + path)
                .header("X-Access-Token", token).header("X-Company-Id", "YOUR_COMPANY_ID");
        request.method(method, body == null ? null : RequestBody.create(body, MediaType.get("application/json")));
        try (Response response = HTTP.newCall(request.build()).execute()) {
            String text = response.body().string();
            if (response.code() != 200) throw new IllegalStateException(method + " " + path + ": " + text);
            return JsonParser.parseString(text).getAsJsonObject();
        }
    }

    /** The texts of the shown text views under the view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the view into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
