package eu.renlatro.android.ramos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.renlatro.android.ramos.activities.StationsActivity;
import eu.renlatro.android.ramos.async.UpdateStationsAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StationsListTest extends AppTestCase {

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			names.add(c.getString(c.getColumnIndex("name")));
		}
		return names;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void listIsDownloadedSortedAndLosesRemovedStations() {
		StationsActivity activity = loginToStations();
		ListView list = listView(activity);
		assertEquals(Arrays.asList("Am Hafen", "Bergstraße", "Nordring"), names(list));
		assertEquals("Hafenstraße 3, 20457 Hamburg", ((TextView) row(list, 0).findViewById(R.id.address)).getText().toString());

		server.stations.remove(3);
		new UpdateStationsAsyncTask(activity).execute();
		settle();
		list = listView(Robolectric.buildActivity(StationsActivity.class).setup().get());
		assertEquals(Arrays.asList("Am Hafen", "Nordring"), names(list));
	}

	@Test
	public void filterShowsMatchingNamesOnly() {
		StationsActivity activity = loginToStations();
		ListView list = listView(activity);
		((TextView) activity.findViewById(R.id.filter)).setText("ring");
		assertEquals(Arrays.asList("Nordring"), names(list));
	}

	@Test
	public void longPressPicksAnIconAndDeleteClearsIt() {
		StationsActivity activity = loginToStations();
		ListView list = listView(activity);
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.icon).getVisibility());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, list.getItemIdAtPosition(2));
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView grid = dialog.findViewById(R.id.grid);
		assertEquals(3, grid.getAdapter().getCount());
		assertTrue(((ImageView) grid.getAdapter().getView(1, null, grid)).getDrawable() instanceof BitmapDrawable);
		grid.performItemClick(null, 1, 1);
		settle();
		assertTrue(!dialog.isShowing());
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.icon).getVisibility());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, list.getItemIdAtPosition(2));
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.icon).getVisibility());
	}
}
