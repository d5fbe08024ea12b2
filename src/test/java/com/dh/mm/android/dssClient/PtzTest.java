/*
 * Opens a channel in the live preview and sends PTZ commands from its panel and a full-screen
 * fling. It then checks the server log for device 1000001, channel 1, the direction or control,
 * the speed and the stop flag. Holding an arrow must repeat the command, and each lens tap must
 * send one start and one stop. The fling's stop must come 200 ms later on the main looper.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;

import java.time.Duration;

/** PTZ from the live preview reaches the server with device, channel, direction and stop flag. */
public class PtzTest extends PreviewTestBase {

	@Test
	public void directionsZoomFocusIrisAndFlingReachServer() throws Exception {
		openPreview();
		open("Head office", "Gate DVR", "Gate entrance");
		// The PTZ panel takes the sound bar's place.
		menu(3);
		GridView panel = preview.findViewById(R.id.cloud);
		// The panel's cells are laid out some time after the tap, so the test waits for all ten.
		waitUntil(() -> panel.getChildCount() == 10);
		// Hold "up" (the first touch of the panel readies its arrows), then let go.
		View up = panel.getChildAt(0);
		long start = SystemClock.uptimeMillis();
		// A full tap first; the later down-up pair is the actual hold.
		touch(panel, start, 0, up.getLeft() + 1, up.getTop() + 1);
		panel.dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_DOWN, up.getLeft() + 1,
				up.getTop() + 1, 0));
		// The hold lasts 300 ms of real time, so at least two of the 100 ms repeats can be sent.
		Thread.sleep(300);
		panel.dispatchTouchEvent(MotionEvent.obtain(start, start + 500, MotionEvent.ACTION_UP, up.getLeft() + 1,
				up.getTop() + 1, 0));
		waitForLog("ptz device=1000001 channel=1 direction=up speed=5,5 stop=1");
		// Sent again every 100 ms while held.
		assertTrue(countLog("ptz device=1000001 channel=1 direction=up speed=5,5 stop=0") >= 2);
		// Zoom, focus and iris: each tap sends a start and, shortly after, a stop.
		tapCell(panel, 2);
		tapCell(panel, 8);
		tapCell(panel, 4);
		for (String control : new String[] { "operation=zoom type=1", "operation=focus type=2", "operation=iris type=1" }) {
			waitForLog("camctrl device=1000001 channel=1 " + control + " stop=1");
			assertEquals(1, countLog("camctrl device=1000001 channel=1 " + control + " stop=0"));
		}
		// A fling to the left in full screen turns the camera right, and stops it 200 ms later.
		View window = preview.findViewById(R.id.preview1);
		// A double tap puts the window in full screen, where flings steer the camera.
		doubleTap(window);
		start = SystemClock.uptimeMillis();
		// The finger moves 100 px to the left in 20 ms.
		window.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 200, 100, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(1, countLog("ptz device=1000001 channel=1 direction=right speed=5,5 stop=0"));
		// Advances the main looper by 200 ms so the delayed stop runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, countLog("ptz device=1000001 channel=1 direction=right speed=5,5 stop=1"));
	}
}
