/*
 * Signs in through ServerTestBase, finds the Help row in the main menu's list and taps it. It then
 * checks that the started intent targets WebViewActivity with a URL under the app's assets. That
 * activity is built from the same intent, and the test checks its title, the URL its WebView last
 * loaded, and the asset file itself.
 */
package com.dh.mm.android.dssClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The main menu's Help entry shows the bundled page. */
public class HelpTest extends ServerTestBase {

	@Test
	public void helpEntryLoadsTheBundledPage() throws Exception {
		MainActivity main = signIn("admin", "admin");
		ListView menu = main.getListView();
		int help = 0;
		// Menu rows are maps whose "title" is compared with the help string. With no such row, the
		// loop runs past the adapter's last item.
		while (!main.getString(R.string.help).equals(((Map<?, ?>) menu.getAdapter().getItem(help)).get("title")))
			help++;
		menu.performItemClick(menu.getAdapter().getView(help, null, menu), help, help);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		String url = next.getStringExtra("URL");
		// The URL is passed as the message so a failure shows the value that came back.
		assertTrue(url, url.startsWith("file:///android_asset/"));

		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
		assertEquals(main.getString(R.string.help), ((TextView) page.findViewById(R.id.title_center)).getText().toString());
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.myWebView)).getLastLoadedUrl());
		// Removing the asset-root prefix leaves the path that AssetManager.open expects.
		try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Help</title>"));
		}
	}
}
