/*
 * Tests saved places: each is added with a name and an address from the suggestions, listed,
 * chosen as destination, renamed, removed, and still there after a new activity starts. The list
 * is reached from the destination screen, and its saved-places button opens the add screen, whose
 * save leads back to the list. The row options menu opens in its own window, outside the
 * activity's views, so clickMenu finds its list through the window manager's root views and taps
 * the item with the wanted title. Waits such as rows poll until the expected number of rows has
 * been laid out before reading them.
 */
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
import com.peldafen.passenger.fragments.FragmentSavedPlaces;

import org.junit.Test;

/** Job 16: saved places are added (name + address), listed, chosen, edited and removed, and kept. */
public class BookingSavedPlacesTest extends BookingTest {

    private FragmentSavedPlaces openSavedPlaces(MainActivity activity) {
        // The saved places list is reached from the destination screen of the home.
        click(openDestination(activity), R.id.saved_places_button);
        return awaitShown(activity, FragmentSavedPlaces.class);
    }

    /**
     * On the list, the same button id opens the add screen; it returns the list shown after
     * saving, which the next add must use.
     */
    private FragmentSavedPlaces add(MainActivity activity, FragmentSavedPlaces list, String name, String search) {
        click(list, R.id.saved_places_button);
        FragmentAddSavedPlace add = awaitShown(activity, FragmentAddSavedPlace.class);
        type(add, R.id.saved_place_name, name);
        pickSuggestion(add, R.id.saved_place_address, search);
        settle(15); // the place details arrive in the background
        click(add, R.id.save);
        return awaitShown(activity, FragmentSavedPlaces.class);
    }

    /**
     * Waits until exactly count rows are shown; a count never reached fails the wait rather than
     * returning a partial list.
     */
    private static RecyclerView rows(FragmentSavedPlaces list, int count) {
        RecyclerView rows = list.requireView().findViewById(R.id.saved_places);
        run(count + " saved places", () -> rows.getChildCount() == count);
        return rows;
    }

    @Test
    public void aSavedPlaceIsAddedAndChosenAsDestination() {
        MainActivity activity = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        FragmentSavedPlaces list = openSavedPlaces(activity);
        click(list, R.id.saved_places_button);
        FragmentAddSavedPlace add = awaitShown(activity, FragmentAddSavedPlace.class);
        // saving with no name does nothing
        pickSuggestion(add, R.id.saved_place_address, "rijksmuseum");
        click(add, R.id.save);
        // Without a name the save is ignored and the add screen stays in front.
        run("still adding", () -> shown(activity) == add);
        settle(15);
        type(add, R.id.saved_place_name, "Museum");
        click(add, R.id.save);

        list = awaitShown(activity, FragmentSavedPlaces.class);
        RecyclerView rows = rows(list, 1);
        // texts ends each text with a newline, so the row reads name, newline, address, newline.
        assertEquals("Museum\nMuseumstraat 1, 1071 XX Amsterdam, Netherlands\n", texts(rows.getChildAt(0)));
        rows.getChildAt(0).performClick();

        Ride ride = summaryRide(activity);
        // The saved name becomes the destination's synonym, while the departure stays the located
        // pickup.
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
        clickMenu(text("edit"));
        FragmentAddSavedPlace edit = awaitShown(activity, FragmentAddSavedPlace.class);
        assertEquals("Museum", text(edit, R.id.saved_place_name));
        type(edit, R.id.saved_place_name, "Rijks");
        click(edit, R.id.save);
        list = awaitShown(activity, FragmentSavedPlaces.class);
        // After the rename the list still has two rows, and the first now starts with the new
        // name.
        assertTrue(texts(rows(list, 2)), texts(rows(list, 2)).startsWith("Rijks\n"));

        // remove the second
        rows(list, 2).getChildAt(1).findViewById(R.id.options).performClick();
        clickMenu(text("remove"));
        rows(list, 1);
        assertFalse(texts(rows(list, 1)).contains("Station"));

        // A new home with the same location shows that the rename and the removal were kept.
        MainActivity restarted = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        FragmentSavedPlaces kept = openSavedPlaces(restarted);
        assertTrue(texts(rows(kept, 1)), texts(rows(kept, 1)).startsWith("Rijks\nMuseumstraat 1"));
    }

    /** Taps the item with this title in the options menu that is showing. */
    @SuppressWarnings("unchecked")
    private static void clickMenu(String title) {
        run("the options menu", () -> menuList() != null);
        android.widget.ListView list = menuList();
        // Items are matched by their title as text; the first match is tapped and the loop ends
        // there.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                // The click passes no view; position and id are both the item's index.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Popup menus are windows of their own, so they are searched among the root views of all
     * windows, read by reflection from WindowManagerGlobal. Roots are checked from the last added
     * back, so the newest window is found first. Returns null when no menu is shown.
     */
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

    /**
     * Searches depth-first for a non-empty ListView whose first item is a MenuItem, which marks it
     * as a menu list and not some other list.
     */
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
