/*
 * Tests the orders overview opened from the drawer. The first test renders every group header and
 * child row through the adapter into one text dump, then checks it with one regular expression. It
 * also checks that a recycled row view shows the right ride and that tapping a row opens the ride
 * screen with that ride. The second test makes the list request fail with a code that has no text
 * of its own and expects the unknown error dialog.
 */
package com.peldafen.passenger.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Ride;

import org.junit.Test;

/** Job 25: the drawer's "My rides" lists the user's rides in their groups; a tap opens the ride. */
public class OrdersOverviewTest extends RideTestBase {

    @Test
    public void ridesShowInTheirGroupsAndATapOpensTheRide() throws Exception {
        String active = bookRide(1500, "active"), reserved = bookRide(1600, "accepted"), done = bookRide(1700, "completed");
        MainActivity main = openMain(null).get();
        ExpandableListView list = overview(main, done);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder seen = new StringBuilder();
        // Each group becomes its header text and a colon, then an id and row text for each child,
        // each row ending in a semicolon with its newlines turned into bars, then a newline per
        // group.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            seen.append(texts(adapter.getGroupView(g, true, null, list))).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                seen.append(((Ride) adapter.getChild(g, c)).getId()).append(' ').append(texts(adapter.getChildView(g, c, false, null, list)).replace('\n', '|')).append(';');
            seen.append('\n');
        }
        // With the (?s) flag, dots also match newlines. Active, Reservations and History must come
        // in that order, each holding its ride first, and the completed row must show a euro
        // amount with two decimals.
        assertTrue(seen.toString(), seen.toString().matches("(?s)Active\n:" + active + " .*Your taxi is on its way.*"
                + "\nReservations\n:" + reserved + " .*Your ride has been accepted.*\nHistory\n:" + done + " .*Your ride is completed.*€\\d+\\.\\d\\d.*"));

        // the row of a ride without destination, recycled for the completed ride, shows its destination
        String doneRow = texts(adapter.getChildView(2, 0, false, null, list));
        ((Ride) adapter.getChild(0, 0)).setDestination(null);
        // This view, bound to a ride without a destination, is passed back as the convertView for
        // the completed ride.
        View noDestination = adapter.getChildView(0, 0, false, null, list);
        // A recycled view must render exactly like a view built fresh for the completed ride.
        assertEquals(doneRow, texts(adapter.getChildView(2, 0, false, noDestination, list)));

        tap(main, list, done);
        // The opened ride screen holds the tapped Ride under the key held in the bundle_ride
        // string resource.
        assertEquals(done, ((Ride) shown(main).requireArguments().getSerializable(main.getString(R.string.bundle_ride))).getId());
    }

    @Test
    public void aListThatFailsWithAnUntranslatedCodeShowsTheUnknownError() throws Exception {
        MainActivity main = openMain(null).get();
        // The startup calls are awaited first so that the injected failure hits the overview's
        // request for rides and not an earlier one.
        awaitBackendCalls();
        server.failNext("GET", "rides", 500); // code FAILED, which has no text of its own
        pick(main, R.id.nav_drawer_reservations);
        // A failure code without its own text must fall back to the unknown_error dialog.
        awaitDialog(text("unknown_error"));
    }
}
