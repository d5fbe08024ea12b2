/*
 * Tests LocalConfig: the seek bar sets the PTZ step, and three rows each open a list dialog. Every
 * test builds a fresh screen, so what it shows on opening comes only from the stored preferences.
 * The defaults shown are step 5, single, deputy and 1:1. choose moves every setting away from
 * those defaults and shows checks all four labels. OK (title_right) stores the settings and
 * finishes with RESULT_OK, while Back finishes without storing anything.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The config screen keeps its choices in "dss_config", where the live and playback screens read them, on OK only. */
@RunWith(RobolectricTestRunner.class)
public class LocalConfigTest {

	@Test
	public void choicesAreKeptOnOk() {
		LocalConfig config = open();
		shows(config, "5", R.string.single, R.string.deputy, R.string.window_1_1);
		choose(config);
		config.findViewById(R.id.title_right).performClick();
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		SharedPreferences stored = config.getSharedPreferences("dss_config", Context.MODE_PRIVATE);
		// The stored codes are dialog positions plus one: tree item 2 is stored as 3, stream item
		// 0 as 1, and window item 2 as 3. The step is stored as the number shown.
		assertEquals(8, stored.getInt("ptz", 0));
		assertEquals(3, stored.getInt("treeType", 0));
		assertEquals(1, stored.getInt("streamType", 0));
		assertEquals(3, stored.getInt("window", 0));
		// A new screen shows the stored settings, not the defaults.
		shows(open(), "8", R.string.layers, R.string.main, R.string.window_16_9);
	}

	@Test
	public void backDropsTheChoices() {
		LocalConfig config = open();
		choose(config);
		config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(config.isFinishing());
		// With no "ptz" key, nothing was written, so the next screen falls back to the defaults.
		assertFalse(config.getSharedPreferences("dss_config", Context.MODE_PRIVATE).contains("ptz"));
		shows(open(), "5", R.string.single, R.string.deputy, R.string.window_1_1);
	}

	@Test
	public void stepFollowsTheBarByTensAndCancelKeepsAChoice() {
		LocalConfig config = open();
		SeekBar bar = config.findViewById(R.id.seek);
		// The bar opens at 40 while the label reads 5; the table below sets the bar explicitly.
		assertEquals(40, bar.getProgress());
		// Each pair is bar progress and expected step. Both 0 and 9 give 1, so the step never goes
		// below 1; 47 gives 5 and 90 gives 10.
		int[][] steps = { { 0, 1 }, { 9, 1 }, { 47, 5 }, { 90, 10 } };
		for (int[] step : steps) {
			bar.setProgress(step[0]);
			assertEquals(String.valueOf(step[1]), text(config, R.id.progress));
		}
		config.findViewById(R.id.tree).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The tree dialog opens with the current choice, single, checked at position 0.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		config.findViewById(R.id.title_right).performClick();
		// Cancel left the tree at single, which OK stores as 1, its position 0 plus one.
		assertEquals(1, config.getSharedPreferences("dss_config", Context.MODE_PRIVATE).getInt("treeType", 0));
	}

	private static LocalConfig open() {
		return Robolectric.buildActivity(LocalConfig.class).setup().get();
	}

	/** PTZ step 8, tree "level by level", main stream, 16:9 windows. */
	private static void choose(LocalConfig config) {
		((SeekBar) config.findViewById(R.id.seek)).setProgress(75);
		pick(config, R.id.tree, 2);
		pick(config, R.id.scream, 0);
		pick(config, R.id.window_size, 2);
		// A bar at 75 shows as step 8.
		shows(config, "8", R.string.layers, R.string.main, R.string.window_16_9);
	}

	private static void pick(LocalConfig config, int row, int item) {
		config.findViewById(row).performClick();
		// The latest alert dialog is the list that the row click just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void shows(LocalConfig config, String step, int tree, int stream, int window) {
		assertEquals(step, text(config, R.id.progress));
		assertEquals(config.getString(tree), text(config, R.id.treeType));
		assertEquals(config.getString(stream), text(config, R.id.screamType));
		assertEquals(config.getString(window), text(config, R.id.windowType));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
