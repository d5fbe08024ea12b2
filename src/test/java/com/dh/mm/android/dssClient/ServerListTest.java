/*
 * Drives the saved-server screens through Robolectric. The login screen's config button starts
 * ServerList, and its add button or a row tap starts ServerDetailActivity for a result. The test
 * builds each started activity itself from the recorded intent, types into the fields and presses
 * Save, then hands the detail screen's result back to the list with receiveResult, because
 * separately built activities do not pass results to each other. The field detailIntent links
 * detail() to backTo(), so each backTo must follow the detail() call for the same screen.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Saved servers, from the login screen's config button, and picking one with its password. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
	/**
	 * Edit fields in the order save() takes its values: name, address, port, user name, password.
	 * A shorter values array leaves the later fields as they are.
	 */
	private static final int[] FIELDS = { R.id.server_edit_name, R.id.server_edit_address, R.id.server_edit_port,
			R.id.server_edit_user_name, R.id.server_edit_password };

	/**
	 * Kept so a test can pause and resume the same login screen after leaving the list, before it
	 * uses the select dialog again.
	 */
	private ActivityController<LoginActivity> loginController;
	private LoginActivity login;
	/**
	 * Intent of the detail screen last built by detail(). backTo() passes it back as the request
	 * intent so the list's result can be matched to the request that started it.
	 */
	private Intent detailIntent;

	@Before
	public void openLogin() {
		// Set before the activity is built so that its creation already sees external storage as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		loginController = Robolectric.buildActivity(LoginActivity.class).setup();
		login = loginController.get();
	}

	@Test
	public void addEditPickAndDeleteAServer() {
		ServerList list = serverList();
		// title_right on the list is the add button. It starts the detail screen for a result,
		// which detail() then picks up.
		list.findViewById(R.id.title_right).performClick();
		ServerDetailActivity add = detail(list);
		// isFinishing() is true only when Save passed every check. A refused save leaves the
		// screen open, which expectError relies on.
		assertTrue(save(add, "Office", "10.0.0.5", "9000", "admin", "pw").isFinishing());
		assertEquals(login.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
		backTo(list, add);
		ListView rows = list.findViewById(R.id.server_manager);
		assertEquals(1, rows.getAdapter().getCount());
		assertRow(rows, "Office", "10.0.0.5", "9000");

		// Tapping the row edits it: the fields start with the stored values.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
		ServerDetailActivity edit = detail(list);
		assertEquals("10.0.0.5", text(edit, R.id.server_edit_address));
		// Only the address and port change. The nulls keep the name, user and password that the
		// edit screen was filled with.
		assertTrue(save(edit, null, "10.0.0.6", "9100", null, null).isFinishing());
		backTo(list, edit);
		assertRow(rows, "Office", "10.0.0.6", "9100");

		// Back on the login screen, the select dialog fills the fields from the saved server.
		list.finish();
		// The list is finished and the login screen is paused and resumed, as when it comes back
		// to the front, before its select dialog is used.
		loginController.pause().resume();
		pick(0);
		assertEquals("10.0.0.6", text(login, R.id.edit_ip));
		assertEquals("9100", text(login, R.id.edit_port));
		assertEquals("admin", text(login, R.id.username_edit));

		// Delete asks first.
		list = serverList();
		rows = list.findViewById(R.id.server_manager);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.server_delete).performClick();
		// Deleting takes effect only after OK in the confirm dialog. confirm() idles the looper,
		// so the count is already 0 on the next line.
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(login.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailChecksEachFieldBeforeSaving() {
		ServerList list = serverList();
		list.findViewById(R.id.title_right).performClick();
		ServerDetailActivity first = detail(list);
		// The password is left empty. This server only becomes the duplicate that the name checks
		// below run into.
		save(first, "Office", "10.0.0.5", "9000", "admin", "");
		backTo(list, first);

		list.findViewById(R.id.title_right).performClick();
		ServerDetailActivity add = detail(list);
		// The screen keeps what earlier expectError calls typed, so the checks are passed one at a
		// time in the order the screen tests them: name empty, name taken, address, port missing,
		// port range, user name.
		expectError(add, new String[] { "", "", "", "", "" }, R.id.server_edit_name, R.string.server_name_null);
		expectError(add, new String[] { "Office" }, R.id.server_edit_name, R.string.name_repeat);
		// Surrounding spaces do not make a new name: " Office " clashes with "Office" too.
		expectError(add, new String[] { " Office " }, R.id.server_edit_name, R.string.name_repeat);
		expectError(add, new String[] { "Home" }, R.id.server_edit_address, R.string.server_ip_null);
		expectError(add, new String[] { null, "10.0.0.7" }, R.id.server_edit_port, R.string.server_port_null);
		// Both 0 and 70000 are refused. 65535 gets past the port check, because the next error
		// lands on the user name, so the accepted range ends at 65535.
		expectError(add, new String[] { null, null, "0" }, R.id.server_edit_port, R.string.login_port_error);
		expectError(add, new String[] { null, null, "70000" }, R.id.server_edit_port, R.string.login_port_error);
		expectError(add, new String[] { null, null, "65535" }, R.id.server_edit_user_name, R.string.login_username_null);
		// The password field was never filled, so an empty password is accepted.
		assertTrue(save(add, null, null, null, "guest", null).isFinishing());
		backTo(list, add);
		ListView rows = list.findViewById(R.id.server_manager);
		assertEquals(2, rows.getAdapter().getCount());

		// Editing may keep the server's own name but not take another's.
		rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
		ServerDetailActivity edit = detail(list);
		assertEquals("Home", text(edit, R.id.server_edit_name));
		expectError(edit, new String[] { "Office" }, R.id.server_edit_name, R.string.name_repeat);
		// Saving under its own name passes, and port 1 is accepted.
		assertTrue(save(edit, "Home", null, "1", null, null).isFinishing());
	}

	@Test
	public void rememberedPasswordComesBackWithTheServer() {
		ServerList list = serverList();
		list.findViewById(R.id.title_right).performClick();
		ServerDetailActivity add = detail(list);
		save(add, "Office", "10.0.0.5", "9000", "admin", "stored");
		backTo(list, add);
		list.finish();
		loginController.pause().resume();

		// A server added in the list does not remember its password yet.
		pick(0);
		// The password "stored" saved with the server is not filled in. Nothing comes back until
		// the remember box is ticked.
		assertEquals("", text(login, R.id.password_edit));
		CheckBox remember = login.findViewById(R.id.cbox);
		assertFalse(remember.isChecked());
		((EditText) login.findViewById(R.id.password_edit)).setText("secret");
		// Ticking the box with "secret" typed is what the next start brings back, not the password
		// kept with the server.
		remember.performClick();

		// The next time the app starts, the box is ticked and picking the server brings the password.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(((CheckBox) login.findViewById(R.id.cbox)).isChecked());
		pick(0);
		assertEquals("secret", text(login, R.id.password_edit));

		// Unticking forgets it again.
		login.findViewById(R.id.cbox).performClick();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		pick(0);
		assertEquals("", text(login, R.id.password_edit));
		assertFalse(((CheckBox) login.findViewById(R.id.cbox)).isChecked());
	}

	/**
	 * Robolectric records started activities instead of launching them. The intent of the config
	 * button is taken from the login shadow and the list is built from it.
	 */
	private ServerList serverList() {
		login.findViewById(R.id.config_button).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(ServerList.class, next).setup().get();
	}

	/** The detail screen that the list started for a result. */
	private ServerDetailActivity detail(ServerList list) {
		// getNextStartedActivityForResult removes the entry it returns, so each detail() call
		// needs a new start by the list.
		detailIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ServerDetailActivity.class, detailIntent).setup().get();
	}

	/** Types the values given (null leaves a field as it is) and presses Save. */
	private static ServerDetailActivity save(ServerDetailActivity detail, String... values) {
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				((EditText) detail.findViewById(FIELDS[i])).setText(values[i]);
		detail.findViewById(R.id.title_right).performClick();
		return detail;
	}

	/**
	 * A refusal shows as the screen staying open with the message as the field's error.
	 * String.valueOf turns a missing error into "null", so the assert fails with readable text
	 * rather than a NullPointerException.
	 */
	private static void expectError(ServerDetailActivity detail, String[] values, int field, int message) {
		save(detail, values);
		assertFalse(detail.isFinishing());
		assertEquals(detail.getString(message), String.valueOf(((EditText) detail.findViewById(field)).getError()));
	}

	/** The list receives the result the detail screen finished with. */
	private void backTo(ServerList list, Activity detail) {
		// The result code and data are read from the detail shadow after it finished. The list
		// then handles them as if the screen had returned.
		shadowOf(list).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
	}

	/** Picks a saved server in the login screen's select dialog. */
	private void pick(int index) {
		login.findViewById(R.id.select_server).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem only selects the server. The fields are filled once OK is pressed in
		// confirm().
		shadowOf(dialog).clickOnItem(index);
		confirm(dialog);
	}

	/** Presses OK; the dialog hands the click to the main looper. */
	private static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertRow(ListView rows, String name, String address, String port) {
		// Only the first row is checked. The tests call this while a single server is saved.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(name, text(row, R.id.server_name));
		assertEquals(address, text(row, R.id.server_address));
		assertEquals(port, text(row, R.id.server_port));
	}

	private static String text(Activity activity, int id) {
		// Reads from the window's decor view, which holds the activity's whole layout.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
