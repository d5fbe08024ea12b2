package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Favourites picked in the tree, listed, and removed with a confirmation. */
public class FavoritesTest extends ServerTestBase {

	@Test
	public void pickInTreeSaveListAndRemove() {
		MainActivity main = signIn("admin", "admin");
		ListView menu = main.getListView();
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		Intent listIntent = shadowOf(main).getNextStartedActivity();
		FavoriteList favorites = Robolectric.buildActivity(FavoriteList.class, listIntent).setup().get();
		ListView saved = favorites.findViewById(R.id.device_manager);
		assertEquals(0, saved.getAdapter().getCount());

		favorites.findViewById(R.id.title_right).performClick();
		Intent treeIntent = shadowOf(favorites).getNextStartedActivity();
		FavoriteTree tree = Robolectric.buildActivity(FavoriteTree.class, treeIntent).setup().get();
		ListView rows = tree.findViewById(R.id.listTree);
		click(rows, 0); // Head office: Gate DVR below it
		click(rows, 1); // Gate DVR: its four channels
		click(rows, 3); // Gate exit
		tree.findViewById(R.id.title_right).performClick();
		assertTrue(tree.isFinishing());

		shadowOf(favorites).receiveResult(treeIntent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
		assertEquals(1, saved.getAdapter().getCount());
		assertEquals("Gate DVR - Gate exit", ((Map<?, ?>) saved.getAdapter().getItem(0)).get("name"));

		saved.performItemClick(saved.getAdapter().getView(0, null, saved), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(favorites.getString(R.string.cancel_favorite), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, saved.getAdapter().getCount());
		// Gone from the database too.
		Activity reopened = Robolectric.buildActivity(FavoriteList.class, listIntent).setup().get();
		assertEquals(0, ((ListView) reopened.findViewById(R.id.device_manager)).getAdapter().getCount());
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
