/*
 * Base for tests that sign in against an MgmtServer that @Before starts on a free port with
 * test-data.txt. @After logs the client singleton out and clears the shared singletons
 * (DeviceStatus, ShareVideos, PreviewInstance downloads) so nothing carries into the next test,
 * then stops the server. Sign-in work runs on other threads, so the helpers poll with waitUntil,
 * which idles the main looper between checks.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.utilty.DeviceStatus;
import com.dh.mm.android.utilty.ShareVideos;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubserver.MgmtServer;

/** Starts the server stand-in on a free port with the tests' data, and signs in as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	/**
	 * Replaced by serverWith(), so a test must read port() after calling it.
	 */
	protected MgmtServer server;
	/** The main menu's controller, to end the menu as Android does once it has finished. */
	protected ActivityController<MainActivity> menuController;

	@Before
	public void startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port, which server.port() reports.
		server = MgmtServer.start(0, new File("src/test/resources/test-data.txt"));
	}

	@After
	public void stopServer() {
		// Runs while the server is still up, so the LOGOUT request can still reach it before
		// server.stop().
		DHClientManager.getCMSClientSingleInstance().logout();
		DeviceStatus.clear();
		ShareVideos.getIntance().clear();
		PreviewInstance.getInstance().getmDownloadInfos().clear();
		server.stop();
	}

	/** Starts the stand-in anew on the tests' data with this server version and these lines added. */
	protected void serverWith(String version, String... lines) throws IOException {
		server.stop();
		File data = File.createTempFile("data", ".txt");
		data.deleteOnExit();
		// Replaces the text "version 3.0" in the data with the given version; serverWith("2.2")
		// gives "version 2.2". Data without that exact text keeps its version. The lines are
		// appended, each ending in a newline.
		Files.writeString(data.toPath(), Files.readString(Path.of("src/test/resources/test-data.txt"))
				.replace("version 3.0", "version " + version) + String.join("\n", lines) + "\n");
		server = MgmtServer.start(0, data);
	}

	/** The login screen as the launcher opens it, with the fields typed in. */
	protected LoginActivity loginScreen(String ip, String port, String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_ip)).setText(ip);
		((EditText) login.findViewById(R.id.edit_port)).setText(port);
		((EditText) login.findViewById(R.id.username_edit)).setText(user);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		return login;
	}

	/** Signs in on the login screen and returns the main menu it opens. */
	protected MainActivity signIn(String user, String password) {
		// Connects to the local server on the port it was started on.
		LoginActivity login = loginScreen("127.0.0.1", String.valueOf(server.port()), user, password);
		login.findViewById(R.id.signin_button).performClick();
		Intent next = waitForStart(login);
		// The login thread opens the event connection after starting the main menu: wait for the device states.
		waitUntil(() -> {
			// The map is locked while read, as the event reader that fills it locks it.
			synchronized (DeviceStatus.getInstance().devicesStatus) {
				return !DeviceStatus.getInstance().devicesStatus.isEmpty();
			}
		});
		// Built from the recorded intent, because Robolectric only records started activities.
		menuController = Robolectric.buildActivity(MainActivity.class, next).setup();
		return menuController.get();
	}

	/** Waits for the activity to start another one and returns its intent. */
	protected static Intent waitForStart(Activity from) {
		// getNextStartedActivity removes what it returns, so the intent is kept the first time it
		// shows up. The one-element array lets the lambda store it.
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Waits for an alert dialog showing the message and returns it. */
	protected static AlertDialog waitForDialog(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		waitUntil(() -> {
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			// Only a dialog still showing with exactly this text counts. An older dialog that has
			// been dismissed does not.
			return shown != null && shown.isShowing() && shadowOf(shown).getMessage() != null
					&& text.equals(shadowOf(shown).getMessage().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// Each round idles the main looper, tests the condition, then checks the ten-second
		// deadline and sleeps 10 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Rethrown unchecked, so BooleanSupplier-based callers need no throws clause.
				throw new RuntimeException(e);
			}
		}
	}
}
