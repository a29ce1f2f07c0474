package com.peldafen.passenger.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.FragmentAddSavedPlace;
import com.peldafen.passenger.fragments.FragmentAddressSelection;
import com.peldafen.passenger.fragments.FragmentSavedPlaces;
import com.peldafen.passenger.fragments.FragmentSummary;

import org.junit.Test;

/** Job 16: saved places are added (name + address), listed, chosen, edited and removed, and kept. */
public class BookingSavedPlacesTest extends BookingTest {

    private FragmentSavedPlaces openSavedPlaces(MainActivity activity) {
        click(shown(activity).requireView(), R.id.destination_address);
        FragmentAddressSelection selection = awaitShown(activity, FragmentAddressSelection.class);
        click(selection.requireView(), R.id.saved_places_button);
        return awaitShown(activity, FragmentSavedPlaces.class);
    }

    private FragmentSavedPlaces add(MainActivity activity, FragmentSavedPlaces list, String name, String search) {
        click(list.requireView(), R.id.saved_places_button);
        FragmentAddSavedPlace add = awaitShown(activity, FragmentAddSavedPlace.class);
        ((android.widget.TextView) add.requireView().findViewById(R.id.saved_place_name)).setText(name);
        pickSuggestion(add.requireView(), R.id.saved_place_address, search);
        settle();
        click(add.requireView(), R.id.save);
        return awaitShown(activity, FragmentSavedPlaces.class);
    }

    /** Lets the place details arrive (fetched in the background). */
    private static void settle() {
        int[] rounds = {0};
        run("a while", () -> ++rounds[0] > 15);
    }

    private static RecyclerView rows(FragmentSavedPlaces list, int count) {
        RecyclerView rows = list.requireView().findViewById(R.id.saved_places);
        run(count + " saved places", () -> rows.getChildCount() == count);
        return rows;
    }

    @Test
    public void aSavedPlaceIsAddedAndChosenAsDestination() {
        MainActivity activity = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        FragmentSavedPlaces list = openSavedPlaces(activity);
        click(list.requireView(), R.id.saved_places_button);
        FragmentAddSavedPlace add = awaitShown(activity, FragmentAddSavedPlace.class);
        // saving with no name does nothing
        pickSuggestion(add.requireView(), R.id.saved_place_address, "rijksmuseum");
        click(add.requireView(), R.id.save);
        run("still adding", () -> shown(activity) == add);
        settle();
        ((android.widget.TextView) add.requireView().findViewById(R.id.saved_place_name)).setText("Museum");
        click(add.requireView(), R.id.save);

        list = awaitShown(activity, FragmentSavedPlaces.class);
        RecyclerView rows = rows(list, 1);
        assertEquals("Museum\nMuseumstraat 1, 1071 XX Amsterdam, Netherlands\n", texts(rows.getChildAt(0)));
        rows.getChildAt(0).performClick();

        FragmentSummary summary = awaitShown(activity, FragmentSummary.class);
        Ride ride = (Ride) summary.requireArguments().getSerializable(activity.getString(R.string.bundle_ride));
        assertEquals("Museum", ride.getDestination().getSynonym());
        assertEquals("Dam 1, Amsterdam", ride.getDeparture().getAddressLine());
    }

    @Test
    public void savedPlacesAreEditedRemovedAndKeptOverARestart() {
        MainActivity activity = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        FragmentSavedPlaces list = openSavedPlaces(activity);
        list = add(activity, list, "Museum", "rijksmuseum");
        list = add(activity, list, "Station", "amsterdam centraal");

        // edit the first: a new name
        rows(list, 2).getChildAt(0).findViewById(R.id.options).performClick();
        clickMenu(t("edit"));
        FragmentAddSavedPlace edit = awaitShown(activity, FragmentAddSavedPlace.class);
        assertEquals("Museum", text(edit.requireView(), R.id.saved_place_name));
        ((android.widget.TextView) edit.requireView().findViewById(R.id.saved_place_name)).setText("Rijks");
        click(edit.requireView(), R.id.save);
        list = awaitShown(activity, FragmentSavedPlaces.class);
        assertTrue(texts(rows(list, 2)), texts(rows(list, 2)).startsWith("Rijks\n"));

        // remove the second
        rows(list, 2).getChildAt(1).findViewById(R.id.options).performClick();
        clickMenu(t("remove"));
        rows(list, 1);
        assertFalse(texts(rows(list, 1)).contains("Station"));

        MainActivity restarted = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        FragmentSavedPlaces kept = openSavedPlaces(restarted);
        assertTrue(texts(rows(kept, 1)), texts(rows(kept, 1)).startsWith("Rijks\nMuseumstraat 1"));
    }

    /** Taps the item with this title in the options menu that is showing. */
    @SuppressWarnings("unchecked")
    private static void clickMenu(String title) {
        run("the options menu", () -> menuList() != null);
        android.widget.ListView list = menuList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static android.widget.ListView menuList() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            java.util.List<android.view.View> roots = (java.util.List<android.view.View>) views.get(instance);
            for (int i = roots.size() - 1; i >= 0; i--) {
                android.widget.ListView list = find(roots.get(i));
                if (list != null) return list;
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static android.widget.ListView find(android.view.View view) {
        if (view instanceof android.widget.ListView && ((android.widget.ListView) view).getAdapter() != null
                && ((android.widget.ListView) view).getAdapter().getCount() > 0
                && ((android.widget.ListView) view).getAdapter().getItem(0) instanceof MenuItem) {
            return (android.widget.ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
