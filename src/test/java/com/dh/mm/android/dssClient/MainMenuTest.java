/*
 * Signs in against the test server of ServerTestBase and drives the main menu. Each list entry
 * must start its own screen, and Back must send LOGOUT and finish. A rotation must keep the same
 * activity instance and send no LOGOUT. signIn, waitUntil, server and menuController all come from
 * the base class.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main menu's entries, logging out with Back, and the session living through a turn. */
public class MainMenuTest extends ServerTestBase {

	@Test
	public void eachEntryOpensItsScreenAndPlaybackIsHidden() {
		MainActivity main = signIn("admin", "admin");
		ListView menu = main.getListView();
		// Listed in adapter order; with no playback entry the count of five also shows that
		// playback is left out of the menu.
		Class<?>[] screens = { LivePreviewActivity.class, FavoriteList.class, LocalFileTabActivity.class,
				LocalConfig.class, WebViewActivity.class };
		assertEquals(screens.length, menu.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			// The adapter builds a fresh row view for each click; the id passed is the position.
			menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Building each started screen from its intent shows that it opens without finishing
			// itself at once.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void backWithoutDownloadsLogsOutAndCloses() {
		MainActivity main = signIn("admin", "admin");
		// True means the activity consumed Back.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Logging out finishes the activity later, so the test polls for it.
		waitUntil(main::isFinishing);
		assertTrue(server.log().stream().anyMatch(line -> line.startsWith("request LOGOUT")));
		// Closing the event connection on logout is no connection loss: only the wait dialog was shown.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void turningThePhoneKeepsTheMenuAndItsSession() {
		MainActivity main = signIn("admin", "admin");
		// "+land" adds the landscape qualifier to the current configuration, and
		// configurationChange delivers it; assertSame then shows the activity took the change
		// without being recreated.
		RuntimeEnvironment.setQualifiers("+land");
		menuController.configurationChange();
		assertSame(main, menuController.get());
		assertFalse(server.log().stream().anyMatch(line -> line.startsWith("request LOGOUT")));
	}
}
