package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dh.mm.android.client.DownLoader;
import com.dh.mm.android.client.PlayerState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

import stubserver.Handler;

/** Downloading recordings through the queue and its list, and logging out while one runs. */
public class DownloadTest extends PlaybackTestBase {
	/** Each playback stream the server sends takes one permit: a slow network the test controls. */
	private final Semaphore streams = new Semaphore(0);

	@After
	public void openTheStreams() {
		streams.release(100);
	}

	/** Holds the server's streams, then queues the three records of Gate entrance on 2 Dec 2026. */
	private List<DownloadInfo> queueThreeDownloads() {
		Handler streamHandler = server.handler("PLAYSTREAM");
		server.register("PLAYSTREAM", (req, socket, out, srv) -> {
			streams.acquireUninterruptibly();
			streamHandler.handle(req, socket, out, srv);
		});
		openPlayback();
		DateActivity date = pickChannel("Head office", "Gate DVR", "Gate entrance");
		pickDay(date, 2026, 12, 2);
		assertEquals(3, records(date).getAdapter().getCount());
		((CheckBox) date.findViewById(R.id.check_selectall)).setChecked(true);
		date.findViewById(R.id.btn_download).performClick();
		assertEquals(date.getString(R.string.start_download), ShadowToast.getTextOfLatestToast());
		List<DownloadInfo> queue = PreviewInstance.getInstance().getmDownloadInfos();
		assertEquals(3, queue.size());
		for (DownloadInfo d : queue)
			made.add(new File(d.getDownLoader().getFileName()));
		back(date);
		return queue;
	}

	private static TextView state(ViewGroup rows, int row) {
		return (TextView) ((ViewGroup) ((ViewGroup) rows.getChildAt(row)).getChildAt(0)).getChildAt(2);
	}

	/** Taps a row of the list and the entry of its menu at position (0 cancel, 1 pause or resume). */
	private static void menu(ViewGroup rows, int row, int position) {
		rows.getChildAt(row).performClick();
		ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.fun_list);
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
	}

	private static void waitForState(DownloadList list, ViewGroup rows, int row, int text) {
		waitUntil(() -> rows.getChildCount() > row && list.getString(text).equals(state(rows, row).getText().toString()));
	}

	@Test
	public void downloadsOneAtATimeWithPauseCancelAndClear() {
		List<DownloadInfo> queue = queueThreeDownloads();
		DownloadInfo first = queue.get(0);
		DownloadInfo third = queue.get(2);
		playback.findViewById(R.id.playback_menudown).performClick();
		DownloadList list = Robolectric.buildActivity(DownloadList.class, waitForStart(playback)).setup().get();
		ViewGroup rows = list.findViewById(R.id.download_list);
		assertEquals(3, rows.getChildCount());
		waitForState(list, rows, 0, R.string.downloading);
		waitForState(list, rows, 1, R.string.download_wait);
		// Paused, the first takes nothing even when the server sends; the second, still waiting, is cancelled.
		menu(rows, 0, 1);
		waitForState(list, rows, 0, R.string.download_pause);
		menu(rows, 1, 0);
		assertEquals(2, rows.getChildCount());
		assertEquals(2, queue.size());
		streams.release();
		settle(300);
		assertEquals(0, first.getDownLoader().getLoadedLen());
		// Resumed, it ends with the record's whole length; then the third one starts.
		menu(rows, 0, 1);
		waitForState(list, rows, 0, R.string.download_finish);
		ProgressBar progress = (ProgressBar) ((ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(1);
		waitUntil(() -> progress.getProgress() == 60 * 1024);
		assertEquals(60 * 1024, progress.getMax());
		assertEquals(60 * 1024, new File(first.getDownLoader().getFileName()).length());
		// Playing, and the queue's worker has made it the current download, which Clear all stops.
		waitUntil(() -> third.getDownLoader().getState() == PlayerState.Playing
				&& PreviewInstance.getInstance().getCurrentDownLoader() == third.getDownLoader());
		// Clear finished drops the first; clear all stops the third and removes its file.
		list.findViewById(R.id.clear_finished).performClick();
		assertEquals(1, rows.getChildCount());
		waitForState(list, rows, 0, R.string.downloading);
		list.findViewById(R.id.clear_all).performClick();
		assertEquals(0, rows.getChildCount());
		assertEquals(PlayerState.Stop, third.getDownLoader().getState());
		assertFalse(new File(third.getDownLoader().getFileName()).exists());

		// The finished file is among the local videos and plays with the record's times.
		GridVideoActivity grid = Robolectric.buildActivity(GridVideoActivity.class).setup().get();
		GridView videos = grid.findViewById(R.id.photo_grid);
		int at = gridPosition(videos, new File(first.getDownLoader().getFileName()));
		videos.performItemClick(videos.getAdapter().getView(at, null, videos), at, at);
		FilePlayBackActivity player = Robolectric.buildActivity(FilePlayBackActivity.class, waitForStart(grid)).setup().get();
		assertEquals(first.getDownLoader().getFileName(), player.getIntent().getStringExtra("filePath"));
		waitTicking(() -> "07:30:03".equals(text(player, R.id.file_playBack_endTime)));
		assertEquals("07:30:00", text(player, R.id.file_playBack_startTime));
		back(player);
	}

	@Test
	public void cancellingAFinishedDownloadKeepsItsFile() {
		DownLoader first = queueThreeDownloads().get(0).getDownLoader();
		playback.findViewById(R.id.playback_menudown).performClick();
		DownloadList list = Robolectric.buildActivity(DownloadList.class, waitForStart(playback)).setup().get();
		ViewGroup rows = list.findViewById(R.id.download_list);
		streams.release();
		waitForState(list, rows, 0, R.string.download_finish);
		menu(rows, 0, 0);
		assertEquals(2, rows.getChildCount());
		assertTrue(new File(first.getFileName()).exists());
	}

	@Test
	public void clearAllStopsTheLastDownloadSomeSecondsAfterItStarted() {
		DownLoader third = queueThreeDownloads().get(2).getDownLoader();
		streams.release(2);
		waitUntil(() -> third.getState() == PlayerState.Playing
				&& PreviewInstance.getInstance().getCurrentDownLoader() == third);
		// The queue's worker looks every two seconds; the last download still runs meanwhile.
		settle(5000);
		playback.findViewById(R.id.playback_menudown).performClick();
		DownloadList list = Robolectric.buildActivity(DownloadList.class, waitForStart(playback)).setup().get();
		ViewGroup rows = list.findViewById(R.id.download_list);
		waitForState(list, rows, 2, R.string.downloading);
		list.findViewById(R.id.clear_all).performClick();
		assertEquals(0, rows.getChildCount());
		assertEquals(PlayerState.Stop, third.getState());
	}

	@Test
	public void downloadsAgainAfterSigningOutAndIn() {
		streams.release(100);
		List<DownloadInfo> queue = queueThreeDownloads();
		waitUntil(() -> queue.get(2).getDownLoader().getState() == PlayerState.Stop);
		waitUntil(() -> PreviewInstance.getInstance().getCurrentDownLoader() == null);
		back(playback);
		back(main);
		waitUntil(main::isFinishing);
		menuController.destroy();
		// Signed in again in the same process, the new queue starts from its first item.
		DownLoader again = queueThreeDownloads().get(0).getDownLoader();
		waitUntil(() -> again.getState() == PlayerState.Stop);
		assertEquals(60 * 1024, new File(again.getFileName()).length());
	}

	@Test
	public void logOutWhileDownloadingAsksFirstAndStopsThem() {
		List<DownloadInfo> queue = queueThreeDownloads();
		DownLoader[] loaders = { queue.get(0).getDownLoader(), queue.get(1).getDownLoader(), queue.get(2).getDownLoader() };
		back(playback);
		// The first comes through; the second then waits on the server, the third in the queue.
		streams.release();
		waitUntil(() -> loaders[1].getState() == PlayerState.Playing);
		back(main);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.has_downloading_file), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> !ask.isShowing());
		assertFalse(main.isFinishing());
		back(main);
		confirm(main, R.string.has_downloading_file);
		waitUntil(main::isFinishing);
		for (DownLoader d : loaders)
			assertEquals(PlayerState.Stop, d.getState());
		assertTrue(new File(loaders[0].getFileName()).exists());
		assertFalse(new File(loaders[1].getFileName()).exists());
		assertEquals(1, countLog("request LOGOUT"));
	}
}
