/*
 * Robolectric tests of MainActivity: launch state, permission handling, the menu, page switching,
 * the rate prompt and config-driven ads. Each test launches through TestSupport's launch with an
 * optional JSON config, and tearDown takes the controller through pause, stop and destroy. menu()
 * builds a RoboMenu and fills it through onCreateOptionsMenu so item visibility can be read.
 */
package com.garvoria.music.plus;

import static com.garvoria.music.plus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
	}

	private Menu menu() {
		Menu menu = new RoboMenu(controller.get());
		// A fresh menu is built on each call, so visibility reflects the activity's state at that
		// moment.
		controller.get().onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void launchShowsSearchPageAndMenu() throws Exception {
		grantStorage();
		controller = launch(null);
		MainActivity activity = controller.get();
		assertNotNull(activity.findViewById(R.id.edit));
		assertNotNull(activity.findViewById(R.id.results));
		assertTrue(menu().findItem(R.id.search).isVisible());
		assertTrue(menu().findItem(R.id.files).isVisible());
		assertTrue(menu().findItem(R.id.help_menu_item).isVisible());
		assertFalse(menu().findItem(R.id.showPlayer).isVisible());
		// The hidden config address does not parse: the defaults apply and no ad or dialog shows
		assertNull(MainActivity.configArray);
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.banner_ad)).getChildCount());
		assertNull(latestDialog());
	}

	@Test
	public void deniedStorageShowsDialogAndHidesFiles() throws Exception {
		controller = launch(null);
		MainActivity activity = controller.get();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		// Answers the activity's own permission request with both entries denied.
		activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		idle();
		assertTrue(dialogTexts(latestDialog()).contains(activity.getString(R.string.no_read_permission)));
		assertFalse(menu().findItem(R.id.files).isVisible());
	}

	@Test
	public void helpDialogTellsOfDownloadsWhenTheyAreOn() throws Exception {
		grantStorage();
		controller = launch(null);
		shadowOf(controller.get()).clickMenuItem(R.id.help_menu_item);
		assertTrue(dialogTexts(latestDialog()).contains(controller.get().getString(R.string.help_cloud)));
		// The first activity is destroyed before the relaunch with showDown on, which changes the
		// help text to help_cloud2.
		controller.pause().stop().destroy();

		controller = launch(new JSONObject("{\"showDown\": {\"default\": \"true\"}}"));
		shadowOf(controller.get()).clickMenuItem(R.id.help_menu_item);
		assertTrue(dialogTexts(latestDialog()).contains(controller.get().getString(R.string.help_cloud2)));
	}

	@Test
	public void pageExtraShowsThatPage() throws Exception {
		grantStorage();
		controller = launch(null);
		FrameLayout content = controller.get().findViewById(R.id.content);
		// Delivering a new intent with page 1 and resuming shows the files page, found by
		// listView; page 0 then brings back the search page.
		controller.pause().stop();
		controller.newIntent(new Intent(app(), MainActivity.class).putExtra("page", 1));
		controller.restart().resume();
		assertNotNull(content.getChildAt(0).findViewById(R.id.listView));
		controller.pause().stop();
		controller.newIntent(new Intent(app(), MainActivity.class).putExtra("page", 0));
		controller.restart().resume();
		assertNotNull(content.getChildAt(0).findViewById(R.id.edit));
	}

	@Test
	public void rateDialogShowsOnFifthLaunchAndMailsALowRating() throws Exception {
		grantStorage();
		// Launches one to four show no dialog and the fifth shows the rate prompt, so the launch
		// count must persist across activity instances.
		for (int i = 1; i < 5; i++) {
			controller = launch(null);
			assertNull(latestDialog());
			controller.pause().stop().destroy();
		}
		controller = launch(null);
		Dialog rate = latestDialog();
		assertTrue(dialogTexts(rate).contains(controller.get().getString(R.string.rateTitle)));
		// A 2-star rating confirmed with the positive button starts an ACTION_SENDTO mail intent.
		find(rate.getWindow().getDecorView(), RatingBar.class).setRating(2);
		((android.app.AlertDialog) rate).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent mail = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@music.example", mail.getDataString());
	}

	@Test
	public void bannersAndInterstitialShowAsTheConfigAsks() throws Exception {
		grantStorage();
		controller = launch(new JSONObject("{\"interId\": \"inter\", \"numLong\": 1, \"bannerId\": \"banner\", \"crossName\": \"Our other app\"}"));
		idle();
		assertEquals(Arrays.asList("Ad"), texts(controller.get().findViewById(R.id.banner_ad)));
		assertEquals(Arrays.asList("Our other app"), texts(controller.get().findViewById(R.id.crossbanner_ad)));
		// With interId set, no interstitial shows at launch; the pause and resume that follow
		// bring up the ad dialog.
		assertNull(latestDialog());
		controller.pause().resume();
		idle();
		assertTrue(dialogTexts(latestDialog()).contains("Ad"));
	}
}
