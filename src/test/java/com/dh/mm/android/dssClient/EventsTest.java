package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Device status, shared videos and connection loss pushed by the server. */
public class EventsTest extends ServerTestBase {

	@Test
	public void statusCommandFlipsDeviceInTree() {
		FavoriteList favorites = openFavorites(signIn("admin", "admin"));
		favorites.findViewById(R.id.title_right).performClick();
		FavoriteTree tree = Robolectric.buildActivity(FavoriteTree.class, shadowOf(favorites).getNextStartedActivity())
				.setup().get();
		ListView rows = tree.findViewById(R.id.listTree);
		click(rows, 1); // Warehouse: Dock camera, Yard DVR (offline)
		assertEquals(R.drawable.dvr_down, icon(rows, 3));
		click(rows, 3);
		assertEquals(4, rows.getAdapter().getCount());

		server.command("status 1000003 1");
		waitUntil(() -> icon(rows, 3) == R.drawable.dvr_channel);
		click(rows, 3);
		assertEquals(6, rows.getAdapter().getCount());

		server.command("status 1000003 2");
		waitUntil(() -> rows.getAdapter().getCount() == 4);
		assertEquals(R.drawable.dvr_down, icon(rows, 3));
	}

	@Test
	public void shareCommandPromptsAndIsListed() {
		MainActivity main = signIn("admin", "admin");
		server.command("share 1000001$1$0$2 1 2 bob Look at the gate");
		waitForDialog(R.string.share_video).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		ShareVideoListActivity shares = Robolectric.buildActivity(ShareVideoListActivity.class, next).setup().get();
		ListView list = shares.findViewById(R.id.videoList);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("1000001$1$0$2", ((TextView) row.findViewById(R.id.cameraId)).getText().toString());
		assertEquals("bob", ((TextView) row.findViewById(R.id.pusher)).getText().toString());
		assertEquals("Look at the gate", ((TextView) row.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void kickShowsDisconnectOnceAndLeadsBackToLogin() {
		MainActivity main = signIn("admin", "admin");
		FavoriteList favorites = openFavorites(main);
		Intent listIntent = shadowOf(main).getNextStartedActivity();
		server.command("kick");
		waitForDialog(R.string.breakout).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(favorites.isFinishing());
		// FavoriteList holds both listener slots: one message only.
		String lost = favorites.getString(R.string.breakout);
		int shown = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && lost.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				shown++;
		assertEquals(1, shown);
		// The main menu closes on the result, leaving the login screen.
		shadowOf(main).receiveResult(listIntent, shadowOf(favorites).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	private static FavoriteList openFavorites(MainActivity main) {
		ListView menu = main.getListView();
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		Intent next = shadowOf(main).peekNextStartedActivity();
		return Robolectric.buildActivity(FavoriteList.class, next).setup().get();
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The device icon a tree row shows. */
	private static int icon(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return shadowOf(row.findViewById(R.id.changel_icon).getBackground()).getCreatedFromResId();
	}
}
