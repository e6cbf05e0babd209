/*
 * Robolectric tests that drive MainActivity's search page against a local HTTPS catalogue server,
 * which serves the MP3 files written to a temporary folder. Each test opens the activity with an
 * optional JSON config, types a query, waits for background tasks, and then inspects the result
 * rows, whose view tags hold Track objects. Helpers read the private fields cidList and fileList
 * by reflection, to rebuild expected stream addresses and to check the saved-files list. Events
 * are checked through the static events list on com.a.a.a_2, which setUp clears so each test sees
 * only its own entries.
 */
package com.garvoria.music.plus;

import static com.garvoria.music.plus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import catalogue.CatalogueServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Search, stream and download through MainActivity against the catalogue stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpsServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		for (String name : new String[]{"Big Song", "Long Song", "Short Song", "Tiny Song"}) {
			// Names starting with B or L get 210000 bytes and the rest 1000 bytes. Download checks
			// expect exactly 210000 bytes, and the 1000-byte Short Song is the track
			// downloadErrors expects to fail.
			Files.write(new File(folder.getRoot(), name + ".mp3").toPath(), new byte[name.startsWith("B") || name.startsWith("L") ? 210000 : 1000]);
		}
		server = CatalogueServer.start(folder.getRoot(), System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
		grantStorage();
		com.a.a.a_2.events.clear();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Pause, stop and destroy run the activity's lifecycle teardown before the next test;
		// controller stays null when a test never opened the activity.
		if (controller != null) controller.pause().stop().destroy();
	}

	private void open(String config) throws Exception {
		// A null config string is passed to launch as null, the case the tests treat as having no
		// remote config.
		controller = launch(config == null ? null : new JSONObject(config));
		activity = controller.get();
	}

	/**
	 * Sets the text, clicks the field's sibling at index 1 (the search button), then waits for the
	 * background search so rows() sees its output.
	 */
	private void search(String text) throws Exception {
		((EditText) activity.findViewById(R.id.edit)).setText(text);
		((ViewGroup) activity.findViewById(R.id.edit).getParent()).getChildAt(1).performClick();
		waitForTasks();
	}

	private List<LinearLayout> rows() {
		List<LinearLayout> rows = new ArrayList<>();
		FrameLayout results = activity.findViewById(R.id.results);
		// Rows live inside the frame's first child. An empty frame is scanned as itself, so the
		// loop finds nothing instead of failing on getChildAt(0).
		ViewGroup list = results.getChildCount() == 0 ? results : (ViewGroup) results.getChildAt(0);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only children tagged with a Track count as rows, which skips the native ad views
			// placed among them.
			if (list.getChildAt(i).getTag() instanceof Track) rows.add((LinearLayout) list.getChildAt(i));
		}
		return rows;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (LinearLayout row : rows()) titles.add(((Track) row.getTag()).getTitle());
		return titles;
	}

	private View playButton(int row) {
		return rows().get(row).getChildAt(1);
	}

	private DataSource stream(int row, int cidIndex) throws Exception {
		Field cids = MainActivity.class.getDeclaredField("cidList");
		cids.setAccessible(true);
		// Rebuilds the address the player is expected to use: the track's stream URL plus a
		// client_id query taken from cidList at cidIndex.
		String url = ((Track) rows().get(row).getTag()).getStreamUrl() + "?client_id=" + ((String[]) cids.get(activity))[cidIndex];
		return DataSource.toDataSource(activity, Uri.parse(url));
	}

	private MediaPlayer playFirstResult() throws Exception {
		mediaLasts(60000);
		open(null);
		search("song");
		// idle runs the queued main-thread work, so the player has prepared and started before the
		// shared MediaPlayer is returned.
		playButton(0).performClick();
		idle();
		return MainActivity.getMediaPlayer();
	}

	private int background(View view) {
		// Download state shows as a solid row background, so the test reads the color back from
		// its ColorDrawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void searchActionAndButtonListOneRowPerTrack() throws Exception {
		open(null);
		EditText edit = activity.findViewById(R.id.edit);
		edit.setText("song");
		// Uses the keyboard's search action instead of the button, covering the other path into a
		// search.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForTasks();
		// All four files match "song" and are listed in alphabetical order.
		assertEquals(Arrays.asList("Big Song", "Long Song", "Short Song", "Tiny Song"), titles());
		assertEquals("Big Song", texts(rows().get(0)).get(0));
		assertTrue(com.a.a.a_2.events.contains("Search"));
		search("TINY");
		// Matching ignores case: "TINY" finds only Tiny Song.
		assertEquals(Arrays.asList("Tiny Song"), titles());
	}

	@Test
	public void searchErrors() throws Exception {
		open(null);
		search("");
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.results)).getChildCount());
		assertFalse(com.a.a.a_2.events.contains("Search"));

		search("nothing like it");
		assertEquals("No results", ShadowToast.getTextOfLatestToast());
		assertTrue(titles().isEmpty());

		// With the server stopped the request fails outright, and the user gets the
		// service_overloaded dialog rather than the No results toast.
		server.stop(0);
		search("song");
		assertTrue(dialogTexts(latestDialog()).contains(activity.getString(R.string.service_overloaded)));
	}

	@Test
	public void playButtonStreamsPausesResumesAndSwitches() throws Exception {
		MediaPlayer player = playFirstResult();
		assertEquals(stream(0, 0), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertEquals(activity.getString(R.string.playing), ShadowToast.getTextOfLatestToast());
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(playButton(0).getBackground()).getCreatedFromResId());
		playButton(0).performClick();
		assertFalse(player.isPlaying());
		assertEquals(android.R.drawable.ic_media_play, shadowOf(playButton(0).getBackground()).getCreatedFromResId());
		playButton(0).performClick();
		assertTrue(player.isPlaying());
		// Playing another row reuses the same MediaPlayer with a new data source, and the first
		// row's button goes back to the play icon.
		playButton(1).performClick();
		idle();
		assertEquals(stream(1, 0), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertEquals(android.R.drawable.ic_media_play, shadowOf(playButton(0).getBackground()).getCreatedFromResId());
	}

	@Test
	public void streamErrorTriesNextClientIdThenShowsDialog() throws Exception {
		MediaPlayer player = playFirstResult();
		// Each of the first four errors moves to the next client id, 1 through 4, and no
		// overloaded dialog has appeared yet.
		for (int cid = 1; cid < 5; cid++) {
			shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			assertEquals(stream(0, cid), shadowOf(player).getDataSource());
		}
		assertFalse(dialogTexts(latestDialog()).contains(activity.getString(R.string.service_overloaded)));
		// A fifth error, after ids 0 to 4 have all been tried, gives up and shows the dialog.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle();
		assertTrue(dialogTexts(latestDialog()).contains(activity.getString(R.string.service_overloaded)));
	}

	@Test
	public void audioFocusLossPausesAndDuckingLowersTheStream() throws Exception {
		MediaPlayer player = playFirstResult();
		// Takes the listener from the last audio focus request, made when playback started, and
		// replays focus changes on it: a duckable loss sets the volume to 0.1, a gain restores
		// 1.0, and a transient loss pauses.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player.isPlaying());
	}

	@Test
	public void downloadSavesTheTrackAndListsIt() throws Exception {
		// showDown has only a default entry of "true", which turns downloads on.
		open("{\"showDown\": {\"default\": \"true\"}}");
		search("song");
		LinearLayout row = rows().get(0);
		row.findViewWithTag("download").performClick();
		// The in-flight state is checked before waiting: a progress bar is present and the
		// download button is hidden.
		assertNotNull(find(row, ProgressBar.class));
		assertEquals(View.GONE, row.findViewWithTag("download").getVisibility());
		waitForTasks();
		File saved = new File(musicDir(), "Big Song.mp3");
		// The full 210000 bytes are saved in the music directory under the track title plus .mp3.
		assertEquals(210000, saved.length());
		assertNull(find(row, ProgressBar.class));
		assertEquals(Color.GREEN, background(row));
		assertEquals(activity.getString(R.string.file_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(com.a.a.a_2.events.contains("Download"));
		Field fileList = MainActivity.class.getDeclaredField("fileList");
		fileList.setAccessible(true);
		// The files list is refreshed and has the new file as its first item.
		assertEquals("Big Song.mp3", ((ListView) fileList.get(activity)).getAdapter().getItem(0));
	}

	/** A server may stream without a Content-Length (chunked); the download still saves the whole track. */
	@Test
	public void downloadWithoutContentLength() throws Exception {
		// Replaces track 0's stream handler with one that sends response length 0, which for
		// HttpServer means a chunked body of unknown length.
		server.createContext("/tracks/0/stream", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[210000]);
			}
		});
		open("{\"showDown\": {\"default\": \"true\"}}");
		search("big");
		rows().get(0).findViewWithTag("download").performClick();
		waitForTasks();
		assertEquals(210000, new File(musicDir(), "Big Song.mp3").length());
		assertEquals(Color.GREEN, background(rows().get(0)));
	}

	@Test
	public void downloadErrors() throws Exception {
		// With failureShowDialog at 1, the single failed download later in this test is followed
		// by the multiError dialog.
		open("{\"showDown\": {\"default\": \"true\"}, \"failureShowDialog\": 1}");
		search("song");
		rows().get(0).findViewWithTag("download").performClick();
		// A second download started while the first is running is refused with the max_sim_reach
		// toast.
		rows().get(1).findViewWithTag("download").performClick();
		assertEquals(activity.getString(R.string.max_sim_reach), ShadowToast.getTextOfLatestToast());
		waitForTasks();

		// Downloading Big Song again after it was saved brings up the file_exists dialog.
		rows().get(0).findViewWithTag("download").performClick();
		waitForTasks();
		assertTrue(dialogTexts(latestDialog()).contains(activity.getString(R.string.file_exists)));

		// Short Song's download fails: no file remains, the row turns red, and the hasError toast
		// and multiError dialog show.
		LinearLayout shortRow = rows().get(2);
		shortRow.findViewWithTag("download").performClick();
		waitForTasks();
		assertFalse(new File(musicDir(), "Short Song.mp3").exists());
		assertEquals(Color.RED, background(shortRow));
		assertEquals(activity.getString(R.string.hasError), ShadowToast.getTextOfLatestToast());
		assertTrue(dialogTexts(latestDialog()).contains(activity.getString(R.string.multiError)));
	}

	@Test
	public void downloadButtonShowsTheTitleWhenDownloadsAreOff() throws Exception {
		open(null);
		search("big");
		rows().get(0).findViewWithTag("download").performClick();
		// With downloads off, the button only shows a dialog naming the track and saves nothing.
		assertTrue(dialogTexts(latestDialog()).contains("Big Song"));
		assertFalse(new File(musicDir(), "Big Song.mp3").exists());
	}

	@Test
	public void nativeAdsFollowEveryNativeStepResults() throws Exception {
		// With nativeStep 2 an ad view follows every two tracks, so four tracks give six children,
		// with ads at indexes 2 and 5.
		open("{\"nativeId\": \"native\", \"nativeStep\": 2}");
		search("song");
		// The extra idle lets the ad load callbacks add their views.
		idle();
		ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.results)).getChildAt(0);
		assertEquals(6, list.getChildCount());
		for (int i : new int[]{2, 5}) {
			assertFalse(list.getChildAt(i).getTag() instanceof Track);
			assertEquals(Arrays.asList("Ad"), texts(list.getChildAt(i)));
		}
		// The separate native_ad container also gets an ad.
		assertEquals(Arrays.asList("Ad"), texts(activity.findViewById(R.id.native_ad)));
	}
}
