package com.peldafen.passenger;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;


import com.peldafen.passenger.fragments.LoginFragment;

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
        await("the login screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment
                && activity.getSupportFragmentManager().findFragmentById(R.id.container).isResumed());
        View root = activity.getWindow().getDecorView();
        String texts = texts(root);
        System.out.println("Screen texts:\n" + texts);
        System.out.println("Screenshot: " + screenshot(root, "start").getAbsolutePath());
        assertTrue(texts, texts.contains("Log in or register") && texts.contains("Next"));
    }
}
