/*
 * Drives the playback screen against the test server. A test picks a window, a channel and a day,
 * taps records, and then checks the seek bar, the start-time label, next/previous, pause, and
 * drags that reopen the stream at a time or an offset. It also covers snapshots and refusals for a
 * channel without rights. Some tests wrap the server's registered handler to change its answers,
 * and most count the server's log lines to see which requests the client made.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.Handler;

/** Playing recordings in a window, and a snapshot of it; channels without the rights. */
public class PlaybackTest extends PlaybackTestBase {

	/**
	 * Reads the time in the JVM's default zone, so the expected from= seconds agree with the times
	 * the client sends in its requests.
	 */
	private static long epoch(String time) {
		return LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	private DVRSeekBar bar() {
		return playback.findViewById(R.id.PlayBackSeekBar);
	}

	/** A record line of ten minutes on 4 December for the camera. */
	private static String tenMinutes(String camera) {
		// The record is the same file path for any camera; the camera id decides which channel's
		// list shows it.
		return "record camera=" + camera + " start=2026-12-04T10:00:00 end=2026-12-04T10:10:00 length=6000"
				+ " file=/rec/1000001/1/20261204100000.dav disk=1 ss=1 handle=107";
	}

	/** Plays the day's first record of the channel at the path in the chosen window. */
	private void playFirstRecord(int year, int month, int day, String... path) {
		// The steps run in order: the channel opens the day picker, the day fills its list, and a
		// tap on a single row finishes the picker with its result.
		DateActivity date = pickChannel(path);
		pickDay(date, year, month, day);
		ListView list = records(date);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		returnToPlayback(date);
	}

	@Test
	public void playsRecordsWithSeekPauseAndNext() {
		openPlayback();
		// The second window is chosen; a day without recordings says so.
		playback.findViewById(R.id.playBack2).performClick();
		DateActivity date = pickChannel("Head office", "Gate DVR", "Gate entrance");
		// The second window is index 1, counting from 0.
		assertEquals("1000001$1", date.getIntent().getStringExtra("cameraid"));
		assertEquals(1, date.getIntent().getIntExtra("index", -1));
		pickDay(date, 2026, 12, 3);
		// 3 December has no records, so the picker shows no_record, which confirm dismisses.
		confirm(date, R.string.no_record);
		// Both records of 1 December, played in turn.
		pickDay(date, 2026, 12, 1);
		ListView list = records(date);
		assertEquals(2, list.getAdapter().getCount());
		((CheckBox) date.findViewById(R.id.check_selectall)).setChecked(true);
		date.findViewById(R.id.btn_play).performClick();
		returnToPlayback(date);
		waitUntil(() -> "08:00".equals(text(playback, R.id.playBackStartTime)));
		// The bar counts the record's seconds: the 08:00 record lasts three, so the maximum is 3.
		assertEquals(3, bar().getMax());
		waitUntil(() -> bar().getProgress() >= 1);

		// Next, and previous back to the first; there is no record before it.
		playback.findViewById(R.id.PlayBackSeekNext).performClick();
		// Opening the next record shows a wait dialog; the label is read only after it goes.
		waitForNoDialog();
		assertEquals("12:00", text(playback, R.id.playBackStartTime));
		playback.findViewById(R.id.PlayBackSeekNext).performClick();
		// Next on the last queued record only toasts.
		assertEquals(playback.getString(R.string.no_next), ShadowToast.getTextOfLatestToast());
		playback.findViewById(R.id.PlayBackSeekPre).performClick();
		waitForNoDialog();
		assertEquals("08:00", text(playback, R.id.playBackStartTime));
		playback.findViewById(R.id.PlayBackSeekPre).performClick();
		assertEquals(playback.getString(R.string.no_former), ShadowToast.getTextOfLatestToast());

		// A drag to the middle of the bar reopens the record at its second second.
		drag(bar(), bar().getWidth() / 2f);
		assertEquals(2, bar().getProgress());
		waitForNoDialog();
		long from = epoch("2026-12-01T08:00:02");
		assertEquals(1, countLog("request PLAYSTREAM", "from=" + from, "to=" + (from + 1)));
		// Frame 8 of 12 is two thirds into the file, matching second 2 of 3.
		waitUntil(() -> countLog("playback", "20261201080000.dav frames 8..12 of 12") == 1);

		// Paused, the bar stands still; resumed, the record plays to its end and the next one starts by itself.
		playback.findViewById(R.id.PlayBackPlay).performClick();
		// Pressing play here pauses; 200 ms lets the pause take hold, and the next 1200 ms would
		// move a running bar by at least one second.
		settle(200);
		long paused = bar().getProgress();
		settle(1200);
		assertEquals(paused, bar().getProgress());
		playback.findViewById(R.id.PlayBackPlay).performClick();
		waitUntil(() -> "12:00".equals(text(playback, R.id.playBackStartTime)));
		// After the last record the window closes.
		waitUntil(() -> "00:00".equals(text(playback, R.id.playBackStartTime)));
		assertEquals(0, bar().getMax());
	}

	@Test
	public void rowTapAfterAFailedOnePlaysOnlyItsRecord() {
		// The server drops the first playback URL request unanswered.
		Handler urlHandler = server.handler("PLAYBACKURL");
		// Starts false: getAndSet returns false once, so the first request gets no reply, and
		// every later one goes to the original handler.
		AtomicBoolean answer = new AtomicBoolean();
		server.register("PLAYBACKURL", (req, socket, out, srv) -> {
			if (answer.getAndSet(true))
				urlHandler.handle(req, socket, out, srv);
		});
		openPlayback();
		DateActivity date = pickChannel("Head office", "Gate DVR", "Gate entrance");
		pickDay(date, 2026, 12, 1);
		ListView list = records(date);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The unanswered request ends in the client's timeout dialog.
		confirm(date, R.string.login_WAIT_TIMEOUT);
		// The second row, at 12:00, plays on its own.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		returnToPlayback(date);
		waitUntil(() -> "12:00".equals(text(playback, R.id.playBackStartTime)));
		// The failed record is not in the window's list: the one playing is its last.
		playback.findViewById(R.id.PlayBackSeekNext).performClick();
		assertEquals(playback.getString(R.string.no_next), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anotherWindowEndingLeavesTheChosenWindowsBar() throws IOException {
		// The server gets an extra ten-minute record on channel 1 of the same device.
		serverWith("3.0", tenMinutes("1000001$1"));
		openPlayback();
		// Ten minutes in the second window, three seconds in the first; then the second is chosen again.
		playback.findViewById(R.id.playBack2).performClick();
		// The second window gets the ten-minute record at 10:00.
		playFirstRecord(2026, 12, 4, "Head office", "Gate DVR", "Gate entrance");
		waitUntil(() -> "10:00".equals(text(playback, R.id.playBackStartTime)));
		View first = playback.findViewById(R.id.playBack1);
		first.performClick();
		// The tree is still expanded from the first pick, so the channel's title alone is tapped;
		// row() would throw if it were not shown.
		playFirstRecord(2026, 12, 1, "Gate entrance");
		waitUntil(() -> "08:00".equals(text(playback, R.id.playBackStartTime)));
		playback.findViewById(R.id.playBack2).performClick();
		// The first window's record ends and the window closes; the bar still shows the second's.
		waitUntil(() -> first.getBackground() != null);
		assertEquals("10:00", text(playback, R.id.playBackStartTime));
		// 600 is the ten-minute record's length in seconds, so the bar kept the second window's
		// record.
		assertEquals(600, bar().getMax());
	}

	@Test
	public void seekInAnHourOfTwoGigabytesMovesToItsOffset() throws IOException {
		// On a 2.2 server a drag moves the open stream to an offset in the file, in KB like the length.
		serverWith("2.2", "record camera=1000001$0 start=2026-12-04T10:00:00 end=2026-12-04T11:00:00 length=2000000"
				+ " file=/rec/1000001/1/20261204100000.dav disk=1 ss=1 handle=107");
		openPlayback();
		playFirstRecord(2026, 12, 4, "Head office", "Gate DVR", "Gate entrance");
		waitUntil(() -> "10:00".equals(text(playback, R.id.playBackStartTime)));
		drag(bar(), bar().getWidth() / 2f);
		// The expected offset is the dragged second's share of the hour applied to the length in
		// KB; times 1024 gives the offset value the request carries.
		long kb = bar().getProgress() * 2000000 / 3600;
		waitUntil(() -> countLog("request PLAYSTREAM", " offset=" + kb * 1024) == 1);
	}

	@Test
	public void failedSeekGivesUpTheWindowsSession() throws IOException {
		// A 2.2 server counts the channels of camera ids from 0.
		serverWith("2.2", tenMinutes("1000001$0"));
		// The stand-in refuses to move a stream to an offset.
		Handler streamHandler = server.handler("PLAYSTREAM");
		server.register("PLAYSTREAM", (req, socket, out, srv) -> {
			// Requests without an offset open the stream as usual; a seek carries an offset and
			// gets code 431 instead.
			if (req.get("offset") == null)
				streamHandler.handle(req, socket, out, srv);
			else
				Handler.reply(out, 431);
		});
		openPlayback();
		playFirstRecord(2026, 12, 4, "Head office", "Gate DVR", "Gate entrance");
		waitUntil(() -> "10:00".equals(text(playback, R.id.playBackStartTime)));
		drag(bar(), bar().getWidth() / 2f);
		confirm(playback, R.string.openChannelFailed);
		// The session given up is the window's, the first that PLAYBACKURL handed out.
		assertEquals(1, countLog("request STOPPLAYBACK", " id=1"));
	}

	@Test
	public void snapshotOfAPlaybackWindow() {
		openPlayback();
		DateActivity date = pickChannel("Head office", "Gate DVR", "Gate entrance");
		pickDay(date, 2026, 12, 1);
		ListView list = records(date);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		returnToPlayback(date);
		waitUntil(() -> bar().getProgress() >= 1);
		// Files already present are taken away from the later list, so only the new snapshot is
		// counted; made hands it to leavePlayback for deletion.
		List<File> before = snapshots();
		playback.findViewById(R.id.playback_menucamera).performClick();
		assertEquals(playback.getString(R.string.snapshot_success), ShadowToast.getTextOfLatestToast());
		List<File> shots = snapshots();
		shots.removeAll(before);
		made.addAll(shots);
		assertEquals(1, shots.size());
		// The snapshot holds data, not just an empty file.
		assertTrue(shots.get(0).length() > 0);
	}

	@Test
	public void channelWithoutRightsRefusesPlayAndDownload() {
		openPlayback();
		// "Lobby" is the channel that admin lacks playback and download rights for.
		DateActivity date = pickChannel("Head office", "Gate DVR", "Lobby");
		pickDay(date, 2026, 12, 1);
		ListView list = records(date);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		confirm(date, R.string.channel_has_no_playbackpermission);
		((CheckBox) date.findViewById(R.id.check_selectall)).setChecked(true);
		date.findViewById(R.id.btn_play).performClick();
		confirm(date, R.string.channel_has_no_playbackpermission);
		date.findViewById(R.id.btn_download).performClick();
		confirm(date, R.string.channel_has_no_downloadpermission);
		assertEquals(0, PreviewInstance.getInstance().getmDownloadInfos().size());
		// Besides the empty download queue, no PLAYBACKURL request went out, so the refusals
		// happen in the client.
		assertEquals(0, countLog("request PLAYBACKURL"));
	}
}
