/*
 * Tests the photo and video grids as tabs of LocalFileTabActivity. Each test writes real JPEG and
 * .dav files into the /sdcard/snapshot folders and records them in made. Other files may already
 * sit in those folders, so counts and positions come from listing the folder: photos in listing
 * order, videos in reverse path order. Cells are always found by path, never by fixed index.
 * openTab builds a grid from its tab's intent, checkMode long-presses and then taps cells, and
 * confirmDelete answers the question and waits out the deleting thread. Viewers and share choosers
 * are checked through the intents Robolectric records as started.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.dh.mm.android.client.StreamFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local photos and videos under /sdcard/snapshot as the main menu's Local files
 * (LocalFileTabActivity) shows them. Other files already in the folders may be listed too.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
	private static final File PHOTOS = new File("/sdcard/snapshot");
	/**
	 * The video folder sits inside the photo folder; listed and files skip it because they keep
	 * only files.
	 */
	private static final File VIDEOS = new File("/sdcard/snapshot/video");

	/**
	 * Deleted after every test. A file the app has already removed just makes File.delete return
	 * false.
	 */
	private final List<File> made = new ArrayList<File>();

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// mkdirs on the video folder creates the photo folder as well.
		VIDEOS.mkdirs();
	}

	@After
	public void removeFiles() {
		for (File f : made)
			f.delete();
	}

	@Test
	public void photoGridOpensViewerThatSharesAndDeletesOne() throws Exception {
		jpeg(PHOTOS, "test_a.jpg", Color.RED);
		File b = jpeg(PHOTOS, "test_b.jpg", Color.BLUE);
		GridPhotoActivity grid = (GridPhotoActivity) openTab(0, R.string.local_image, GridPhotoActivity.class);
		GridView cells = grid.findViewById(R.id.photo_grid);
		List<String> shown = listed(PHOTOS, ".jpg");
		assertEquals(shown.size(), cells.getAdapter().getCount());
		// The grid is taken to follow the folder's listing order, so a photo's index in shown is
		// its cell position.
		int i = shown.indexOf(b.getPath());
		View cell = cells.getAdapter().getView(i, null, cells);
		assertNotNull(((ImageView) cell.findViewById(R.id.photo_image)).getDrawable());

		// A tap opens the viewer on that photo.
		cells.performItemClick(cell, i, i);
		// The viewer is started for a result, which is what lets the grid learn about deletions
		// further down.
		Intent open = shadowOf(grid).getNextStartedActivityForResult().intent;
		PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
		// Idling lets the viewer select the photo it was opened on.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(i, ((Gallery) viewer.findViewById(R.id.gallery)).getSelectedItemPosition());
		// Robolectric's ViewAnimator keeps its own current child apart from the switcher's, so the
		// large picture is looked for in the view the switcher filled.
		ImageSwitcher big = viewer.findViewById(R.id.switcher);
		assertShows(Color.BLUE, (ImageView) big.getChildAt(1));

		// Edit, item 0 shares the photo.
		viewer.findViewById(R.id.title_right).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(List.of(Uri.parse("file://" + b.getPath())), streams(shadowOf(viewer).getNextStartedActivity()));

		// Edit, item 1 deletes it; Back hands the remaining paths to the grid.
		viewer.findViewById(R.id.title_right).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(b.exists());
		viewer.findViewById(R.id.title_left).performClick();
		assertTrue(viewer.isFinishing());
		// Robolectric does not pass results between activities by itself, so the viewer's result
		// code and intent are handed over explicitly. The grid then drops the deleted photo.
		shadowOf(grid).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertFalse(grid.isFinishing());
		assertEquals(shown.size() - 1, cells.getAdapter().getCount());
	}

	@Test
	public void photoCheckModeEmailsOrDeletesTheChosen() throws Exception {
		File a = jpeg(PHOTOS, "test_a.jpg", Color.RED);
		File b = jpeg(PHOTOS, "test_b.jpg", Color.GREEN);
		File c = jpeg(PHOTOS, "test_c.jpg", Color.BLUE);
		GridPhotoActivity grid = (GridPhotoActivity) openTab(0, R.string.local_image, GridPhotoActivity.class);
		GridView cells = grid.findViewById(R.id.photo_grid);
		List<String> shown = listed(PHOTOS, ".jpg");

		// A long press starts check mode with its menu; taps choose, a second tap drops the choice.
		PopupWindow menu = checkMode(cells, shown, a, b, c, b);
		menu.getContentView().findViewById(R.id.photo_menu_delete).performClick();
		confirmDelete();
		assertFalse(a.exists());
		assertTrue(b.exists());
		assertFalse(c.exists());
		assertEquals(shown.size() - 2, cells.getAdapter().getCount());

		// shown is brought in line with the grid after the delete, so that later indexes match the
		// cells again.
		shown.remove(a.getPath());
		shown.remove(c.getPath());
		menu = checkMode(cells, shown, b);
		menu.getContentView().findViewById(R.id.photo_menu_email).performClick();
		assertEquals(List.of(Uri.parse("file://" + b.getPath())), streams(shadowOf(grid).getNextStartedActivity()));
		// Emailing closes the check mode's menu.
		assertFalse(menu.isShowing());
	}

	@Test
	public void videoGridShowsThumbnailsAndTimes() throws Exception {
		File withThumb = dav("20990102131415");
		jpeg(VIDEOS, "20990102131415.jpg", Color.RED);
		File plain = dav("20990203161718");
		GridVideoActivity grid = (GridVideoActivity) openTab(1, R.string.local_video, GridVideoActivity.class);
		GridView cells = grid.findViewById(R.id.photo_grid);
		List<String> shown = listed(VIDEOS, ".dav");
		// Video names are yyyyMMddHHmmss start stamps, so reverse path order puts the newest
		// first, as the grid does.
		Collections.sort(shown, Collections.reverseOrder());
		assertEquals(shown.size(), cells.getAdapter().getCount());

		// Newest first: the name is the start time.
		int i = shown.indexOf(plain.getPath());
		// The plain recording's stamp is later, so it comes directly before the one with a
		// thumbnail.
		assertEquals(i + 1, shown.indexOf(withThumb.getPath()));
		View cell = cells.getAdapter().getView(i, null, cells);
		// The cell's time is the stamp in the file name, written with dashes and colons. The
		// header's own start of 0 plays no part.
		assertEquals("2099-02-03 16:17:18", ((TextView) cell.findViewById(R.id.photo_text)).getText().toString());
		// A recording with no .jpg beside it still gets a picture in its cell.
		assertNotNull(((ImageView) cell.findViewById(R.id.photo_image)).getDrawable());
		cell = cells.getAdapter().getView(i + 1, null, cells);
		assertEquals("2099-01-02 13:14:15", ((TextView) cell.findViewById(R.id.photo_text)).getText().toString());
		// This cell shows the .jpg with the same name as the recording.
		assertShows(Color.RED, cell.findViewById(R.id.photo_image));

		// A tap plays the recording.
		cells.performItemClick(cell, i + 1, i + 1);
		Intent play = shadowOf(grid).getNextStartedActivityForResult().intent;
		assertEquals(FilePlayBackActivity.class.getName(), play.getComponent().getClassName());
		// The player is told which file to play through the "filePath" extra.
		assertEquals(withThumb.getPath(), play.getStringExtra("filePath"));
	}

	@Test
	public void videoDeleteTakesTheThumbnailToo() throws Exception {
		File video = dav("20990102131415");
		File thumb = jpeg(VIDEOS, "20990102131415.jpg", Color.RED);
		GridVideoActivity grid = (GridVideoActivity) openTab(1, R.string.local_video, GridVideoActivity.class);
		GridView cells = grid.findViewById(R.id.photo_grid);
		List<String> shown = listed(VIDEOS, ".dav");
		Collections.sort(shown, Collections.reverseOrder());
		PopupWindow menu = checkMode(cells, shown, video);
		menu.getContentView().findViewById(R.id.photo_menu_delete).performClick();
		confirmDelete();
		assertEquals(shown.size() - 1, cells.getAdapter().getCount());
		assertFalse(video.exists());
		// Deleting a recording also removes the .jpg with the same name.
		assertFalse(thumb.exists());
	}

	@Test
	public void videosSharedEarlierAreNotInTheNextDelete() throws Exception {
		File shared = dav("20990304050607");
		File other = dav("20990405060708");
		GridVideoActivity grid = (GridVideoActivity) openTab(1, R.string.local_video, GridVideoActivity.class);
		GridView cells = grid.findViewById(R.id.photo_grid);
		List<String> shown = listed(VIDEOS, ".dav");
		Collections.sort(shown, Collections.reverseOrder());
		// The choices of an email are not carried into the next check mode, so only other is
		// deleted.
		checkMode(cells, shown, shared).getContentView().findViewById(R.id.photo_menu_email).performClick();
		checkMode(cells, shown, other).getContentView().findViewById(R.id.photo_menu_delete).performClick();
		confirmDelete();
		assertTrue(shared.exists());
		assertFalse(other.exists());
	}

	@Test
	public void photosSharedEarlierAreNotInTheNextDelete() throws Exception {
		File shared = jpeg(PHOTOS, "test_shared.jpg", Color.RED);
		File other = jpeg(PHOTOS, "test_other.jpg", Color.BLUE);
		GridPhotoActivity grid = (GridPhotoActivity) openTab(0, R.string.local_image, GridPhotoActivity.class);
		GridView cells = grid.findViewById(R.id.photo_grid);
		List<String> shown = listed(PHOTOS, ".jpg");
		checkMode(cells, shown, shared).getContentView().findViewById(R.id.photo_menu_email).performClick();
		checkMode(cells, shown, other).getContentView().findViewById(R.id.photo_menu_delete).performClick();
		confirmDelete();
		assertTrue(shared.exists());
		assertFalse(other.exists());
	}

	/** Local files as the main menu opens it, on the given tab: the tab's screen as it starts from the tab's intent. */
	private static Activity openTab(int tab, int label, Class<? extends Activity> screen) {
		// A new tab activity is built on every call, so the tests share no grid state.
		TabHost host = Robolectric.buildActivity(LocalFileTabActivity.class).setup().get().getTabHost();
		host.setCurrentTab(tab);
		ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getCurrentTabSpec());
		assertEquals(host.getContext().getString(label), spec.getIndicatorLabel());
		// The screen is built from the tab's own intent rather than by the tab host.
		Intent intent = spec.getContentAsIntent();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Long-presses the first file, then taps each file given; returns the check mode's menu. */
	private static PopupWindow checkMode(GridView cells, List<String> shown, File... taps) {
		// The first file must be in shown; otherwise indexOf gives -1 and the long press goes to
		// an invalid position.
		int first = shown.indexOf(taps[0].getPath());
		// The listener is called directly with the adapter's view, because the cells are not laid
		// out on a real screen.
		cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getAdapter().getView(first, null, cells), first,
				first);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		// The loop includes taps[0], so the first file is chosen by its tap and not by the long
		// press.
		for (File f : taps) {
			int i = shown.indexOf(f.getPath());
			cells.performItemClick(cells.getAdapter().getView(i, null, cells), i, i);
		}
		return menu;
	}

	/** OK on the grid's delete question; waits for the wait dialog the deleting thread closes. */
	private static void confirmDelete() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what OK posted, so the wait dialog exists before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog);
		// The deleting thread closes the wait dialog; polling until it is gone means the files are
		// removed and the grid has been refreshed.
		ServerTestBase.waitUntil(() -> !wait.isShowing());
	}

	private File jpeg(File dir, String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			// Quality 90 keeps a flat fill within the tolerance that assertShows allows.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
		}
		made.add(file);
		return file;
	}

	/** A recording as the live window writes it: a header and a few frames. */
	private File dav(String start) throws Exception {
		File file = new File(VIDEOS, start + ".dav");
		try (OutputStream out = new FileOutputStream(file)) {
			// The header spans seconds 0 to 2 whatever the name says; the grid takes a recording's
			// time from its name.
			StreamFormat.writeHeader(out, 160, 120, 0, 2);
			for (int i = 0; i < 3; i++)
				StreamFormat.writeFrame(out, i * 1000L, true, new byte[] { (byte) i });
		}
		made.add(file);
		return file;
	}

	/** The folder's files with that ending, in the order the folder lists them. */
	private static List<String> listed(File dir, String ending) {
		List<String> paths = new ArrayList<String>();
		// Matching the ending case-insensitively counts a .JPG file as a photo. The isFile check
		// leaves the video folder out of the photo list.
		for (File f : dir.listFiles())
			if (f.getName().toLowerCase().endsWith(ending) && f.isFile())
				paths.add(f.getPath());
		return paths;
	}

	@SuppressWarnings("unchecked")
	private static List<Uri> streams(Intent chooser) {
		// The chooser carries the real send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	}

	/** The colour in the middle of the picture shown, within JPEG's error. */
	private static void assertShows(int color, ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int shown = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// Shifts of 0, 8 and 16 compare blue, green and red and skip alpha, each within 8 of the
		// expected value. For Color.BLUE that is 0xFF, 0 and 0.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(color >> shift & 0xFF, shown >> shift & 0xFF, 8);
	}
}
