/*
 * Robolectric tests for the files page and for the Player screen, which is backed by a
 * MusicService controller. setUp creates three empty MP3 files and one text file in the music
 * directory and clears MainActivity.configArray, so no ad or promo shows unless a test sets a
 * config. Player gets its song list through the static Player.setSongs and its newPlay and
 * position extras from the intent. Tests then drive its buttons, seek bar, song list and
 * notification actions, and check the service's MediaPlayer and current song name. tearDown
 * destroys the player, the service and the main activity in that order, then clears the static
 * music service.
 */
package com.garvoria.music.plus;

import static com.garvoria.music.plus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The files page, deleting, and playing local files in Player through MusicService. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {
	private ActivityController<MainActivity> main;
	private ActivityController<Player> player;
	private ServiceController<MusicService> service;

	@Before
	public void setUp() throws Exception {
		grantStorage();
		// Played media is treated as lasting 60000 ms; the seek and auto-advance checks in
		// playerControls depend on that length.
		mediaLasts(60000);
		for (String name : new String[]{"A.mp3", "B.mp3", "C.mp3", "notes.txt"}) {
			new File(musicDir(), name).createNewFile();
		}
		// Resets the static config, so the value set by
		// playerShowsBannerAndCrossPromoFromTheConfig does not reach other tests.
		MainActivity.configArray = null;
		com.a.a.a_2.events.clear();
	}

	@After
	public void tearDown() {
		if (player != null) player.pause().stop().destroy();
		if (service != null) service.destroy();
		if (main != null) main.pause().stop().destroy();
		// The music service reference is static on MainActivity, so it is cleared for the next
		// test.
		MainActivity.setMusicService(null);
	}

	private ListView openFilesPage() throws Exception {
		main = launch(null);
		shadowOf(main.get()).clickMenuItem(R.id.files);
		// Runs 100 ms of main-looper time so the page switch and file listing complete.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		return main.get().findViewById(R.id.listView);
	}

	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<>();
		// The copy is sorted so assertions do not depend on the order of the directory listing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((String) list.getAdapter().getItem(i));
		Collections.sort(items);
		return items;
	}

	private MediaPlayer mediaPlayer() {
		return service.get().getPlayer();
	}

	/** Plays A, B, C from the first, as MainActivity.playLocalFile starts Player. */
	private void playSongs() {
		// The service controller is created before Player starts, so Player's bind can reach it.
		service = bindableService();
		Player.setSongs(Arrays.asList("A.mp3", "B.mp3", "C.mp3"));
		player = startPlayer(new Intent(app(), Player.class).putExtra("newPlay", true).putExtra("position", 0));
	}

	/**
	 * Clicks a sibling of the given view. For R.id.play_button, index 0 is previous, 1 is
	 * play/pause and 2 is next, as playerControls shows.
	 */
	private void click(int id, int sibling) {
		((ViewGroup) player.get().findViewById(id).getParent()).getChildAt(sibling).performClick();
		idle();
	}

	@Test
	public void filesPageListsTheMp3Files() throws Exception {
		assertEquals(Arrays.asList("A.mp3", "B.mp3", "C.mp3"), items(openFilesPage()));
	}

	@Test
	public void deleteButtonDeletesThatFile() throws Exception {
		ListView list = openFilesPage();
		// Row child 1 is the delete button, and the name comes from the view tagged "name", so the
		// file checked is the one that row shows.
		View row = list.getChildAt(0);
		String name = ((TextView) row.findViewWithTag("name")).getText().toString();
		((ViewGroup) row).getChildAt(1).performClick();
		assertFalse(new File(musicDir(), name).exists());
		assertFalse(items(list).contains(name));
		assertEquals(2, items(list).size());
		assertEquals(main.get().getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingAFileOpensPlayerWhichPlaysIt() throws Exception {
		ListView list = openFilesPage();
		// The tap only requests Player; the test reads that intent and starts Player itself, with
		// the service already bound.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Player.class.getName(), intent.getComponent().getClassName());
		assertTrue(com.a.a.a_2.events.contains("Player"));
		service = bindableService();
		player = startPlayer(intent);
		// The expected name is the list item without .mp3, which is how the service reports song
		// names.
		String song = ((String) list.getAdapter().getItem(1)).replace(".mp3", "");
		assertTrue(mediaPlayer().isPlaying());
		assertEquals(song, service.get().getCurrentSongName());
		assertEquals(3, ((ListView) player.get().findViewById(R.id.playerSongList)).getAdapter().getCount());
		TextView title = player.get().findViewById(R.id.title);
		// The title is filled in asynchronously, so this polls up to 100 times at 50 ms, about
		// five seconds, before comparing.
		for (int i = 0; i < 100 && title.getText().length() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(song, title.getText().toString());
		// A positive max shows the seek bar has received the track length.
		assertTrue(((SeekBar) player.get().findViewById(R.id.seek).findViewWithTag("bar")).getMax() > 0);
	}

	@Test
	public void playerControls() throws Exception {
		playSongs();
		click(R.id.play_button, 1);
		assertFalse(mediaPlayer().isPlaying());
		click(R.id.play_button, 1);
		assertTrue(mediaPlayer().isPlaying());

		// Next goes from A to B; two more nexts reach C, the last song, where the extra next
		// leaves it on C and stopped.
		click(R.id.play_button, 2);
		assertEquals("B", service.get().getCurrentSongName());
		click(R.id.play_button, 2);
		click(R.id.play_button, 2);
		assertEquals("C", service.get().getCurrentSongName());
		assertFalse(mediaPlayer().isPlaying());

		// Play resumes C and previous goes to B. After six seconds of B, previous restarts B from
		// under 1000 ms instead of going back to A.
		click(R.id.play_button, 1);
		click(R.id.play_button, 0);
		assertEquals("B", service.get().getCurrentSongName());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		click(R.id.play_button, 0);
		assertEquals("B", service.get().getCurrentSongName());
		assertTrue(mediaPlayer().getCurrentPosition() < 1000);

		SeekBar bar = player.get().findViewById(R.id.seek).findViewWithTag("bar");
		// A user move to 50 seeks to 30000 ms, half of the 60000 ms track.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		idle();
		assertEquals(30000, mediaPlayer().getCurrentPosition(), 100);

		// 30000 ms plus 31 s passes B's 60000 ms end, so the service moves on to C and keeps
		// playing.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("C", service.get().getCurrentSongName());
		assertTrue(mediaPlayer().isPlaying());

		((ListView) player.get().findViewById(R.id.playerSongList)).performItemClick(null, 0, 0);
		// After the tap on position 0 of the player's list, idle lets the switch to A finish.
		idle();
		assertEquals("A", service.get().getCurrentSongName());
	}

	@Test
	public void controlsDoNothingWhileTheServiceIsNotConnected() throws Exception {
		// MusicService cannot be bound, so Player never connects; clicking all three controls must
		// still not throw.
		shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), MusicService.class));
		player = startPlayer(new Intent(app(), Player.class).putExtra("newPlay", true).putExtra("position", 0));
		for (int sibling = 0; sibling < 3; sibling++) {
			click(R.id.play_button, sibling);
		}
	}

	/** Delivers the intent of the foreground notification's button (prev, play, next) as the system does. */
	private void tapNotificationButton(int button) {
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		// Takes the intent saved in the pending intent of action button 0, 1 or 2 and passes it
		// straight to onStartCommand.
		service.get().onStartCommand(shadowOf(notification.actions[button].actionIntent).getSavedIntent(), 0, 1);
		idle();
	}

	@Test
	public void notificationButtonsReachTheService() throws Exception {
		playSongs();
		// Action 1 toggles between play and pause, action 2 is next and action 0 is previous.
		tapNotificationButton(1);
		assertFalse(mediaPlayer().isPlaying());
		tapNotificationButton(1);
		assertTrue(mediaPlayer().isPlaying());
		tapNotificationButton(2);
		assertEquals("B", service.get().getCurrentSongName());
		tapNotificationButton(0);
		assertEquals("A", service.get().getCurrentSongName());
	}

	@Test
	public void navigationBetweenPlayerAndMainActivity() throws Exception {
		main = launch(null);
		playSongs();
		shadowOf(player.get()).clickMenuItem(R.id.search);
		// The search menu item opens MainActivity with page 0, and files opens it with page 1.
		assertEquals(0, shadowOf(player.get()).getNextStartedActivity().getIntExtra("page", -1));
		shadowOf(player.get()).clickMenuItem(R.id.files);
		Intent files = shadowOf(player.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), files.getComponent().getClassName());
		assertEquals(1, files.getIntExtra("page", -1));

		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(main.get());
		main.get().onCreateOptionsMenu(menu);
		// Once a song is playing, MainActivity's menu shows showPlayer, and its intent carries
		// newPlay false.
		assertTrue(menu.findItem(R.id.showPlayer).isVisible());
		shadowOf(main.get()).clickMenuItem(R.id.showPlayer);
		Intent reopen = shadowOf(main.get()).getNextStartedActivity();
		assertFalse(reopen.getBooleanExtra("newPlay", true));
		// After two seconds of playback, Player receives that intent again; the song stays A and
		// the position stays at 2000 ms or more, so playback was not restarted.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		player.pause().stop();
		player.newIntent(reopen);
		player.restart().resume();
		idle();
		assertEquals("A", service.get().getCurrentSongName());
		assertTrue(mediaPlayer().getCurrentPosition() >= 2000);
	}

	@Test
	public void audioFocusPausesAndDucksTheService() throws Exception {
		playSongs();
		// The listener comes from the last focus request, made when the service started playing.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(mediaPlayer().isPlaying());
	}

	@Test
	public void playerShowsBannerAndCrossPromoFromTheConfig() throws Exception {
		// The config is set statically before Player starts, so Player reads it when it builds its
		// banner and cross promo.
		MainActivity.configArray = new JSONArray().put(new JSONObject("{\"bannerId\": \"banner\", \"crossName\": \"Our other app\", \"crossUrl\": \"market://details?id=other\", \"viewCrossPlayer\": 100}"));
		playSongs();
		assertEquals(Arrays.asList("Ad"), texts(player.get().findViewById(R.id.banner_ad)));
		assertTrue(dialogTexts(latestDialog()).contains("Our other app"));
	}
}
