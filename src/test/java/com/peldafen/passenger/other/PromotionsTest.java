/*
 * Tests the promotions list against the test server, which is seeded with a coupon and with
 * promotions whose titles carry a random suffix. A push in the promotions category shows a dialog
 * whose positive button opens FragmentPromotionOverview. row() forces the RecyclerView through a
 * layout pass so its rows exist, then picks one by its text. Tapping a bookable row opens
 * FragmentOrder with the promotion's coupon in its arguments, and rebinding one holder across
 * promotions must leave no stale text or image. The second test loads the list while another
 * fragment covers it, then pops back to it.
 */
package com.peldafen.passenger.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.adapters.AdapterPromotions;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.FragmentPromotionOverview;

import org.junit.Test;

import java.util.UUID;

/** Job 37: the promotions list, opened from a promotions push; a tap books with the promotion's coupon. */
public class PromotionsTest extends AppTest {

    /** the row of the promotion, with the list laid out tall enough to hold every row */
    static View row(RecyclerView list, String title) {
        // RecyclerView only creates child views during layout, and nothing draws in Robolectric.
        // So the list is measured at an exact 1080 px width and at most 20000 px of height, which
        // makes every row fit and get its own child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first laid-out child whose texts contain the title is taken, so titles must not
            // contain one another.
            if (texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        // Null while the adapter has no such row yet, for example before the server's answer
        // arrives; callers poll until it is not null.
        return null;
    }

    @Test
    public void aPromotionsPushOpensTheListAndATapBooksWithItsCoupon() throws Exception {
        // A four-character UUID prefix in upper case, for example SPRING3F9A, keeps the coupon and
        // the titles unique on a server shared by several tests.
        String code = "SPRING" + UUID.randomUUID().toString().substring(0, 4).toUpperCase();
        server.addCoupon(code, "percentage", 1500);
        server.addPromotion("Spring ride " + code, "Fifteen percent off", code);
        // The coupon GONE plus the suffix is never added to the server, so this promotion's row
        // must lack the Book now button.
        server.addPromotion("Winter ride " + code, "Its coupon is gone", "GONE" + code);
        MainActivity main = Session.openMain(true).get();
        awaitShown(main, FragmentOrder.class);

        PushTest.push("title", "New promotion", "message", "Spring rides are cheaper", "category", "promotions");
        // The dialog text is the title, then the message, then the labels Close and Go to
        // promotions.
        assertEquals("New promotion\nSpring rides are cheaper\nClose\nGo to promotions\n", awaitDialog("New promotion"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        awaitShown(main, FragmentPromotionOverview.class);
        RecyclerView list = shown(main).requireView().findViewById(R.id.promotion_list);
        // The list fills asynchronously, so the test waits for the row before reading or clicking
        // it.
        run("the promotion's row", () -> row(list, "Spring ride " + code) != null);
        View row = row(list, "Spring ride " + code);
        String texts = texts(row);
        assertTrue(texts, texts.contains("Fifteen percent off") && texts.contains(code) && texts.contains("Book now"));
        run("the unavailable promotion's row", () -> row(list, "Winter ride " + code) != null);
        assertFalse(texts(row(list, "Winter ride " + code)).contains("Book now"));

        AdapterPromotions adapter = (AdapterPromotions) list.getAdapter();
        AdapterPromotions.Holder holder = (AdapterPromotions.Holder) list.getChildViewHolder(row);
        // The adapter positions of both promotions are kept so the Spring row's holder can be
        // rebound to either one further down.
        int spring = holder.getLayoutPosition(), winter = list.getChildAdapterPosition(row(list, "Winter ride " + code));
        String winterTexts = texts(row(list, "Winter ride " + code));
        // The image arrives after the row, so the test waits for the drawable before recycling the
        // holder that shows it.
        run("the Spring image", () -> holder.getImg().getDrawable() != null);
        row.performClick();
        awaitShown(main, FragmentOrder.class);
        // The order screen receives the coupon under the key held in the bundle_promotion_coupon
        // string resource.
        assertEquals(code, shown(main).requireArguments().getString(main.getString(R.string.bundle_promotion_coupon)));

        // the Spring row's holder recycled for the Winter promotion, then (its image gone) for the Spring one again
        adapter.getItem(winter).setImageSrc(null);
        // Binding the Spring holder to Winter with no image source must replace every text and
        // clear the drawable, so nothing of the Spring promotion stays visible.
        adapter.bindViewHolder(holder, winter);
        assertEquals(winterTexts, texts(holder.itemView));
        assertNull(holder.getImg().getDrawable());
        adapter.bindViewHolder(holder, spring);
        // Binding back to Spring must reset the image view's maximum height to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, holder.getImg().getMaxHeight());
    }

    @Test
    public void theListArrivingWhileTheUserIsElsewhereShowsOnTheWayBack() throws Exception {
        String code = "AUTUMN" + UUID.randomUUID().toString().substring(0, 4).toUpperCase();
        server.addCoupon(code, "fixed", 500);
        server.addPromotion("Autumn ride " + code, "Five euros off", code);
        MainActivity main = Session.openMain(true).get();
        awaitShown(main, FragmentOrder.class);
        FragmentManager fragments = main.getSupportFragmentManager();
        // commitNow places the overview in the container at once, which starts its request for
        // promotions.
        fragments.beginTransaction().replace(R.id.container, FragmentPromotionOverview.Companion.getInstance()).commitNow();
        // The plain Fragment covers the overview through a back-stack transaction, so the
        // overview's view is torn down while its request is still out.
        fragments.beginTransaction().replace(R.id.container, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        // The promotions are answered while the overview has no view to show them in.
        await("the promotions", AppTest::backendCallsAnswered);

        fragments.popBackStack();
        RecyclerView list = awaitShown(main, FragmentPromotionOverview.class).requireView().findViewById(R.id.promotion_list);
        // The row must appear in the rebuilt view without another request being awaited.
        assertNotNull(row(list, "Autumn ride " + code));
    }
}
