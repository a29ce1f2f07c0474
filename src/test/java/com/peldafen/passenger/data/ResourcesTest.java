/*
 * Inflates every file in the module's src/main/res/layout inside a themed AppCompat activity. It
 * then checks that resource names the code builds at run time resolve: a flag for each country,
 * card brand mipmaps, and drawables for the vehicle icons and payment tags in the test backend's
 * data. Each problem is added to one list instead of stopping the test, and the final comparison
 * with an empty list prints all of them in one run.
 */
package com.peldafen.passenger.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.adapters.FlagAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The resources: every layout of the app inflates, and the names the code makes at run time resolve. */
public class ResourcesTest extends AppTest {

    /** a themed activity as the app's screens are */
    public static class Themed extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so AppCompat widgets find their theme
            // attributes when layouts inflate.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void everyLayoutInflatesAndTheRunTimeNamesResolve() throws Exception {
        Themed activity = Robolectric.buildActivity(Themed.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        List<String> failed = new ArrayList<>();
        // The path is relative to the working directory, so the test has to run from the module
        // directory. The next line fails if nothing is found there.
        String[] files = new File("src/main/res/layout").list();
        assertTrue(files != null && files.length > 0);
        for (String file : files) {
            String name = file.replaceAll("\\.xml$", "");
            try {
                // The layout id is read from the R.layout field named like the file without
                // ".xml". A file with no such field throws and is recorded.
                int id = R.layout.class.getField(name).getInt(null);
                // Passing the parent with attachToRoot false lets the root's layout params resolve
                // without adding the view.
                if (activity.getLayoutInflater().inflate(id, parent, false) == null) {
                    failed.add(name + ": nothing");
                }
            } catch (Throwable e) {
                failed.add(name + ": " + e);
            }
        }

        Application app = Application.getSharedInstance();
        String[] countries = app.getResources().getStringArray(R.array.countries);
        FlagAdapter flags = new FlagAdapter(activity, countries);
        for (String country : countries) {
            // A resource id of 0 means the name resolved to nothing.
            if (flags.getResId(country, "drawable") == 0) failed.add("flag " + country);
        }
        for (String brand : new String[]{"visa", "mc", "mastercard", "bijcard", "maestro", "amex", "diners", "discover", "jcb"}) {
            if (app.getResId("ady_card_" + brand, "mipmap") == 0) failed.add("card brand " + brand);
        }
        // Icons are checked for every vehicle type the test backend holds, not a fixed list.
        for (JsonObject type : server.all("vehicleTypes")) {
            if (app.getResId(type.get("icon").getAsString(), "drawable") == 0) failed.add("vehicle icon " + type.get("icon"));
        }
        for (JsonObject method : server.paymentMethods().values()) {
            if (app.getResId(method.get("tag").getAsString(), "drawable") == 0) failed.add("payment tag " + method.get("tag"));
        }
        assertEquals(new ArrayList<>(), failed);
    }
}
