/*
 * Signs in through LoginActivity against the MgmtServer of ServerTestBase. It checks the progress
 * dialog of the tree download, what the preferences keep, the message dialog for each error reply
 * and Cancel during the download. The login works off the main thread, so each case clicks Sign in
 * and polls with waitUntil.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

/** Signing in, the tree download with its progress and Cancel, and the server's answers. */
public class SignInTest extends ServerTestBase {

	@Test
	public void signInDownloadsTreeAndOpensMainMenu() {
		MainActivity main = signIn("admin", "admin");
		assertFalse(main.isFinishing());
		// The wait dialog's bar went through the five parts of admin's tree.
		ProgressBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progressBar);
		// Maximum and progress are both 5, so every part of the tree was reported before the menu
		// opened.
		assertEquals(5, bar.getMax());
		assertEquals(5, bar.getProgress());
	}

	@Test
	public void signInWithoutRememberKeepsNoPassword() {
		MainActivity main = signIn("admin", "admin");
		SharedPreferences stored = main.getSharedPreferences("user", Context.MODE_PRIVATE);
		assertEquals("admin", stored.getString("username", null));
		// The default of "" makes a missing key and an empty stored password both pass.
		assertEquals("", stored.getString("password", ""));
	}

	@Test
	public void serverAnswersShowTheirMessages() throws Exception {
		String port = String.valueOf(server.port());
		// Each case gets a fresh login screen, so no dialog or recorded start from an earlier case
		// is left over.
		expectMessage(loginScreen("127.0.0.1", port, "admin", "wrong"), R.string.login_PASSWORD_INVALID);
		expectMessage(loginScreen("127.0.0.1", port, "nobody", "admin"), R.string.login_DATABASE_NO_RECORD);
		expectMessage(loginScreen("127.0.0.1", port, "guard", "guard"), R.string.login_USER_LOCKED);
		expectMessage(loginScreen("127.0.0.1", port, "visitor", "visitor"), R.string.LOGIN_GROUP_NO_RECORD);
		String closedPort;
		// Takes a port the system just freed, so nothing listens there when the sign-in connects.
		try (ServerSocket free = new ServerSocket(0)) {
			closedPort = String.valueOf(free.getLocalPort());
		}
		expectMessage(loginScreen("127.0.0.1", closedPort, "admin", "admin"), R.string.login_CONNECT_TIMEOUT);
	}

	@Test
	public void cancelDuringTreeDownloadStaysOnLogin() throws Exception {
		LoginActivity login = loginScreen("127.0.0.1", String.valueOf(server.port()), "admin", "admin");
		login.findViewById(R.id.signin_button).performClick();
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		Button cancel = wait.findViewById(R.id.progressBtn);
		// Cancel can be pressed only once it is shown during the download.
		waitUntil(() -> cancel.getVisibility() == View.VISIBLE);
		cancel.performClick();
		assertFalse(wait.isShowing());
		// Longer than the rest of the download would take.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(wait.isShowing());
		// Signing in again works.
		login.findViewById(R.id.signin_button).performClick();
		assertNotNull(waitForStart(login));
		// The second sign-in is complete only when the server has logged its EVENTS request.
		waitUntil(() -> server.log().stream().anyMatch(l -> l.startsWith("request EVENTS")));
	}

	private void expectMessage(LoginActivity login, int message) {
		login.findViewById(R.id.signin_button).performClick();
		waitForDialog(message);
		// A refused sign-in shows the dialog and starts no activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
