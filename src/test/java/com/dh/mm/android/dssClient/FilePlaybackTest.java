/*
 * Tests that a recording picked in the local videos grid plays in FilePlayBackActivity, and that a
 * recording with no frames is refused. Each recording is written with StreamFormat into the folder
 * the grid lists, then tapped in a GridVideoActivity built once and reused. The player is built
 * from the intent the grid starts. Every check polls the player's current-time label or seek bar
 * with the PlaybackTestBase helpers. Nothing is asserted until that label has moved.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.GridView;

import com.dh.mm.android.client.StreamFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

/** Local videos played from the grid, and a snapshot of one (LocalFilesTest has the grid itself). */
public class FilePlaybackTest extends PlaybackTestBase {

	/**
	 * A recording as a live window writes it: the header with the second it began and its last frame's second,
	 * then frames four a second from a key frame on.
	 */
	private File recording(String name, int seconds) throws IOException {
		// The first fourteen characters of the name are read as yyyyMMddHHmmss in the system zone.
		// For example, a name ending 080000 starts at 08:00:00. A shorter name makes substring
		// throw.
		long start = LocalDateTime.parse(name.substring(0, 4) + "-" + name.substring(4, 6) + "-" + name.substring(6, 8)
				+ "T" + name.substring(8, 10) + ":" + name.substring(10, 12) + ":" + name.substring(12, 14))
				.atZone(ZoneId.systemDefault()).toEpochSecond();
		// This is the folder GridVideoActivity lists, which is what lets gridPosition find the
		// file.
		File file = new File("/sdcard/snapshot/video/" + name + ".dav");
		file.getParentFile().mkdirs();
		// Goes into the inherited made list, together with the snapshots the test takes further
		// down.
		made.add(file);
		try (OutputStream out = new FileOutputStream(file)) {
			// The end second is the last frame's second: 3 seconds gives start+2. Math.max makes 0
			// seconds give start itself rather than a second before it.
			StreamFormat.writeHeader(out, 704, 576, start, start + Math.max(0, seconds - 1));
			// Frames are 250 ms apart and every fourth one is a key frame, so each second opens on
			// a key frame. Three seconds writes 12 frames, the last at start*1000+2750. Zero
			// seconds writes none.
			for (int n = 0; n < seconds * 4; n++)
				StreamFormat.writeFrame(out, start * 1000 + n * 250, n % 4 == 0, new byte[64]);
		}
		return file;
	}

	private static String now(FilePlayBackActivity player) {
		return text(player, R.id.file_playBack_currentTime);
	}

	@Test
	public void playsALocalVideoWithPauseSeekSnapshotAndRewind() throws IOException {
		// The header of this three-second recording ends at 08:00:02. The assertions below expect
		// the screen to show 08:00:03, a whole second later.
		File video = recording("20261201080000", 3);
		// With no frames, this is the file that must bring up record_data_not_enough.
		File empty = recording("20261201090000", 0);
		GridVideoActivity grid = Robolectric.buildActivity(GridVideoActivity.class).setup().get();
		GridView videos = grid.findViewById(R.id.photo_grid);
		int at = gridPosition(videos, video);
		videos.performItemClick(videos.getAdapter().getView(at, null, videos), at, at);
		// waitForStart hands over the intent the grid's tap started, so the player opens on the
		// tapped file.
		FilePlayBackActivity player = Robolectric.buildActivity(FilePlayBackActivity.class, waitForStart(grid)).setup().get();
		// Waiting for one second in proves frames are being played, not just the header read.
		waitTicking(() -> "08:00:01".equals(now(player)));
		assertEquals("08:00:00", text(player, R.id.file_playBack_startTime));
		assertEquals("08:00:03", text(player, R.id.file_playBack_endTime));
		player.findViewById(R.id.file_hor_menusound).performClick();

		// A snapshot of the picture.
		List<File> before = snapshots();
		player.findViewById(R.id.file_hor_menucamera).performClick();
		assertEquals(player.getString(R.string.snapshot_success), ShadowToast.getTextOfLatestToast());
		// Subtracting the earlier listing leaves only the new snapshot, even if the folder already
		// held others.
		List<File> shots = snapshots();
		shots.removeAll(before);
		made.addAll(shots);
		assertEquals(1, shots.size());

		// Paused, the time stands; resumed and dragged back to the start, it goes on from there.
		player.findViewById(R.id.file_playback_play).performClick();
		// The short settle lets the pause land before the time is sampled. The 1200 ms wait is
		// longer than a tick of the one-second label, so a running clock would show.
		settle(200);
		String paused = now(player);
		settle(1200);
		assertEquals(paused, now(player));
		player.findViewById(R.id.file_playback_play).performClick();
		DVRSeekBar bar = player.findViewById(R.id.file_playBack_seekbar);
		// Progress 0 is the recording's start, so the label must come back to 08:00:00.
		drag(bar, 0);
		assertEquals(0, bar.getProgress());
		waitTicking(() -> "08:00:00".equals(now(player)));

		// At the end it rewinds to the start and waits; play goes on from there.
		waitTicking(() -> "08:00:03".equals(now(player)));
		// Once the end time is reached, the bar going back to 0 is the rewind. Staying at 0
		// through another 1200 ms shows that the player waits rather than replaying.
		waitTicking(() -> bar.getProgress() == 0);
		settle(1200);
		assertEquals(0, bar.getProgress());
		player.findViewById(R.id.file_playback_play).performClick();
		waitTicking(() -> "08:00:01".equals(now(player)));
		back(player);
		assertTrue(player.isFinishing());

		// A file without frames says so and closes.
		at = gridPosition(videos, empty);
		// The same grid activity is reused. gridPosition is called again so the empty file is
		// found at its own cell.
		videos.performItemClick(videos.getAdapter().getView(at, null, videos), at, at);
		FilePlayBackActivity none = Robolectric.buildActivity(FilePlayBackActivity.class, waitForStart(grid)).setup().get();
		String message = none.getString(R.string.record_data_not_enough);
		// The dialog is polled because the message arrives after the player has opened the file,
		// not during setup.
		waitTicking(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		// The player's start message comes just after the message's; a user reads before pressing.
		settle(100);
		confirm(none, R.string.record_data_not_enough);
		waitUntil(none::isFinishing);
	}
}
