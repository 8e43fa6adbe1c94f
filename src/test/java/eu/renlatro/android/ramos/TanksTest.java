package eu.renlatro.android.ramos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import eu.renlatro.android.ramos.activities.LevelActivity;
import eu.renlatro.android.ramos.activities.TanksActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TanksTest extends AppTestCase {

	@Test
	public void tanksOfTheStationAreListedAndUpdated() {
		TanksActivity tanks = openFromNordring(R.id.levels, TanksActivity.class);
		assertEquals(2, listView(tanks).getAdapter().getCount());
		assertEquals("Super", ((TextView) listView(tanks).getAdapter().getView(0, null, listView(tanks))).getText());
		assertEquals(View.VISIBLE, tanks.findViewById(R.id.lastupdate).getVisibility());

		server.stations.get(1).tanks.remove("1-2");
		shadowOf(tanks).clickMenuItem(R.id.update);
		settle();
		assertEquals(1, listView(tanks).getAdapter().getCount());
	}

	@Test
	public void levelShowsTheTankAndIsUpdated() {
		TanksActivity tanks = openFromNordring(R.id.levels, TanksActivity.class);
		shadowOf(listView(tanks)).performItemClick(1);
		LevelActivity level = next(tanks, LevelActivity.class);
		assertEquals("Diesel", text(level, R.id.brand));
		assertEquals(level.getString(R.string.format_status, 7000f), text(level, R.id.status));
		assertEquals(level.getString(R.string.format_minlevel, 4000f), text(level, R.id.minlevel));
		assertEquals(level.getString(R.string.format_maxlevel, 38000f), text(level, R.id.maxlevel));

		View levelView = level.findViewById(R.id.level);
		levelView.layout(0, 0, 200, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
		levelView.draw(canvas);
		// the current bar's top edge: 400 px less the full part 31000 / 38000 of them
		assertTrue(shadowOf(canvas).getDescription().contains("Point(0.0," + (400 - 400 * (31000f / 38000f)) + ",MOVE_TO)"));

		server.stations.get(1).tanks.get("1-2").setAttribute("currentLevel", "20000");
		shadowOf(level).clickMenuItem(R.id.update);
		settle();
		assertEquals(level.getString(R.string.format_status, 18000f), text(level, R.id.status));
	}

	@Test
	public void leavingTanksOrLevelWhileTheyDownloadIsHarmless() {
		TanksActivity tanks = openFromNordring(R.id.levels, TanksActivity.class);
		leave(Robolectric.buildActivity(TanksActivity.class, tanks.getIntent()).setup().get());
		settle();

		shadowOf(listView(tanks)).performItemClick(1);
		LevelActivity level = next(tanks, LevelActivity.class);
		shadowOf(level).clickMenuItem(R.id.update);
		leave(level);
		settle();
		assertEquals(2, listView(tanks).getAdapter().getCount());
	}
}
