/*
 * Holds one JSONArray, which load fills from a URL and getConfig hands out; setConfig lets a
 * caller set it directly. The static helpers each pick one string from a JSON object keyed by
 * country or by language. They fall back to the "default" key, and then to an empty string when
 * that is missing too.
 */
package com.garvoria.music.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the remote config, a JSON array of objects, and picks per-device values from it.
 */
public class RemoteConfig {
	public interface ConfigCallback {
		void onLoaded();
	}

	private JSONArray config = null;

	public JSONArray getConfig() {
		return config;
	}

	public void setConfig(JSONArray config) {
		this.config = config;
	}

	/**
	 * Reads the URL's text as a JSON array, in the calling thread when inCallingThread is true,
	 * else on a background thread. onLoaded runs on the main thread once loading ends, whether it
	 * loaded or not; the config keeps its previous value when it did not.
	 */
	public void load(final URL url, final ConfigCallback callback, boolean inCallingThread) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder text = new StringBuilder();
					BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						// readLine strips line ends, so they are added back; the JSON parser
						// ignores this whitespace.
						text.append(line).append('\n');
					}
					reader.close();
					config = new JSONArray(text.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Because onLoaded is posted to the main looper, it runs after the current
				// main-thread work, even when inCallingThread is true and the caller is already on
				// the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onLoaded();
					}
				});
			}
		};
		if (inCallingThread) {
			task.run();
		} else {
			new Thread(task).start();
		}
	}

	/**
	 * The value for the device's country, as in {"default": "false", "US": "true"}, else "default".
	 */
	public static String resolveValue(JSONObject values, Context context) {
		// Example: a device locale of en_US gives country "US", so {"default": "false", "US":
		// "true"} yields "true", while de_DE finds no "DE" key and yields "false".
		String country = context.getResources().getConfiguration().locale.getCountry();
		return values.optString(country, values.optString("default"));
	}

	/**
	 * The text for the device's language, as in {"default": "Hello", "es": "Hola"}, else "default".
	 */
	public static String localizedText(JSONObject texts) {
		return texts.optString(Locale.getDefault().getLanguage(), texts.optString("default"));
	}
}
