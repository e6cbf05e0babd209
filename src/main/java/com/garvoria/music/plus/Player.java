/*
 * Shows the playlist and playback controls and drives MusicService through a binding. The song
 * list arrives in a static list set before launch. Once the service connects, applyIntent pushes
 * that list to the service, loads the position named by the "newPlay"/"position" extras, and
 * starts a background thread that polls the player every 500 ms and updates the views on the UI
 * thread. Lifecycle methods flip the shared running flag that ends this thread and publish the
 * service to MainActivity. Ads are configured from the first object in MainActivity's config
 * array: a banner, a native ad, and interstitials shown on start, by chance, or after counted
 * resumes and list taps.
 */
package com.garvoria.music.plus;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Player extends android.support.v7.app.AppCompatActivity {
    /**
     * Static, so it outlives activity instances; callers set it before starting Player with
     * "newPlay", and the adapter reads it directly.
     */
    private static List<String> songList = new ArrayList<>();
    public static void setSongs(List<String> songs) {
        Player.songList = new ArrayList<>(songs);
    }

    /**
     * The counters are static and shared by all Player instances, so counts carry across
     * recreation, and setupAds resets them from config. With interval 3, four calls take the
     * counter to 2, 1, 0 and -1; at -1 an interstitial shows and the counter returns to 3, so one
     * ad appears per four calls.
     */
    private static int shortAdInterval = 3;
    private static int longAdInterval = 6;
    private static int shortAdCounter = shortAdInterval;
    private static int longAdCounter = longAdInterval;

    private Player activity = null;
    private MusicService service = null;
    private ImageButton playButton = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) iBinder;

            service = binder.getService();
            // applyIntent needs the service, so it runs here on the first bind and from onStart on
            // later starts.
            serviceBound = true;
            MainActivity.setMusicService(service);
            System.out.println("Music service connected");

            applyIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            serviceBound = false;
            MainActivity.setMusicService(null);
            System.out.println("Music service disconnected");
        }
    };

    private boolean serviceBound = false;
    private NonScrollListView playerList = null;
    private Player.SongListAdapter adapter = new Player.SongListAdapter();

    /**
     * running is cleared by onPause and onDestroy to end the polling loop; threadRunning lets
     * startProgressUpdates start at most one polling thread at a time.
     */
    private AtomicBoolean running = new AtomicBoolean(true);
    private AtomicBoolean threadRunning = new AtomicBoolean(false);
    private SeekBar seekBar = null;
    private TextView durationView = null;
    private TextView currentTimeView = null;
    private TextView titleView = null;

    /**
     * Removing the extras after reading them means that when onStart runs this again, the same
     * song is not reloaded. Position -1 keeps the current track.
     */
    private void applyIntent() {
        Intent previousIntent = getIntent();

        if (previousIntent.getBooleanExtra("newPlay", false)) {
            previousIntent.removeExtra("newPlay");

            service.setSongs(songList);

            int position = previousIntent.getIntExtra("position", -1);
            if (position != -1) {
                previousIntent.removeExtra("position");
                service.loadSong(position);
            }
        }

        // Refreshes the rows from songList and makes sure polling is running.
        adapter.notifyDataSetChanged();
        startProgressUpdates();
    }

    private RemoteConfig configLoader = new RemoteConfig();
    private BannerAd bannerAd = null;
    private InterstitialManager interstitialAd = null;
    private String nativeId = "";
    private NativeAd nativeAd = null;
    private int nativeSize = 0;

    private void setupAds() {
        // If the config cannot be read, the empty object makes every lookup below fail, and each
        // lookup sits in its own try so that its default survives.
        JSONObject config = new JSONObject();
        try {
            config = configLoader.getConfig().getJSONObject(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bannerAd = new BannerAd(this, (ViewGroup) findViewById(R.id.banner_ad), null);
        bannerAd.configure(config).load();

        interstitialAd = new InterstitialManager(this);
        interstitialAd.configure(config);

        try {
            shortAdInterval = config.getInt("numShortPlayer");
            shortAdCounter = shortAdInterval;
        } catch (Exception e) {

        }

        try {
            longAdInterval = config.getInt("numLongPlayer");
            longAdCounter = longAdInterval;
        } catch (Exception e) {

        }

        try {
            nativeSize = config.getInt("nativeSizePlayer");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            nativeId = config.getString("nativeId");
        } catch (Exception e) {

        }

        // The native ad loads only when an id is configured. Once loaded, it is rendered at the
        // size that nativeSize selects from MainActivity.adSizes, and any render failure is
        // printed.
        if (nativeId != null && !nativeId.isEmpty()) {
            final ViewGroup nativeContainer = (ViewGroup) findViewById(R.id.native_ad);

            nativeAd = new NativeAd(this, nativeId);
            final Player player = this;

            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    nativeContainer.removeAllViews();
                    try {
                        nativeContainer.addView(NativeAdView.render(player, (NativeAd) ad, MainActivity.adSizes[nativeSize]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });

            nativeAd.loadAd();
        }

        int crossChance = 0;
        try {
            crossChance = config.getInt("viewCrossPlayer");
        } catch (Exception e) {

        }

        // nextInt(100) gives 0..99, so crossChance works as a percentage: 25 shows the cross promo
        // in about a quarter of setups, 0 never shows it and 100 always does.
        if (new Random().nextInt(100) < crossChance) {
            interstitialAd.showCrossPromo();
        }

        boolean interOnStart = false;
        try {
            interOnStart = config.getBoolean("viewInterPlayer");
        } catch (Exception e) {

        }

        if (interOnStart) {
            showInterstitial();
        }
    }

    private void showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    /**
     * Called from onResume, so resumes count toward the short interval.
     */
    private void countShortAd() {
        --Player.shortAdCounter;
        if (Player.shortAdCounter < 0) {
            Player.shortAdCounter = Player.shortAdInterval;
            showInterstitial();
        }
    }

    /**
     * Called on each playlist tap, so taps count toward the long interval.
     */
    private void countLongAd() {
        --Player.longAdCounter;
        if (Player.longAdCounter < 0) {
            Player.longAdCounter = Player.longAdInterval;
            showInterstitial();
        }
    }

    // Polls the player every 500 ms and refreshes the seek bar, times, title and play button
    private void startProgressUpdates() {
        // Starts a thread only when none is marked as running; the thread clears the mark when it
        // exits.
        if (threadRunning.compareAndSet(false, true)) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends once running is false, which onPause and onDestroy set.
                    // onStart and onResume set it true again.
                    while (running.get()) {
                        if (service != null && service.getPlayer() != null && service.getPlayer().isPlaying()) {
                            final int duration = service.getPlayer().getDuration();
                            final int position = service.getPlayer().getCurrentPosition();
                            // For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds,
                            // which prints as "2:05".
                            final String positionText = String.format(Locale.US, "%d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(position),
                                    TimeUnit.MILLISECONDS.toSeconds(position) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position))
                            );
                            final String durationText = String.format(Locale.US, "%d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(duration),
                                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
                            );
                            final String title = service.getCurrentSongName();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Float division gives a percentage: 30000 of 120000 ms sets
                                    // progress to 25.
                                    seekBar.setProgress((int) ((float) position / duration * 100));
                                    currentTimeView.setText(positionText);
                                    durationView.setText(durationText);
                                    titleView.setText(title);
                                    playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    playButton.setBackgroundResource(android.R.drawable.ic_media_play);
                                }
                            });
                        }

                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Clearing the mark lets the next startProgressUpdates call start a fresh
                    // thread.
                    threadRunning.set(false);
                }
            })).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        activity = this;

        // The service is started before binding with flags 0, which carry no BIND_AUTO_CREATE, so
        // it exists for the binding and keeps running after unbinding.
        if (!serviceBound) {
            System.out.println("Music service not set, initializing");
            Intent intent = new Intent(this, MusicService.class);
            startService(intent);
            bindService(intent, serviceConnection, 0);
        } else {
            MainActivity.setMusicService(service);
            applyIntent();
        }

        playerList = (NonScrollListView) findViewById(R.id.playerSongList);
        playerList.setAdapter(adapter);
        playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A tap before the service connects leaves service null; the resulting exception
                // is caught, and the tap still counts toward the long ad.
                try {
                    service.loadSong(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                countLongAd();
            }
        });

        LinearLayout seekLayout = (LinearLayout) findViewById(R.id.seek);
        seekBar = (SeekBar) seekLayout.findViewWithTag("bar");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean change) {
                try {
                    // Only user drags seek. The poller's setProgress calls pass false, so they do
                    // not move playback. For example, 40 on a 200000 ms track seeks to 80000.
                    if (change && serviceBound) {
                        int duration = service.getPlayer().getDuration();
                        if (duration > 0) {
                            service.getPlayer().seekTo((int) (duration * (i / 100.0f)));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    seekBar.setProgress(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        durationView = (TextView) seekLayout.findViewWithTag("duration");
        currentTimeView = (TextView) seekLayout.findViewWithTag("currentTime");
        titleView = (TextView) findViewById(R.id.title);

        playButton = (ImageButton) findViewById(R.id.play_button);

        // The config must be set before setupAds reads it.
        configLoader.setConfig(MainActivity.configArray);
        setupAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.player_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        running.set(false);

        // A paused or stopped player makes the service reset and shut down; a playing one keeps
        // the service running in the foreground, and only the binding is dropped.
        if (serviceBound) {
            if (!service.getPlayer().isPlaying()) {
                service.resetPlayer();
                service.stopSelf();
                service.onDestroy();
            }

            unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent lets the next applyIntent, from onStart, read its extras.
        setIntent(intent);
        MainActivity.setMusicService(service);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(this, MainActivity.class);
        // Search opens MainActivity at page 0 and files at page 1; any other item opens it without
        // a page extra.
        switch (item.getItemId()) {
            case R.id.search:
                intent.putExtra("page", 0);
                break;
            case R.id.files:
                intent.putExtra("page", 1);
                break;
        }

        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Clearing the flag ends the polling thread after its current sleep.
        running.set(false);
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling restarts here because onPause stopped it; each resume also counts toward the
        // short interstitial.
        running.set(true);
        startProgressUpdates();
        if (bannerAd != null) {
            bannerAd.resume();
        }

        countShortAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        running.set(true);

        // On a restart with a live binding, the service is published again and any new intent
        // extras are applied.
        if (serviceBound) {
            MainActivity.setMusicService(service);
            applyIntent();
        }
    }

    private class SongListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return Player.songList.size();
        }

        @Override
        public Object getItem(int i) {
            return Player.songList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each call inflates a fresh row and ignores the recycled view.
            RelativeLayout item = (RelativeLayout) getLayoutInflater().inflate(R.layout.song, null);

            TextView titleView = (TextView) item.findViewWithTag("name");
            titleView.setText(Player.songList.get(i));

            return item;
        }
    }

    public void playNext(View view) {
        // The controls do nothing until the service is bound.
        if (serviceBound) {
            service.playNext();
        }
    }

    public void playPause(View view) {
        if (serviceBound) {
            service.playPause();
        }
    }

    public void playPrev(View view) {
        if (serviceBound) {
            service.playPrev();
        }
    }
}
