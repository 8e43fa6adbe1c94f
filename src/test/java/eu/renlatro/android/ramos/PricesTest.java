/*
 * Exercises a station's prices screen and the special prices of one brand against the test server.
 * It covers the brand list, price entry through the digit dialog, the short price history with its
 * arrows, adding and editing special prices, and leaving screens while downloads are still queued.
 * Prices are shown with three decimals, a comma and the euro sign, while the server keeps them as
 * plain decimal strings.
 */
package eu.renlatro.android.ramos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import eu.renlatro.android.ramos.activities.PricesActivity;
import eu.renlatro.android.ramos.activities.SpecialPricesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PricesTest extends AppTestCase {

	private static ExpandableListView list(Activity prices) {
		return (ExpandableListView) prices.findViewById(R.id.expandable_list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the arrow's drawable was created from, so tests can tell arrow_up
	 * from arrow_down.
	 */
	private static int arrow(View view) {
		return shadowOf(((ImageView) view.findViewById(R.id.arrow)).getDrawable()).getCreatedFromResId();
	}

	private static View group(Activity prices, int position) {
		ExpandableListView list = list(prices);
		// Builds a group's view straight from the adapter instead of from what the list has laid
		// out.
		return list.getExpandableListAdapter().getGroupView(position, true, null, list);
	}

	private static View child(Activity prices, int position) {
		ExpandableListView list = list(prices);
		// isLastChild is true only for the last child of group 0, and all children here come from
		// the first brand.
		boolean last = list.getExpandableListAdapter().getChildrenCount(0) == position + 1;
		return list.getExpandableListAdapter().getChildView(0, position, last, null, list);
	}

	/** Opens the digit dialog of a brand, clicks the given buttons, then ok or cancel. */
	private void editPrice(Activity prices, int group, int button, int... buttons) {
		// Clicking the group's flat list position opens the digit dialog for that brand.
		list(prices).performItemClick(null, list(prices).getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		for (int id : buttons) {
			dialog.findViewById(id).performClick();
		}
		// settle() lets the upload started by ok finish before the caller checks the server.
		settle();
	}

	@Test
	public void brandsAreListedInGermanFormatAndGoneBrandsGo() {
		PricesActivity prices = openFromNordring(R.id.prices, PricesActivity.class);
		assertEquals(3, list(prices).getExpandableListAdapter().getGroupCount());
		View group = group(prices, 0);
		assertEquals("Super", text(group, R.id.name));
		// 1.759 from the server shows in German style with three decimals, as "1,759 €".
		assertEquals("1,759 €", text(group, R.id.price));
		// With no history yet, the arrow is hidden but keeps its space in the row.
		assertEquals(View.INVISIBLE, group.findViewById(R.id.arrow).getVisibility());
		assertEquals(View.VISIBLE, prices.findViewById(R.id.lastupdate).getVisibility());

		// After a brand is removed on the server and the list is updated, three groups become two.
		server.stations.get(1).brands.remove("Super E10");
		shadowOf(prices).clickMenuItem(R.id.update);
		settle();
		assertEquals(2, list(prices).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void newPriceIsSentAndKeptInTheHistory() {
		PricesActivity prices = openFromNordring(R.id.prices, PricesActivity.class);
		// add4 turns the fourth digit 9 into 0 without a carry, and sub2 turns 7 into 6, so 1.759
		// becomes 1.650, which the server stores as "1.65".
		editPrice(prices, 0, R.id.add4, R.id.sub2, R.id.ok);
		assertEquals("1.65", server.stations.get(1).brands.get("Super").price);
		assertEquals("1,650 €", text(group(prices, 0), R.id.price));
		// The price fell, so the group shows arrow_down and the previous 1,759 € becomes the first
		// history entry.
		assertEquals(R.drawable.arrow_down, arrow(group(prices, 0)));
		assertEquals("1,759 €", text(child(prices, 0), R.id.price));

		// sub4 then add4 leave 1.650 unchanged, so ok only shows the no-change toast. The cancel
		// that follows sends nothing.
		editPrice(prices, 0, R.id.sub4, R.id.add4, R.id.ok);
		assertEquals(prices.getString(R.string.nopricechange), ShadowToast.getTextOfLatestToast());
		editPrice(prices, 0, R.id.sub4, R.id.cancel);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1.65", server.stations.get(1).brands.get("Super").price);
	}

	@Test
	public void historyShowsTheLastThreeChangesWithTheirDirection() {
		PricesActivity prices = openFromNordring(R.id.prices, PricesActivity.class);
		for (int i = 0; i < 4; i++) {
			editPrice(prices, 0, R.id.add4, R.id.ok);
		}
		// Starting at 1.759, each add4 changes only the last digit and wraps 9 to 0: 1.750, 1.751,
		// 1.752, 1.753. The last step rose, hence arrow_up.
		assertEquals("1.753", server.stations.get(1).brands.get("Super").price);
		assertEquals(R.drawable.arrow_up, arrow(group(prices, 0)));
		ExpandableListAdapter adapter = list(prices).getExpandableListAdapter();
		// Four edits leave four older prices, but only the three newest are children, newest
		// first, from 1,752 € down to 1,750 €.
		assertEquals(3, adapter.getChildrenCount(0));
		assertEquals("1,752 €", text(child(prices, 0), R.id.price));
		assertEquals(R.drawable.arrow_small_down, arrow(child(prices, 0)));
		assertEquals("1,750 €", text(child(prices, 2), R.id.price));
	}

	private SpecialPricesActivity openSpecialPrices(int group) {
		PricesActivity prices = openFromNordring(R.id.prices, PricesActivity.class);
		// The star in a brand's row opens that brand's special prices.
		group(prices, group).findViewById(R.id.star).performClick();
		return next(prices, SpecialPricesActivity.class);
	}

	private static View special(Activity activity, int position) {
		return listView(activity).getAdapter().getView(position, null, listView(activity));
	}

	@Test
	public void specialPricesOfTheBrandAreListedAndUpdated() {
		// Group 2 is Diesel, which has two special prices on the server.
		SpecialPricesActivity activity = openSpecialPrices(2);
		assertEquals(2, listView(activity).getAdapter().getCount());
		assertEquals("Fleet", text(special(activity, 0), R.id.name));
		assertEquals("1,579 €", text(special(activity, 0), R.id.price));

		// After an update, the list follows the server's changed Bus price.
		server.stations.get(1).brands.get("Diesel").specialPrices.get("Bus")[0] = "1.5";
		shadowOf(activity).clickMenuItem(R.id.update);
		settle();
		assertEquals("1,500 €", text(special(activity, 1), R.id.price));
	}

	@Test
	public void specialPriceIsEditedOnTheServer() {
		SpecialPricesActivity activity = openSpecialPrices(0);
		shadowOf(listView(activity)).performItemClick(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.sub3).performClick();
		dialog.findViewById(R.id.ok).performClick();
		settle();
		// sub3 lowers only the third digit of the Taxi price, and the server stores the result as
		// "1.689".
		assertEquals("1.689", server.stations.get(1).brands.get("Super").specialPrices.get("Taxi")[0]);
		assertEquals("1,689 €", text(special(activity, 0), R.id.price));
	}

	@Test
	public void specialPriceIsAddedOnlyWithAName() {
		SpecialPricesActivity activity = openSpecialPrices(1);
		shadowOf(activity).clickMenuItem(R.id.add);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Ok with an empty name shows the error toast and adds nothing on the server.
		dialog.findViewById(R.id.ok).performClick();
		settle();
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.stations.get(1).brands.get("Super E10").specialPrices.size());

		shadowOf(activity).clickMenuItem(R.id.add);
		dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.name)).setText("Night");
		// add1 and sub2 change the first two digits of the preset price, giving "1.9" on the
		// server.
		dialog.findViewById(R.id.add1).performClick();
		dialog.findViewById(R.id.sub2).performClick();
		dialog.findViewById(R.id.ok).performClick();
		settle();
		assertEquals("1.9", server.stations.get(1).brands.get("Super E10").specialPrices.get("Night")[0]);
		assertEquals(1, listView(activity).getAdapter().getCount());
		assertTrue(text(special(activity, 0), R.id.name).equals("Night"));
	}

	@Test
	public void leavingPricesOrSpecialPricesWhileTheyDownloadIsHarmless() {
		PricesActivity prices = openFromNordring(R.id.prices, PricesActivity.class);
		// A second copy of the prices screen is left while its download still waits in the paused
		// executor, and settle() then runs that download after the screen is gone.
		leave(Robolectric.buildActivity(PricesActivity.class, prices.getIntent()).setup().get());
		settle();

		group(prices, 0).findViewById(R.id.star).performClick();
		SpecialPricesActivity specials = next(prices, SpecialPricesActivity.class);
		shadowOf(specials).clickMenuItem(R.id.update);
		// The special prices screen is likewise left before its update runs, and the first prices
		// screen still lists its three brands.
		leave(specials);
		settle();
		assertEquals(3, list(prices).getExpandableListAdapter().getGroupCount());
	}
}
