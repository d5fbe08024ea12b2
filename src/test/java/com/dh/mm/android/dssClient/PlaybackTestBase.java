/*
 * Shared steps for the playback tests, built on ServerTestBase. openPlayback signs in and starts
 * PlayBackActivity directly. To play a record, pickChannel, pickDay, records and returnToPlayback
 * must run in that order, because each waits for what the step before it started. Dialog, wait and
 * touch helpers poll through waitUntil, and the snapshot helpers read files under
 * /sdcard/snapshot. leavePlayback closes the screen, deletes the files in made and resets the
 * download singletons that outlive each test.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dh.mm.android.utilty.DeviceStatus;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Steps of the playback screens as a user takes them: the screen by intent, a channel, a day, records. */
public abstract class PlaybackTestBase extends ServerTestBase {
	/**
	 * Set by openPlayback; the channel and day helpers use playback, so they need that call first.
	 */
	protected MainActivity main;
	protected PlayBackActivity playback;
	/** Files the test made under /sdcard/snapshot, removed after it. */
	protected final List<File> made = new ArrayList<File>();

	@After
	public void leavePlayback() {
		// Back only while the screen is still open, since a test may already have closed it.
		if (playback != null && !playback.isFinishing())
			back(playback);
		for (File f : made)
			f.delete();
		// The download queue's worker survives between tests: let it see the emptied queue and end.
		DownloadHelper.getInstance().setLoad(false);
		// The index goes back to 0 only after no downloader is left running.
		waitUntil(() -> PreviewInstance.getInstance().getCurrentDownLoader() == null);
		DownloadHelper.getInstance().setCurrentIndex(0);
	}

	/** Signs in as admin and opens the playback screen by intent, as MainActivity would (its menu hides it). */
	protected void openPlayback() {
		main = signIn("admin", "admin");
		waitUntil(() -> {
			// Reads the size while holding the collection's own monitor, because the device states
			// arrive while the test polls.
			synchronized (DeviceStatus.getInstance().devicesStatus) {
				return DeviceStatus.getInstance().devicesStatus.size() == 3;
			}
		});
		playback = Robolectric.buildActivity(PlayBackActivity.class, new Intent().setClass(main, PlayBackActivity.class))
				.setup().get();
	}

	/** Taps the path in the channel list of the chosen window and returns the day picker it opens. */
	protected DateActivity pickChannel(String... path) {
		playback.findViewById(R.id.playback_menulist).performClick();
		// The popup that the list button's click has just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView tree = popup.getContentView().findViewById(R.id.listTree);
		for (String title : path)
			PreviewTestBase.tap(tree, title);
		// waitForStart gives the intent the playback screen started, and the day picker is built
		// from that intent.
		return Robolectric.buildActivity(DateActivity.class, waitForStart(playback)).setup().get();
	}

	/** Picks the day (month from 1) and asks for its records. */
	protected static void pickDay(DateActivity date, int year, int month, int day) {
		((DatePicker) date.findViewById(R.id.date)).updateDate(year, month - 1, day);
		// The month is passed to updateDate from 0, so 12 becomes 11.
		date.findViewById(R.id.date_ok).performClick();
	}

	/** Waits for the day picker's record list. */
	protected static ListView records(DateActivity date) {
		// The record list's container becomes visible once the day's records have arrived.
		waitUntil(() -> date.findViewById(R.id.listview).getVisibility() == View.VISIBLE);
		return date.findViewById(R.id.recordlist);
	}

	/** Hands the day picker's result, once it has finished, back to the playback screen. */
	protected void returnToPlayback(DateActivity date) {
		waitUntil(date::isFinishing);
		// Passing the picker's own starting intent lets the playback screen match the result to
		// its request, as onActivityResult would receive it.
		shadowOf(playback).receiveResult(date.getIntent(), shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());
	}

	/** Waits for the dialog with this message, presses its button and returns it. */
	protected static AlertDialog confirm(Activity on, int message) {
		String expected = on.getString(message);
		// A one-element array, because the lambda cannot assign to a local variable.
		AlertDialog[] shown = new AlertDialog[1];
		waitUntil(() -> {
			shown[0] = ShadowAlertDialog.getLatestAlertDialog();
			// Dialogs without a message are skipped rather than dereferenced.
			return shown[0] != null && shown[0].isShowing() && shadowOf(shown[0]).getMessage() != null
					&& expected.equals(shadowOf(shown[0]).getMessage().toString());
		});
		// The positive button dismisses the dialog, so the next confirm waits for a new one.
		shown[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return shown[0];
	}

	/** Waits until no wait dialog shows. */
	protected static void waitForNoDialog() {
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Null when no dialog has been shown in this test.
			return d == null || !d.isShowing();
		});
	}

	protected static String text(Activity on, int id) {
		return ((TextView) on.findViewById(id)).getText().toString();
	}

	protected static void back(Activity on) {
		on.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A finger pressed on the view at x, moved and lifted there. */
	protected static void drag(View view, float x) {
		// All three events share the down time t and the same x, so the view sees a press and
		// release in place 100 ms apart, halfway down its height.
		long t = android.os.SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Like waitUntil, but lets the main looper's clock run too, for delayed posts. */
	protected static void waitTicking(BooleanSupplier condition) {
		waitUntil(() -> {
			// Each poll advances the paused main looper's clock by 20 ms, so runnables posted with
			// a delay come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	/** The jpg files in /sdcard/snapshot. */
	protected static List<File> snapshots() {
		List<File> shots = new ArrayList<File>();
		// listFiles returns null when the folder is missing, which gives an empty list.
		File[] files = new File("/sdcard/snapshot").listFiles();
		if (files != null)
			for (File f : files)
				if (f.getName().endsWith(".jpg"))
					shots.add(f);
		return shots;
	}

	/** The grid position of a video: the grid lists the .dav files of /sdcard/snapshot/video, newest name first. */
	protected static int gridPosition(GridView grid, File video) {
		List<String> names = new ArrayList<String>();
		for (File f : new File("/sdcard/snapshot/video").listFiles())
			if (f.getName().endsWith(".dav"))
				names.add(f.getPath());
		// Full paths sorted in reverse; with time-based names the newest comes first, just as the
		// grid lists them.
		names.sort(Collections.reverseOrder());
		assertEquals(names.size(), grid.getAdapter().getCount());
		// -1 when the video is not among the .dav files.
		return names.indexOf(video.getPath());
	}

	/** Lets ms of real time pass, with the main looper and its clock running. */
	protected static void settle(long ms) {
		// Measured on the wall clock, independent of the looper clock that waitTicking advances.
		long until = System.currentTimeMillis() + ms;
		waitTicking(() -> System.currentTimeMillis() > until);
	}

	/** The number of server log lines starting with start and holding each of the parts. */
	protected long countLog(String start, String... parts) {
		// With no parts, this counts every line with the prefix; for example ("request
		// PLAYSTREAM", "from=X", "to=Y") needs all three in one line.
		return server.log().stream()
				.filter(line -> line.startsWith(start) && java.util.Arrays.stream(parts).allMatch(line::contains)).count();
	}
}
