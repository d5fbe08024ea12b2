/*
 * Drives LivePreviewActivity against the server that PreviewTestBase starts. Channels are opened
 * through tree paths with open, and effects are checked in the server's request log (countLog,
 * waitForLog), in view states and in the files written under /sdcard/snapshot. The number after
 * "live" in a log line counts sessions in the order they start, not windows. Recording and
 * snapshot tests find their files by diffing folder listings taken before and after, and delete
 * them in finally blocks.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dh.mm.android.client.StreamFormat;
import com.dh.mm.android.utilty.ShareVideos;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Live windows, snapshot, record, a device going offline, a shared video. */
public class LivePreviewTest extends PreviewTestBase {

	@Test
	public void opensTreeAndFavouriteChannelsInTwoWindows() {
		addFavourite("1000002", "1000002$1$0$1", 1, "Loading dock");
		addFavourite("1000003", "1000003$1$0$1", 1, "Yard north");
		openPreview();
		String favourites = preview.getString(R.string.favorite);
		// Window 1: a channel of the tree; its device offers a sub stream, which the default setting asks for.
		open("Head office", "Gate DVR", "Gate entrance");
		// Exactly one request, for sub stream 2, shows that the default setting was used and
		// nothing was asked twice.
		assertEquals(1, countLog("request VIDEOURL", "device=1000001 channel=1 stream=2"));
		// Window 2: a channel of the favourites branch.
		preview.findViewById(R.id.preview2).performClick();
		open(favourites, "Loading dock");
		// An offline device's favourite is refused with the server's answer.
		ListView tree = openTree();
		tap(tree, "Yard north");
		// The favourite's device is offline, so the server's answer comes back as a dialog, which
		// is dismissed with OK.
		waitForMessage(R.string.url_NO_DEVICE).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A long press offers main or sub stream; main replaces the favourite in window 2.
		longPress(tree, "Lobby");
		// Item 0 of the stream choice is the main stream; the log shows it as stream=1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil(() -> !treePopup().isShowing());
		assertEquals(1, countLog("request VIDEOURL", "device=1000001 channel=3 stream=1"));
		// Lobby is the third session started, so it logs as live 3 although it plays in window 2.
		// The favourite it replaced, session 2, has to end.
		waitForLog("live 2 device=1000002 channel=1 ended");
		// Full screen on a double tap hides the other windows, and a second one brings them back.
		doubleTap(preview.findViewById(R.id.preview2));
		assertEquals(View.GONE, preview.findViewById(R.id.preview1_back).getVisibility());
		doubleTap(preview.findViewById(R.id.preview2));
		assertEquals(View.VISIBLE, preview.findViewById(R.id.preview1_back).getVisibility());
		// Sound on and off.
		ImageView sound = preview.findViewById(R.id.sound);
		sound.performClick();
		assertEquals(R.drawable.sound_select_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
		sound.performClick();
		assertEquals(R.drawable.sound_select, shadowOf(sound.getDrawable()).getCreatedFromResId());
		// Close the selected window, then all.
		menu(0);
		waitForLog("live 3 device=1000001 channel=3 ended");
		assertEquals(0, countLog("live 1 "));
		// Closing all ends what is left, which is session 1.
		menu(1);
		waitForLog("live 1 device=1000001 channel=1 ended");
	}

	@Test
	public void snapshotOfLiveWindowSavesJpeg() throws Exception {
		openPreview();
		open("Head office", "Gate DVR", "Gate entrance");
		// Half a second of looper time lets the window start playing before the snapshot is taken.
		pause(500);
		File folder = new File("/sdcard/snapshot");
		List<File> before = files(folder);
		// Menu item 2 takes the snapshot.
		menu(2);
		assertEquals(preview.getString(R.string.snapshot_success), ShadowToast.getTextOfLatestToast());
		List<File> shots = files(folder);
		shots.removeAll(before);
		try {
			assertEquals(1, shots.size());
			Bitmap picture = BitmapFactory.decodeFile(shots.get(0).getPath());
			// The saved JPEG keeps the stream's 704×576 picture size, not the window's size.
			assertEquals(704, picture.getWidth());
			assertEquals(576, picture.getHeight());
		} finally {
			for (File shot : shots)
				shot.delete();
		}
	}

	@Test
	public void recordWritesDavAndThumbnailThatLocalVideosList() throws Exception {
		// A card with room left (the host has no card statistics of its own).
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		openPreview();
		open("Head office", "Gate DVR", "Gate entrance");
		pause(500);
		File folder = new File("/sdcard/snapshot/video");
		List<File> before = files(folder);
		// Menu item 4 toggles recording; camera1 is the indicator shown while it runs.
		menu(4);
		assertEquals(View.VISIBLE, preview.findViewById(R.id.camera1).getVisibility());
		pause(1500);
		menu(4);
		// Idling the main looper lets the stop reach the indicator before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, preview.findViewById(R.id.camera1).getVisibility());
		List<File> made = files(folder);
		made.removeAll(before);
		try {
			// A recording leaves a .dav and a .jpg thumbnail of the same name. The replace below
			// yields the .dav path whichever of the two is listed first.
			assertEquals(2, made.size());
			File dav = new File(made.get(0).getPath().replace(".jpg", ".dav"));
			InputStream in = new FileInputStream(dav);
			try {
				StreamFormat.Header header = StreamFormat.readHeader(in);
				assertEquals(704, header.width);
				// The first frame after the header has to be a key frame.
				assertTrue(StreamFormat.readFrame(in).key);
			} finally {
				in.close();
			}
			GridVideoActivity videos = Robolectric.buildActivity(GridVideoActivity.class).setup().get();
			GridView grid = videos.findViewById(R.id.photo_grid);
			// It lists every recording in the folder, this one included.
			assertEquals(files(folder).stream().filter(file -> file.getName().endsWith(".dav")).count(),
					grid.getAdapter().getCount());
		} finally {
			for (File file : made)
				file.delete();
		}
	}

	@Test
	public void recordThatCannotBeWrittenStopsAsCardFull() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		openPreview();
		open("Head office", "Gate DVR", "Gate entrance");
		pause(500);
		// Folders in the way of the recordings' names for the next seconds.
		List<File> blocks = new ArrayList<File>();
		// Each stamp is a second of wall time with 0 appended, the name the test expects the
		// recording to take. As a folder, that name cannot be opened as a file for the next five
		// seconds.
		long now = System.currentTimeMillis();
		for (int s = 0; s < 5; s++) {
			String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(now + s * 1000);
			File block = new File("/sdcard/snapshot/video/" + stamp + "0.dav");
			block.mkdirs();
			blocks.add(block);
		}
		try {
			menu(4);
			assertEquals(View.VISIBLE, preview.findViewById(R.id.camera1).getVisibility());
			// A failed write is expected to be reported as sdcard_full and to end the recording,
			// which hides the indicator.
			waitUntil(() -> preview.getString(R.string.sdcard_full).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.GONE, preview.findViewById(R.id.camera1).getVisibility());
		} finally {
			for (File block : blocks) {
				block.delete();
				// Removes any thumbnail written beside a blocked name.
				new File(block.getPath().replace(".dav", ".jpg")).delete();
			}
		}
	}

	@Test
	public void deviceGoingOfflineClosesItsWindows() {
		openPreview();
		open("Head office", "Gate DVR", "Gate entrance");
		preview.findViewById(R.id.preview2).performClick();
		open("Warehouse", "Dock camera", "Loading dock");
		// The server reports the first window's device with status 2, which the app is expected to
		// show as device_down.
		server.command("status 1000001 2");
		waitUntil(() -> preview.getString(R.string.device_down).equals(ShadowToast.getTextOfLatestToast()));
		// Window 1 shows the empty frame again; window 2, of another device, plays on.
		assertEquals(R.drawable.dh_select_channel_n,
				shadowOf(preview.findViewById(R.id.preview1).getBackground()).getCreatedFromResId());
		// A playing window has no background, while a closed one goes back to the
		// dh_select_channel_n frame.
		assertNull(preview.findViewById(R.id.preview2).getBackground());
		waitForLog("live 1 device=1000001 channel=1 ended");
		// Window 2's session, of another device, has not ended.
		assertEquals(0, countLog("live 2 "));
	}

	@Test
	public void sharedVideoPlaysFullScreen() {
		signIn("admin", "admin");
		server.command("share 1000001$1$0$2 2 2 guard Look at the gate");
		// Once the share has reached the ShareVideos singleton, the list activity has something to
		// show.
		waitUntil(() -> ShareVideos.getIntance().getShareVideos().size() == 1);
		ShareVideoListActivity list = Robolectric.buildActivity(ShareVideoListActivity.class).setup().get();
		ListView videos = list.findViewById(R.id.videoList);
		videos.performItemClick(videos.getAdapter().getView(0, null, videos), 0, 0);
		// Built from the intent the list started, the way the tap on the share would open it.
		preview = Robolectric.buildActivity(LivePreviewActivity.class, shadowOf(list).getNextStartedActivity()).setup()
				.get();
		waitForLog("request STREAM");
		assertEquals(1, countLog("request VIDEOURL", "device=1000001 channel=2 stream=2"));
		// A shared video fills the screen: the other three windows are gone, and sound starts on.
		for (int window : new int[] { R.id.preview2_back, R.id.preview3_back, R.id.preview4_back })
			assertEquals(View.GONE, preview.findViewById(window).getVisibility());
		ImageView sound = preview.findViewById(R.id.sound);
		assertEquals(R.drawable.sound_select_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
	}

	/** The files in the folder, none when it does not exist. */
	private static List<File> files(File folder) {
		// Filtering with isFile leaves subfolders out, such as the video folder inside snapshot.
		// listFiles is null when the folder is missing.
		File[] files = folder.listFiles(File::isFile);
		// Copied into an ArrayList because the fixed-size list from Arrays.asList cannot take the
		// removeAll the callers do.
		return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}

	/** Runs the main looper for ms milliseconds while the streams go on. */
	private static void pause(long ms) {
		// The deadline is wall-clock time, taken once before waiting.
		long end = System.currentTimeMillis() + ms;
		waitUntil(() -> System.currentTimeMillis() >= end);
	}
}
