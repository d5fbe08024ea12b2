/*
 * Checks, under Robolectric, that the launcher intent resolves to LoginActivity and that all its
 * controls show. It also checks that each wrong field value, once sign-in is pressed, sets that
 * field's error without opening a dialog or starting another screen. mount runs before every test
 * so that external storage reads as mounted.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The start, and the login screen's field checks (no server is needed: nothing is sent). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void mount() {
		// Set before every test rather than once, so each test starts with storage reported as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void launcherOpensLoginScreenWithItsFields() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Takes the first activity that answers the launcher intent; get(0) throws if the manifest
		// declares none, which also fails the test.
		String name = context.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
		assertEquals(LoginActivity.class.getName(), name);
		// setup() runs the activity through create, start, resume and visible, so the visibility
		// checks below see the laid-out screen.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		for (int id : new int[] { R.id.edit_ip, R.id.edit_port, R.id.username_edit, R.id.password_edit, R.id.cbox,
				R.id.select_server, R.id.signin_button, R.id.config_button })
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
	}

	@Test
	public void eachFieldCheckShowsItsMessageAndSendsNothing() {
		// One wrong field per line. Ports 0 and 70000 both give the range message, which differs
		// from the empty-port message.
		expectError("", "9000", "admin", R.id.edit_ip, R.string.login_ip_null);
		expectError("127.0.0.1", "", "admin", R.id.edit_port, R.string.login_port_null);
		expectError("127.0.0.1", "0", "admin", R.id.edit_port, R.string.login_port_error);
		expectError("127.0.0.1", "70000", "admin", R.id.edit_port, R.string.login_port_error);
		expectError("127.0.0.1", "9000", "", R.id.username_edit, R.string.login_username_null);
	}

	private void expectError(String ip, String port, String user, int field, int message) {
		// A fresh activity for each case, so an error set in one case cannot carry into the next;
		// the password is always filled, so it is never the failing field.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_ip)).setText(ip);
		((EditText) login.findViewById(R.id.edit_port)).setText(port);
		((EditText) login.findViewById(R.id.username_edit)).setText(user);
		((EditText) login.findViewById(R.id.password_edit)).setText("pw");
		login.findViewById(R.id.signin_button).performClick();
		// String.valueOf turns a missing error into "null", so a field without an error fails this
		// equality instead of throwing.
		assertEquals(login.getString(message), String.valueOf(((EditText) login.findViewById(field)).getError()));
		// The wait dialog comes first in a sign-in: none was shown, so nothing was sent.
		assertNull(ShadowDialog.getLatestDialog());
		// No next screen was started either.
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
