/*
 * Builds the package's launcher activity the way the phone would and prints what it shows, without
 * asserting anything. It asks the package manager for MAIN/LAUNCHER matches within the app's own
 * package, starts the first match through Robolectric's full lifecycle, and prints the visible
 * texts depth first.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: plays the phone's launcher. It opens the activity that the manifest marks MAIN/LAUNCHER, on a phone
 * with a card mounted, and prints the texts and fields the screen shows. Run it with
 * mvn -q test -Dtest=LauncherStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

	@Test
	public void start() throws Exception {
		// Set before the activity is built, because setup runs onCreate, which may look at the
		// card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// get(0) takes the first match and throws when the manifest declares no launcher activity.
		ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// asSubclass fails with ClassCastException if the named class is not an Activity.
		Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		System.out.println("Screen: " + screen.getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Returning here skips the view's whole subtree, which matches what the phone shows for
		// GONE and INVISIBLE parents.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// EditText is tested first because it is also a TextView. Fields print their hint even
		// when empty, while other TextViews print only when they have text.
		if (view instanceof EditText) {
			EditText field = (EditText) view;
			System.out.println("[field " + field.getHint() + "] " + field.getText());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
