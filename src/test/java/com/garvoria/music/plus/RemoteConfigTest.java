/*
 * Robolectric tests for RemoteConfig. A JSON array read from a file URL must call back and be kept
 * by getConfig, and a missing file must still call back but leave getConfig null. A loaded array
 * put in MainActivity.configArray must show the native ad in Player, and per-device values must
 * fall back to the "default" key. MainActivity.configArray and the music service are static, so
 * tearDown clears them after each test to keep the tests apart.
 */
package com.garvoria.music.plus;

import static com.garvoria.music.plus.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ActivityController<Player> player;
	private ServiceController<MusicService> service;

	@After
	public void tearDown() {
		// Player is closed through pause, stop and destroy, in lifecycle order, before the service
		// it is bound to is destroyed.
		if (player != null) player.pause().stop().destroy();
		if (service != null) service.destroy();
		MainActivity.configArray = null;
		MainActivity.setMusicService(null);
	}

	/**
	 * Polls at most 500 times with 10 ms sleeps, about 5 seconds, and idles the main looper each
	 * round so that a callback posted there can run; returns whether onLoaded fired in that time.
	 */
	private static boolean load(RemoteConfig loader, URL url) throws Exception {
		// A one-element array lets the anonymous callback set the flag through a final local.
		final boolean[] loaded = {false};
		loader.load(url, new RemoteConfig.ConfigCallback() {
			@Override
			public void onLoaded() {
				loaded[0] = true;
			}
		}, false);
		for (int i = 0; i < 500 && !loaded[0]; i++) {
			Thread.sleep(10);
			idle();
		}
		return loaded[0];
	}

	@Test
	public void loadedConfigReachesPlayer() throws Exception {
		File file = folder.newFile("config.json");
		Files.write(file.toPath(), "[{\"nativeId\": \"native\"}, {}]".getBytes("UTF-8"));
		RemoteConfig loader = new RemoteConfig();
		assertTrue(load(loader, file.toURI().toURL()));
		assertEquals(2, loader.getConfig().length());

		MainActivity.configArray = loader.getConfig();
		service = bindableService();
		player = startPlayer(new Intent(app(), Player.class));
		// The ad slot holds a single view whose text is "Ad", which is what NativeAdView.render
		// draws.
		assertEquals(Arrays.asList("Ad"), texts(player.get().findViewById(R.id.native_ad)));
	}

	@Test
	public void failedLoadStillCallsBackAndKeepsTheConfig() throws Exception {
		RemoteConfig loader = new RemoteConfig();
		assertTrue(load(loader, new File(folder.getRoot(), "missing.json").toURI().toURL()));
		assertNull(loader.getConfig());
	}

	@Test
	public void valuesArePickedForThisDeviceElseDefault() throws Exception {
		// Robolectric's device is en-US
		assertEquals("true", RemoteConfig.resolveValue(new JSONObject("{\"default\": \"false\", \"US\": \"true\"}"), app()));
		// No "ES" entry matches the en-US device, so the "default" value is returned.
		assertEquals("false", RemoteConfig.resolveValue(new JSONObject("{\"default\": \"false\", \"ES\": \"true\"}"), app()));
		assertEquals("Hello", RemoteConfig.localizedText(new JSONObject("{\"default\": \"Hi\", \"en\": \"Hello\"}")));
		assertEquals("Hi", RemoteConfig.localizedText(new JSONObject("{\"default\": \"Hi\", \"es\": \"Hola\"}")));
	}
}
