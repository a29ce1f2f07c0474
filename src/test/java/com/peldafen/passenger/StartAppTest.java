package com.peldafen.passenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.peldafen.passenger.fragments.LoginFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.robolectric.shadows.ShadowSystemClock;

import backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric: the manifest's launcher activity is built and shown,
 * the main looper idles until the first screen is there, its texts are printed and a screenshot
 * is written to target/screenshots/start.png. The README's start command runs this class.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest extends AppTest {

    static Activity launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, main).setup().get();
    }

    @Test
    public void firstStartShowsThePhoneLogin() throws Exception {
        LoginActivity activity = (LoginActivity) launch();
        awaitShown(activity, LoginFragment.class);
        View root = activity.getWindow().getDecorView();
        String texts = texts(root);
        System.out.println("Screen texts:\n" + texts);
        System.out.println("Screenshot: " + screenshot(root, "start").getAbsolutePath());
        assertTrue(texts, texts.contains("Log in or register") && texts.contains("Next"));
    }

    @Test
    public void storedSessionOpensMainActivity() throws Exception {
        String userId = login(false).getId(); // a user who logged in before
        Activity login = launch();
        run("LoginActivity to open MainActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("users/" + userId + "/company", server.lastRequest("GET", "users/" + userId + "/company").path);
        // MainActivity then shows FragmentOrder: account/SessionTest opens it so (here, drawn natively, it does not
        // get there within 40 s)
    }

    @Test
    public void storedSessionOpensMainActivityWhenTheLanguageUpdateFails() throws Exception {
        String userId = login(false).getId();
        call(token(), "PATCH", "users/" + userId, "{\"language\":\"NL\"}"); // the start patches it to the device's
        server.failNext("PATCH", "users/", 0);
        Activity login = launch();
        run("LoginActivity to open MainActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whileTheBackendIsDownTheLoaderStaysAndRetriesAfter30Seconds() throws Exception {
        int port = server.port();
        server.stop();
        try {
            LoginActivity activity = (LoginActivity) launch();
            long end = System.currentTimeMillis() + 3000;
            await("the translations to fail", () -> System.currentTimeMillis() > end);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.loader).getVisibility());
            assertEquals(null, shown(activity));

            // nothing else tells of it: the code's no-connection dialog comes only when the device loses its
            // network (NoNetworkEvent, other/NetworkTest)

            server = BackendServer.ensureStarted();
            assertEquals(port, server.port());
            // the clock moves on without drawing each frame of the spinner
            ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, shown(activity));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            awaitShown(activity, LoginFragment.class);
        } finally {
            server = BackendServer.ensureStarted();
        }
    }
}
