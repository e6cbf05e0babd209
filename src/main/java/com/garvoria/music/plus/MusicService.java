/*
 * Plays MP3 files from the public Music directory through one MediaPlayer, keeping a playlist of
 * file names, the index of the loaded track and a foreground notification with previous,
 * play/pause and next buttons. Activities bind through MusicBinder, hand over a playlist with
 * setSongs and start a track with loadSong, which prepares asynchronously so that the prepared
 * listener starts playback and refreshes the notification. The notification buttons send intents
 * back to this service with an "action" extra, which onStartCommand dispatches to playPrev,
 * playPause or playNext. The player exists only between onCreate and onDestroy, and the methods
 * that use it without a null check rely on that window. Audio focus changes restore or lower the
 * volume, pause playback, or drop foreground state.
 */
package com.garvoria.music.plus;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Created in onCreate, then reset, released and set to null in onDestroy.
     */
    private MediaPlayer player = null;
    /**
     * Holds file names relative to musicDir; loadSong joins them to it with "/".
     */
    private List<String> songs = new ArrayList<>();
    /**
     * Set by loadSong to any requested position, including an invalid one; playNext and playPrev
     * move it by one only while it stays within 0..size-1.
     */
    private int currentIndex = 0;
    private String musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();

    /**
     * These values travel in the "action" extra and double as PendingIntent request codes, which
     * keeps the three button intents distinct.
     */
    final int actionPlayPause = 1, actionPrev = 2, actionNext = 3;

    public class MusicBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    private final int serviceMode = 1;
    /**
     * Every startForeground call uses this id, so each one replaces the single notification
     * instead of adding another.
     */
    private final int notificationId = 1337;
    private final IBinder binder = new MusicBinder();

    /**
     * Rebuilds the notification so the play/pause icon and the song name match the player's
     * current state.
     */
    private void updateForeground() {
        startForeground(notificationId, buildNotification());
    }

    /**
     * Tapping the notification opens Player; on Jelly Bean and later it also gets three buttons
     * that start this service. Before Jelly Bean, getNotification is used because Builder.build()
     * does not exist there.
     */
    private Notification buildNotification() {
        Notification notification;

        int buttonIcon;
        if (getPlayer().isPlaying()) {
            buttonIcon = android.R.drawable.ic_media_pause;
        } else {
            buttonIcon = android.R.drawable.ic_media_play;
        }

        Intent notificationIntent = new Intent(this, Player.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(this)
            .setSmallIcon(android.R.drawable.ic_media_play).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
            .setTicker(getResources().getString(R.string.playing))
            .setWhen(System.currentTimeMillis())
            .setContentTitle(getResources().getString(R.string.app_name))
            .setContentText(getCurrentSongName())
            .setOngoing(true).setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            Intent intentPlay = new Intent(this, MusicService.class);
            intentPlay.putExtra("action", actionPlayPause);

            Intent intentPrev = new Intent(this, MusicService.class);
            intentPrev.putExtra("action", actionPrev);

            Intent intentNext = new Intent(this, MusicService.class);
            intentNext.putExtra("action", actionNext);

            // Intent extras do not count when the system matches PendingIntents, so the request
            // codes 1, 2 and 3 keep the three apart; FLAG_UPDATE_CURRENT rewrites the extras of
            // one that already exists.
            PendingIntent pendingPlay = PendingIntent.getService(this, actionPlayPause, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingPrev = PendingIntent.getService(this, actionPrev, intentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingNext = PendingIntent.getService(this, actionNext, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);

            // Each API level gets the action form it supports: Icon-based Action.Builder from M,
            // int-icon Action.Builder from KitKat Watch, and Builder.addAction from Jelly Bean.
            // The buttons are added as previous, play/pause, next.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_previous), "", pendingPrev).build());
                builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, buttonIcon), "", pendingPlay).build());
                builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_next), "", pendingNext).build());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "", pendingPrev).build());
                builder.addAction(new Notification.Action.Builder(buttonIcon, "", pendingPlay).build());
                builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "", pendingNext).build());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.addAction(android.R.drawable.ic_media_previous, "", pendingPrev);
                builder.addAction(buttonIcon, "", pendingPlay);
                builder.addAction(android.R.drawable.ic_media_next, "", pendingNext);
            }

            notification = builder.build();
        }

        return notification;
    }

    public MusicService() {

    }

    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Strips every ".mp3" from the entry, so "track.mp3" gives "track". Any failure, such as an
     * index outside an empty list, gives "".
     */
    public String getSongName(int index) {
        String songName = "";
        try {
            songName = getSongs().get(index);
            songName = songName.replace(".mp3", "");
        } catch (Exception e) {
            e.printStackTrace();
            songName = "";
        }
        return songName;
    }
    /**
     * Resets the player only when it is playing. A non-null list is copied, so later changes by
     * the caller do not reach the playlist; null empties it.
     */
    public void setSongs(List<String> songs) {
        if (player.isPlaying()) {
            player.reset();
        }

        if (songs == null) {
            this.songs.clear();
        } else {
            this.songs = new ArrayList<>(songs);
        }

        System.out.println("Songs: " + songs);
    }

    public List<String> getSongs() {
        return songs;
    }

    /**
     * Resets the player and records the position before opening the file, so a failing load still
     * moves currentIndex. Playback itself begins in the prepared listener set up in onCreate.
     */
    public void loadSong(int position) {
        player.reset();
        currentIndex = position;
        try {
            String songPath = musicDir + "/" + getSongs().get(position);
            File file = new File(songPath);

            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                // The finally block closes the stream whether or not setDataSource throws.
                player.setDataSource(fileInputStream.getFD());
            } finally {
                fileInputStream.close();
            }
            // A missing file or bad index is printed here and leaves the player reset.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCurrentSongName() {
        return getSongName(currentIndex);
    }

    /**
     * Refreshing the notification flips its button to the play icon.
     */
    public void pause() {
        player.pause();
        updateForeground();
    }

    /**
     * Refreshing the notification flips its button to the pause icon.
     */
    public void play() {
        player.start();
        updateForeground();
    }

    public void resetPlayer() {
        player.reset();
    }

    /**
     * Regaining focus restores full volume and re-enters foreground. Permanent loss leaves
     * foreground but keeps the notification. Ducking lowers the volume to 10% only while playing.
     * A transient loss pauses playback.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        System.out.println("Music service onAudioFocusChange");

        if (getPlayer() != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    System.out.println("Music service AUDIOFOCUS_GAIN");
                    getPlayer().setVolume(1.0f, 1.0f);
                    startForeground(notificationId, buildNotification());
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    System.out.println("Music service AUDIOFOCUS_LOSS");
                    stopForeground(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    System.out.println("Music service AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    if (getPlayer().isPlaying()) {
                        getPlayer().setVolume(0.1f, 0.1f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    System.out.println("Music service AUDIOFOCUS_LOSS_TRANSIENT");
                    if (getPlayer().isPlaying()) {
                        pause();
                    }
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once for the service's lifetime and given back in onDestroy.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        System.out.println("Music service onCreate");
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // prepareAsync in loadSong ends here, so a loaded track starts as soon as it is ready.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                player.start();
                updateForeground();
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mediaPlayer.reset();
                return true;
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // With an empty playlist the player is only stopped; otherwise it is reset and
                // playNext advances to the next track.
                if (getSongs().isEmpty()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                } else {
                    mediaPlayer.reset();
                    playNext();
                }
            }
        });

        // Going foreground at creation keeps the service alive after the activity is gone; the
        // first notification shows the play icon.
        startForeground(notificationId, buildNotification());
    }

    @Override
    public void onDestroy() {
        System.out.println("Music service onDestroy");
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
        ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        if (player != null) {
            player.reset();
            player.release();
            // With the player set to null, onAudioFocusChange ignores any later callbacks.
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("Music service onStartCommand");
        // -1 marks a plain start, such as the one from Player, which carries no action.
        int action = intent.getIntExtra("action", -1);
        if (action != -1) {
            intent.removeExtra("action");
            switch (action) {
                case actionPlayPause:
                    playPause();
                    break;
                case actionPrev:
                    playPrev();
                    break;
                case actionNext:
                    playNext();
                    break;
            }
        }

        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    /**
     * With 3 songs and currentIndex 1, this moves to 2 and loads it; at index 2 it pauses and
     * rewinds instead of wrapping around to the first song.
     */
    public void playNext() {
        if (currentIndex < getSongs().size() - 1) {
            currentIndex++;
            loadSong(currentIndex);
        } else {
            pause();
            player.seekTo(0);
        }
    }

    public void playPause() {
        if (player.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void playPrev() {
        // Within the first 5 seconds go to the previous song, otherwise restart the current one
        if (player.getCurrentPosition() < 5000) {
            // At index 0 there is no previous song, so the current one is paused and rewound. For
            // example, at 3200 ms on index 2 this loads index 1, while at 7000 ms it only rewinds.
            if (currentIndex > 0) {
                currentIndex--;
                loadSong(currentIndex);
            } else {
                pause();
                player.seekTo(0);
            }
        } else {
            player.seekTo(0);
        }
    }
}
