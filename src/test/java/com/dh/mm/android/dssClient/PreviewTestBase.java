/*
 * Shared steps for the live preview tests, built on ServerTestBase. openPreview signs in, waits
 * for the three device states and opens Preview through the main menu entry. The tree helpers then
 * find rows by their title and tap or long-press them. Other helpers wait for dialogs and log
 * lines, count log lines, and send taps to grid cells and windows. leavePreview presses Back after
 * each test so the windows close.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dh.mm.android.utilty.DeviceStatus;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Steps of the live preview screen as a user takes them: open it, pick channels in its tree, tap windows. */
public abstract class PreviewTestBase extends ServerTestBase {
	protected LivePreviewActivity preview;

	/** Closes the windows with Back, so no stream outlives the test. */
	@After
	public void leavePreview() {
		// Back only while preview is open; it stays null in tests that never open it.
		if (preview != null && !preview.isFinishing())
			preview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Adds a favourite channel of admin on this server, as the favourites screen saves it. */
	protected void addFavourite(String deviceId, String channelId, int num, String name) {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("favorite.db",
				Context.MODE_PRIVATE, null);
		// IF NOT EXISTS lets this run whether or not the app has already made the table.
		db.execSQL("CREATE TABLE IF NOT EXISTS favorite(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,"
				+ "deviceId VARCHAR,channelId VARCHAR,channelNum VARCHAR,channelName VARCHAR)");
		db.execSQL("insert into favorite(ip,userId,deviceId,channelId,channelNum,channelName) values(?,?,?,?,?,?)",
				new Object[] { "127.0.0.1", 1, deviceId, channelId, String.valueOf(num), name });
		db.close();
	}

	/** Signs in as admin and opens Preview from the main menu. */
	protected LivePreviewActivity openPreview() {
		MainActivity main = signIn("admin", "admin");
		// The tree shows a device online once its state has come on the event connection.
		waitUntil(() -> {
			synchronized (DeviceStatus.getInstance().devicesStatus) {
				return DeviceStatus.getInstance().devicesStatus.size() == 3;
			}
		});
		ListView menu = main.getListView();
		// Finds the entry by its label, not its position, so menu order does not matter here.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View item = menu.getAdapter().getView(i, null, menu);
			if (main.getString(R.string.preview).equals(((TextView) item.findViewById(R.id.item_desc)).getText()))
				menu.performItemClick(item, i, i);
		}
		// Built from the intent the menu click started.
		preview = Robolectric.buildActivity(LivePreviewActivity.class, waitForStart(main)).setup().get();
		return preview;
	}

	/** Taps the channel list button and returns the list in the popup. */
	protected ListView openTree() {
		preview.findViewById(R.id.menu_switch).performClick();
		// The popup the click opened holds the channel tree.
		return treePopup().getContentView().findViewById(R.id.listTree);
	}

	protected PopupWindow treePopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The position of the tree row showing this title. */
	protected static int row(ListView tree, String title) {
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			View row = tree.getAdapter().getView(i, null, tree);
			// The first row whose title matches wins, so titles must be unique among the rows
			// shown.
			if (title.equals(((TextView) row.findViewById(R.id.changel_item_desc)).getText().toString()))
				return i;
		}
		// Names the missing title so a failed lookup says which row it was.
		throw new AssertionError("no row " + title);
	}

	protected static void tap(ListView tree, String title) {
		int i = row(tree, title);
		tree.performItemClick(tree.getAdapter().getView(i, null, tree), i, i);
	}

	protected static void longPress(ListView tree, String title) {
		int i = row(tree, title);
		// Calls the long-click listener directly; the tree must have one set.
		tree.getOnItemLongClickListener().onItemLongClick(tree, tree.getAdapter().getView(i, null, tree), i, i);
	}

	/** Opens a channel in the selected window: a tap on its row, then the list closes once it plays. */
	protected void open(String... path) {
		ListView tree = openTree();
		for (String title : path)
			tap(tree, title);
		// Waits for the popup to close.
		waitUntil(() -> !treePopup().isShowing());
	}

	/** Waits for the dialog with this message and returns it. */
	protected AlertDialog waitForMessage(int message) {
		// Like PlaybackTestBase.confirm, but the dialog is left open for the caller.
		String expected = preview.getString(message);
		AlertDialog[] shown = new AlertDialog[1];
		waitUntil(() -> {
			shown[0] = ShadowAlertDialog.getLatestAlertDialog();
			return shown[0] != null && shown[0].isShowing() && shadowOf(shown[0]).getMessage() != null
					&& expected.equals(shadowOf(shown[0]).getMessage().toString());
		});
		return shown[0];
	}

	/** Waits for a server log line starting with this text. */
	protected void waitForLog(String start) {
		waitUntil(() -> server.log().stream().anyMatch(line -> line.startsWith(start)));
	}

	/** The number of server log lines starting with start and holding each of the parts. */
	protected long countLog(String start, String... parts) {
		return server.log().stream()
				.filter(line -> line.startsWith(start) && Arrays.stream(parts).allMatch(line::contains)).count();
	}

	/** A tap on a cell of the menu grid under the windows. */
	protected void menu(int position) {
		// Position 3 is the cell that PtzTest uses to open the PTZ panel.
		tapCell(preview.findViewById(R.id.menu), position);
	}

	/** A tap on a grid's cell as laid out on the screen. */
	protected static void tapCell(GridView grid, int position) {
		// getChildAt counts laid-out children from the first visible cell, so it matches the
		// position only while the grid is scrolled to its top.
		View cell = grid.getChildAt(position);
		assertNotNull("cell " + position + " is not on the screen", cell);
		grid.performItemClick(cell, position, position);
	}

	/** A finger's down and up on the view at (x, y), t ms after start. */
	protected static void touch(View view, long start, long t, float x, float y) {
		// Down at start+t, up 50 ms later at the same point.
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Two taps on a preview window, as a double tap. */
	protected static void doubleTap(View window) {
		long start = SystemClock.uptimeMillis();
		touch(window, start, 0, 10, 10);
		// The two taps start 100 ms apart, inside Android's double-tap timeout.
		touch(window, start, 100, 10, 10);
	}
}
