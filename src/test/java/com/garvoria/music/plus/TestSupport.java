/*
 * Helpers drive the app under Robolectric in the order the tests need. launch puts a remote config
 * into MainActivity before its lifecycle runs. bindableService registers MusicService's binder
 * with the shadow application, so a later bindService call from Player connects, and startPlayer
 * then idles the main looper so that the connection arrives. waitForTasks and idle drain
 * background and main-thread work, and texts and find walk view trees depth first.
 */
package com.garvoria.music.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: the host's part of a launch, waiting for background work, and reading views. */
class TestSupport {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void grantStorage() {
		// Grants both storage permissions on the shadow application, so the app's permission
		// checks pass.
		shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	/** Every MediaPlayer data source plays for durationMs. */
	static void mediaLasts(final int durationMs) {
		// The 0 is the preparation delay, so prepare completes at once.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Launches MainActivity as the launcher does, with the remote config given (null: none loads). */
	static ActivityController<MainActivity> launch(JSONObject config) throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		if (config != null) {
			// configLoader is private, so reflection reaches it to set a one-element array holding
			// config; this happens before setup, so the lifecycle steps run with the config
			// already in place.
			Field loader = MainActivity.class.getDeclaredField("configLoader");
			loader.setAccessible(true);
			((RemoteConfig) loader.get(controller.get())).setConfig(new JSONArray().put(config));
		}
		return controller.setup();
	}

	/** Creates MusicService as the system would and lets bindService hand on its binder. */
	static ServiceController<MusicService> bindableService() {
		ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
		// onBind(null) gets the service's binder, and the shadow then hands it to any bindService
		// call for this component.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MusicService.class), service.get().onBind(null));
		return service;
	}

	/** Starts Player with the intent given and lets it connect to the service. */
	static ActivityController<Player> startPlayer(Intent intent) {
		ActivityController<Player> player = Robolectric.buildActivity(Player.class, intent).setup();
		// The service connection is posted to the main looper, so idling delivers it before the
		// method returns.
		idle();
		return player;
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
	static void waitForTasks() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order, so this countdown runs only after
		// every task queued there before it. The await's result is not checked, so after 30
		// seconds the helper goes on either way.
		AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
		latch.await(30, TimeUnit.SECONDS);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File musicDir() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// Creates the folder if it is absent; an existing folder is left as it is.
		dir.mkdirs();
		return dir;
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of all TextViews under root, buttons included. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		// Preorder: a view's own text comes before its children's, so the list follows layout
		// order.
		if (root instanceof TextView) texts.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		}
		return texts;
	}

	static List<String> dialogTexts(Dialog dialog) {
		return texts(dialog.getWindow().getDecorView());
	}

	static <T extends View> T find(View root, Class<T> type) {
		// Depth first, root before children; the first match wins, and null means there is none.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
