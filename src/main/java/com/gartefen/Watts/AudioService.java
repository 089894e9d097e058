package com.gartefen.Watts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: an asset, a file from the download cache, a
 * remote file or a live stream. Activities bind to it with the START action and send PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS; it reports to them through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PLAY = "com.gartefen.Watts.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.gartefen.Watts.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.gartefen.Watts.audio.action.STOP";
    private static final String ACTION_NEXT = "com.gartefen.Watts.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.gartefen.Watts.audio.action.PREVIOUS";

    /** Sent in every STATE_CHANGED; set by the activities (0 audio list, 2 podcast) or by PLAY. */
    public int playerType;

    /** The playlist index of the track being played, -1 before the first one. */
    public int trackIndex = -1;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /** The SEEK_TO of the PLAY that is preparing, or -1. */
    private int seekOnPrepare = -1;

    /** Tells which remote files are in the download cache, and where. */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound with the START action the activities use for the cache too.
        bindService(new Intent("com.gartefen.Watts.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX the playlist's current track plays; without a PLAYER_TYPE the
            // field set by the activity stays.
            playerType = intent.getIntExtra("com.gartefen.Watts.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("com.gartefen.Watts.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            // -1, a list where no track has been chosen yet, plays the first track.
            play(Math.max(index, 0), intent.getIntExtra("com.gartefen.Watts.extra.SEEK_TO", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition(player.getCurrentPosition());
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                releasePlayer();
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                releasePlayer();
                play(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's track at the index. A PLAY for the track already playing or paused
     * resumes it (and seeks when SEEK_TO is 0 or more); any other track is prepared from the start
     * or from SEEK_TO.
     */
    private void play(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) return;
        playlist.setCurrentIndex(index);
        trackIndex = index;
        if (player != null && item.isSameItem(currentItem)
                && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            if (seekTo >= 0) seekTo(seekTo);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }

        releasePlayer();
        mark(currentItem, CacheItem.CacheState.STOPPED);
        currentItem = item;
        seekOnPrepare = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder, if it has one.
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else if (cacheService != null && cacheService.isCached(item.url)) {
                player.setDataSource(cacheService.getFilePath(item.url));
                streaming = false;
            } else {
                player.setDataSource(item.url);
                streaming = true;
            }
        } catch (IOException e) {
            fail();
            return;
        }

        Intent trackChanged = newBroadcast("com.gartefen.Watts.broadcast.TRACK_CHANGED");
        trackChanged.putExtra("com.gartefen.Watts.extra.TRACK_INDEX", index);
        sendBroadcast(trackChanged);
        Intent textChanged = newBroadcast("com.gartefen.Watts.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra("com.gartefen.Watts.extra.NOW_PLAYING_TEXT", getTrackTitle());
        sendBroadcast(textChanged);
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (seekOnPrepare > 0) mp.seekTo(seekOnPrepare);
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist moves on by its repeat mode and order, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex(), -1);
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Stops, then reports the error; the error text names the track. */
    private void fail() {
        stop();
        Intent error = newBroadcast("com.gartefen.Watts.broadcast.ERROR");
        error.putExtra("com.gartefen.Watts.extra.ERROR_MESSAGE", getString(R.string.error_message, getTrackTitle()));
        sendBroadcast(error);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The state is kept in the playlist too, and broadcast with the player type and item. The
     * item's mark in the cache follows it, by the rule of the podcast list's CacheStatusTask.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        if (newState == PlaybackState.Playing) {
            mark(currentItem, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        } else if (newState == PlaybackState.Paused) {
            mark(currentItem, CacheItem.CacheState.PAUSED);
        } else if (newState == PlaybackState.Stopped) {
            mark(currentItem, CacheItem.CacheState.STOPPED);
        }
        Intent intent = newBroadcast("com.gartefen.Watts.broadcast.STATE_CHANGED");
        intent.putExtra("com.gartefen.Watts.extra.STATE", newState.name());
        intent.putExtra("com.gartefen.Watts.extra.PLAYER_TYPE", playerType);
        intent.putExtra("com.gartefen.Watts.extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    private void mark(AudioItem item, CacheItem.CacheState cacheState) {
        if (cacheService != null && item != null) cacheService.setItemStatus(item.url, cacheState);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast("com.gartefen.Watts.broadcast.POSITION_CHANGED");
        intent.putExtra("com.gartefen.Watts.extra.SEEK_POSITION", position);
        intent.putExtra("com.gartefen.Watts.extra.FILE", getCurrentItem().url);
        sendBroadcast(intent);
    }

    /** Broadcasts carry category DEFAULT, as the app's other broadcasts do. */
    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track being played keeps playing; the new playlist is used from the next PLAY on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Ignored: every track starts once it is prepared. */
    public void setPlayOnLoad(boolean playOnLoad) {
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    /** True once a track is prepared, so it has a position and a duration. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the current track comes from the network, not from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The position in milliseconds, or -1 without a prepared track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    /** The track played last, or an empty item that matches no track. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The current track's title, its URL without one, or the "no track" text. */
    public String getTrackTitle() {
        if (currentItem == null) return getString(R.string.no_track);
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
