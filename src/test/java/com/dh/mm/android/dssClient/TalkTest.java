/*
 * Tests talk on a server of version 2.2, which @Before sets with serverWith, using helpers of
 * PreviewTestBase. Menu item 5 toggles the talk: the calling view and the callon icon show while
 * it runs, and the server logs one ended talk once it stops. A talk that another client's session
 * already holds makes the app show the in-talking message.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.dh.mm.android.client.Wire;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.Socket;

/** Talk with a device from a live window (servers of version 2.2 offer it). */
public class TalkTest extends PreviewTestBase {

	@Before
	public void serverOfVersion22() throws IOException {
		serverWith("2.2");
	}

	@Test
	public void talkStartsShowsCallingAndStops() throws IOException {
		openPreview();
		open("Head office", "Gate DVR", "Gate entrance");
		View calling = preview.findViewById(R.id.calling1);
		menu(5);
		waitUntil(() -> calling.getVisibility() == View.VISIBLE);
		ImageView talkIcon = ((GridView) preview.findViewById(R.id.menu)).getChildAt(5).findViewById(R.id.menu_item_image);
		assertEquals(R.drawable.callon, shadowOf(talkIcon.getDrawable()).getCreatedFromResId());
		waitForLog("request TALKAUDIO");
		menu(5);
		assertEquals(View.GONE, calling.getVisibility());
		assertEquals(R.drawable.calloff, shadowOf(talkIcon.getDrawable()).getCreatedFromResId());
		waitUntil(() -> countLog("talk ", "device=1000001 ended") == 1);
		// While another user talks with the device, a talk is refused.
		Wire.Msg login = request(Wire.line("LOGIN", "user", "admin", "password", "admin"));
		// Code 0 means the other session now holds the talk with device 1000001, so the app's next
		// attempt is refused.
		assertEquals(0, request(Wire.line("TALK", "session", login.get("session"), "device", "1000001")).getInt("code", -1));
		menu(5);
		waitForMessage(R.string.url_DEVICE_IN_TALKING);
		assertEquals(View.GONE, calling.getVisibility());
	}

	/** One request of another client to the server, and its reply. */
	private Wire.Msg request(String line) throws IOException {
		// A separate connection for each request, closed after reading its single reply line.
		try (Socket socket = new Socket("127.0.0.1", server.port())) {
			Wire.writeLine(socket.getOutputStream(), line);
			return Wire.parse(Wire.readLine(socket.getInputStream()));
		}
	}
}
