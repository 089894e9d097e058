/*
 * Shows one podcast episode from a playlist and controls its playback and offline caching. onStart
 * binds an audio player service and an audio cache service and registers three broadcast
 * receivers; onStop undoes each of these. The track comes from the playlist manager or from the
 * service's own playlist, and loadTrack fills the header views before matching the status line,
 * seek bar and buttons to what the services report. Button, options-menu and context-menu actions
 * call a bound service directly or, while it is unbound, send it an intent. Broadcasts from the
 * player, the cache and the downloader update the screen only when they name the file at
 * trackIndex.
 */
package com.gartefen.Watts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartefen.Watts.AudioService.PlaybackState;
import com.gartefen.Watts.CacheItem.CacheState;

import java.util.Date;

public class Podcast20788_Episode extends AndromoActivity {
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        if (swatch != -1) {
            toolbarColor = swatch;

            // The music controls strip and the episode header get the same background as the
            // toolbar.
            LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
            v = (LinearLayout)findViewById(R.id.episode_header);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(tint);
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; } // custom color is applied by onToolbarSwatchReady(int, int)
    @Override
    protected boolean isDetailActivity() { return true; }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }
    @Override
    public String[] getParentClassNamesArray() {
        // This is the same class-name array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Being static, one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentNavChecker parentReachability = new AndromoActivity.ParentNavChecker();
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }
    /**
     * Position of this podcast's class name in the activity class array. It stays -1 until
     * onCreate searches, and also stays -1 when the name is absent. loadTrack passes it to
     * AppInfo.getIdentity.
     */
    int activityIndex = -1;
    /**
     * Replaced from PodcastPreferences on every onStart. The context menu's stream entry ignores
     * it and always asks for STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;  // Target behavior for "play"
    /**
     * Null until onStart, onNewIntent or the audio service connection supplies one. It may be
     * swapped for the service's own Playlist object when both describe the same list, so that
     * current index and playback state are shared.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. Only loadTrack changes it, and only for an index that has an
     * item. It is saved under the "Track" key so a recreated screen can reload the same episode.
     */
    private int trackIndex = -1;
    /**
     * Static and shared by all instances. It gates the download, cancel and delete entries in both
     * the options menu and the context menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * While this is false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareOption = false;
    /**
     * Flipped on every blink tick, so each tick shows the opposite state to the one before.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so delayed runnables posted to it run on the UI thread. The
     * deleted-file status restore depends on that.
     */
    private final Handler handler = new Handler();
    /**
     * The four menu item references are captured in onCreateOptionsMenu and stay null until the
     * menu exists, which is why every use checks them first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The view references below are looked up lazily by their setters. statusText and seekBar are
     * cleared in onStop, so they are found again after a restart.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Only set when the toolbar swatch callback delivers a real color.
     */
    private int toolbarColor;
    /**
     * Default tint, used until applyTint resolves a theme color or receives one from the swatch
     * callback.
     */
    private int tintColor = 0xDFFFFFFF;

    // Music service connection
    private AudioService audioService;
    /**
     * serviceBindPending is set when bindService is requested, and serviceBound is set once the
     * connection arrives. onStart binds only when both are false, so the connection is never
     * requested twice. onStop clears both, but only once the bind has completed.
     */
    private boolean serviceBound, serviceBindPending;
    private AudioServiceReceiver audioReceiver;

    // File downloader receiver
    private FileDownloaderReceiver fileDownloadReceiver;

    // Audio cache service connection
    private AudioCacheService cacheService;
    /**
     * Same pair of flags as for the audio service. onStop unbinds when either flag is set, so a
     * request still waiting for its callback is released too.
     */
    private boolean cacheServiceBound, cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts playback in the current playMode. It is attached to the play button, and to the
     * buttons container while nothing is playing.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            Podcast20788_Episode.this.playEpisode(playMode);
        }
    }

    /**
     * Sends a pause, which pausePlayback only does when the service is on this screen's track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            Podcast20788_Episode.this.pausePlayback();
        }
    }
    /**
     * Single shared instances, so updatePlayPauseButtons can swap the container's listener without
     * allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the audio service; get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();

            // The binder exposes the service through serviceRef. If get() yields null, the
            // connection is ignored and serviceBound stays false.
            if (audioService != null) {
                serviceBound = true;

                // The sync runs before the playlists are reconciled, so its same-track check
                // compares the service against this screen's playlist as it was before the service
                // was linked.
                syncWithService();

                // Sync playlist with the service
                if (playlist != null) {
                    // Reconciliation rules. A service playlist that matches ours replaces our
                    // object, so both sides share index and state. A different one that is
                    // Preparing, Playing or Paused is left alone. Any other non-empty service
                    // playlist is replaced by ours. An empty or missing service playlist is also
                    // replaced by ours.
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Use service playlist
                            playlist = servicePlaylist;
                        } else if (servicePlaylist.playbackState == PlaybackState.Preparing || servicePlaylist.playbackState == PlaybackState.Playing || servicePlaylist.playbackState == PlaybackState.Paused) {
                            // Do nothing - don't mess up what's in progress
                        } else {
                            // Service playlist was stopped - update the service
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value the audio receiver requires before it
                            // treats a state broadcast as belonging to this screen.
                            audioService.playerType = 2;
                        }
                    } else {
                        // No current playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so that go-to-current visibility reflects the
                    // newly linked service playlist.
                    supportInvalidateOptionsMenu();

                    // If the service is paused on the very item this screen shows, the time
                    // display stops blinking so the paused position stays readable.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == PlaybackState.Paused) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        if (nowPlayingItem != null && nowPlayingItem.isSameItem(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                } else {
                    // There is no playlist of our own here. The service's playlist is adopted only
                    // if it is non-empty, was set by player type 2, and records this class either
                    // by full name or by a fragment the name contains. The service's current track
                    // is then loaded.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                        String className = Podcast20788_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityClassNameFragment)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cacheServiceBound is set even when get() returns null; in that case the rest of the
            // set-up is skipped.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // The cache is switched to this podcast's file before any status or progress
                // lookup, so the calls that follow read this podcast's entries.
                cacheService.switchCache("Podcast20788_cache.dat");

                // Refreshes the status line, saved progress and menu for the track that was loaded
                // before the cache became available.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.url);
                        if (audioService != null) {
                            // When the audio service is playing this same track, its live position
                            // is kept and the saved cache progress is not applied. Without an
                            // audio service, the saved progress is always shown.
                            if (!isPlayingCurrent()) {
                                updateProgress(audioItem.url);
                            }
                        } else {
                            updateProgress(audioItem.url);
                        }
                    }
                    updateOptionsMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    // Handles blinking of the current time display
    private BlinkTask blinkController = new BlinkTask (new Runnable () {
            @Override
            public final void run() {
                // Does nothing until setCurrentTime has found timeCurrent. Each run flips the
                // visibility, so repeated runs make the current time blink.
                if (timeCurrent != null) {
                    if (blinkVisible) {
                        timeCurrent.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrent.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            } //public final void run()
        }); //blinkController

    /**
     * Posted on the seek bar's queue one second at a time. It re-posts itself only while the
     * service reports playing, so pausing, stopping, or onStop clearing seekBar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The bar and label are touched only when the service's playlist and track match this
            // screen. Another track's position never appears here, though the timer keeps running
            // while that track plays.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrent = isPlayingCurrent();
                if (isCurrent) {
                    int position = audioService.getPosition();
                    // Positions of zero or less are shown as 0:00 with an empty bar.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Run again in one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        } //public final void run()
    }; //progressUpdater

    // This receiver gets broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the player service's broadcasts. These are state changes, position ticks, track
         * changes and errors; the now-playing-text broadcast is accepted but leads to no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartefen.Watts.broadcast.STATE_CHANGED".equals(action)) {
                // Audio service's state changed - update the display
                String stateName = intent.getStringExtra("com.gartefen.Watts.extra.STATE");
                int playerType = intent.getIntExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 0);
                AudioItem nowPlayingItem = intent.getParcelableExtra("com.gartefen.Watts.extra.CURRENT_ITEM");

                // A state broadcast counts as this screen's only when all of these hold: player
                // type is 2, a playlist is loaded, the broadcast carries an item, the playlist's
                // current index equals trackIndex, and that item matches. Otherwise the screen
                // returns to a not-playing look. Example: the service plays index 3 while index 5
                // is shown, so 3 != 5 and the progress is reset.
                if (playerType != 2 || playlist == null || nowPlayingItem == null || playlist.getCurrentIndex() != trackIndex || !nowPlayingItem.isSameItem(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                } else {
                    // stateName must be the exact name of a PlaybackState constant, since valueOf
                    // throws for any other string, including null.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        syncWithService(); 
                        startBlink();
                        // resolveCacheState keeps a cache-specific label such as STREAMING or
                        // DOWNLOADED. PLAYING is shown only when the cache reports NONE or is
                        // unbound.
                        setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    } else if (state== PlaybackState.Paused) {
                        // Audio player paused
                        stopBlink();
                        setStatusText(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        // Audio player stopped
                        resetProgress();
                        startBlink();
                        setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        // Audio player preparing
                        startBlink();

                        // Buffering is shown only for remote items that are not cached, because a
                        // cached copy plays from local storage.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(item.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Re-evaluates go-to-current visibility whenever this track starts playing.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updatePlayMenu();
                    }
                }
            } else if ("com.gartefen.Watts.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by file URI rather than track index. Each tick also stores the position
                // in the cache, so reopening the episode restores it.
                String audioFile = intent.getStringExtra("com.gartefen.Watts.extra.FILE");
                if (isCurrentFile(audioFile)) {
                    int progress = intent.getIntExtra("com.gartefen.Watts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        getSeekBar().setProgress(progress);
                        setCurrentTime(TimeFormat.formatTime(progress));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(audioFile, progress);
                    }
                }
            } else if ("com.gartefen.Watts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.gartefen.Watts.broadcast.TRACK_CHANGED".equals(action)) {
                // This local variable hides the field. The reload happens only when the index
                // actually differs, so repeated broadcasts for the same track leave the views
                // alone.
                int trackIndex = intent.getIntExtra("com.gartefen.Watts.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast20788_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("com.gartefen.Watts.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        } //public void onReceive(Context context, Intent intent)
    } //AudioServiceReceiver audioReceiver

    // This receiver gets broadcasts from the file cacher
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the cache service's broadcasts. LOADED is filtered by cache file name; every
            // other action is filtered by comparing its URI extra with getCurrentFile.
            String action = intent.getAction();
            if ("com.gartefen.Watts.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache was loaded, so refresh the options menu
                String filename = intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                // Only this podcast's cache file counts; loads of other caches are ignored.
                if (filename != null && filename.equals("Podcast20788_cache.dat")) {
                    updateOptionsMenu();
                }
            } else if ("com.gartefen.Watts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String currentFile = intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                // A download starting only changes which menu entries are visible: download hides
                // and cancel may appear.
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    updateOptionsMenu();
                }
            } else if ("com.gartefen.Watts.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.gartefen.Watts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled alike: the progress
                // bar is hidden and the status becomes DOWNLOADED, or PLAYING when autoplay was
                // requested.
                String currentFile = intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateOptionsMenu();

                    // The cache echoes the autoplay flag given when the download began. When it is
                    // set, playback starts for this screen's trackIndex field; no track index is
                    // read from the broadcast.
                    boolean autoPlay = intent.getBooleanExtra("com.gartefen.Watts.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // Switch to Play Service with the Player
                        Intent playIntent = new Intent("com.gartefen.Watts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        setStatusText(CacheState.PLAYING);

                        if (currentFile != null && cacheService != null && playlist != null) {
                            // -1 stands for an unbound audio service and selects setItemStatus,
                            // which records no position. A bound service reporting -1 takes the
                            // same path.
                            int progress = (audioService != null) ? audioService.getPosition() : -1;
                            if (progress != -1) {
                                cacheService.setItemStatusAt(currentFile, progress, CacheState.PLAYING);
                            } else {
                                cacheService.setItemStatus(currentFile, CacheState.PLAYING);
                            }
                        }

                        // The PLAY intent carries player type 2, so the state broadcasts that
                        // follow pass the receiver's filter.
                        playIntent.putExtra("com.gartefen.Watts.extra.TRACK_INDEX", Podcast20788_Episode.this.trackIndex);
                        playIntent.putExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 2);
                        startPlayService(playIntent);
                    } else {
                        setStatusText(CacheState.DOWNLOADED);

                        if (currentFile != null && cacheService != null && playlist != null) {
                            int progress = (audioService != null) ? audioService.getPosition() : -1;
                            if (progress != -1) {
                                cacheService.setItemStatusAt(currentFile, progress, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setItemStatus(currentFile, CacheState.DOWNLOADED); 
                            }
                        }
                    }
                }
            } else if ("com.gartefen.Watts.AudioCache.broadcast.DELETED".equals(action)) {
                String currentFile = intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    // The deleted message stays for 4.5 seconds and is then replaced by the live
                    // status. That status is playing or paused from the audio service when bound,
                    // otherwise the cache's stored status.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // The runnable reads the services when it runs, not when it is posted, so
                        // it reflects any binding changes made in between.
                        handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            CacheState currentStatus = cacheService.getItemStatus(getCurrentFile());
                                            setStatusText(currentStatus);
                                        }
                                    } else if (cacheService != null) {
                                        CacheState currentStatus = cacheService.getItemStatus(getCurrentFile());
                                        setStatusText(currentStatus);
                                    }
                                    updateOptionsMenu();
                                }
                            }, 4500);
                    }

                    // The toast is shown in addition to the temporary status text.
                    Toast.makeText(Podcast20788_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.gartefen.Watts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String currentFile = intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    updateOptionsMenu();
                }
            } else if ("com.gartefen.Watts.AudioCache.broadcast.ERROR".equals(action)) {
                // ERROR and STATUS_CHANGE carry the file under the FILE extra rather than
                // FROM_URI.
                String currentFile = intent.getStringExtra("com.gartefen.Watts.extra.FILE");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.gartefen.Watts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateOptionsMenu();
                }
            } else if ("com.gartefen.Watts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String currentFile = intent.getStringExtra("com.gartefen.Watts.extra.FILE");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    String newStatus = intent.getStringExtra("com.gartefen.Watts.extra.STATUS");
                    if (newStatus != null) {
                        // The status must be a CacheState constant name; valueOf throws on any
                        // other string.
                        CacheState status = CacheState.valueOf(newStatus);
                        setStatusText(status);
                        updateOptionsMenu();
                    }
                }
            }
        }
    } //AudioCacheServiceReceiver cacheReceiver

    // This receiver gets broadcasts from the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the file downloader's broadcasts: byte progress, cancellation and errors.
            String action = intent.getAction();
            if ("com.gartefen.Watts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String currentFile = intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.gartefen.Watts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.gartefen.Watts.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows an x-of-y message and the bar is
                    // driven. Without one, only the downloaded byte count is shown and the bar is
                    // left as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same scaleBytes, so the bar's max and
                        // progress stay in the same units.
                        int progress = TimeFormat.scaleBytes(progressBytes);
                        int max = TimeFormat.scaleBytes(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);

                            // The bar hides once progress reaches max. Example: progressBytes
                            // equal to totalBytes scales to equal values, so the bar is set to
                            // GONE.
                            if (progress < max) {
                                downloadProgress.setVisibility(View.VISIBLE);
                            } else {
                                downloadProgress.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // The menu is refreshed on every progress tick; updateOptionsMenu only
                        // rebuilds it when a visibility actually changes.
                        setStatusMessage(TimeFormat.formatProgressBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateOptionsMenu();
                }
            } else if ("com.gartefen.Watts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String currentFile = intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateOptionsMenu();
                }
            } else if ("com.gartefen.Watts.FileDownloader.broadcast.ERROR".equals(action)) {
                String currentFile = intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.gartefen.Watts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateOptionsMenu();
                }
            }
        } //public void onReceive(Context context, Intent intent)
    } //FileDownloaderReceiver fileDownloadReceiver

    /**
     * Wires the play and pause controls, finds this screen's class index, restores the saved
     * track, then loads the ad banner and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast20788_activity_title);

        // Each control gets a click listener and is registered for the context menu, so a long
        // press opens the action list built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Find the position of this activity in the activity class lists
        if (activityIndex == -1) {
            // The labeled break exits both loops at the first match. If no array entry, prefixed
            // with the package name, equals the fixed class name, index stays -1.
            int[] classArrays = {R.array.activity_000_classes};
            int index = -1;
            search:
            for (int arrayId : classArrays) {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";
                for (int j = 0; j < classNames.length; j++) {
                    if ("com.gartefen.Watts.Podcast20788".equals(prefix + classNames[j])) {
                        index = j;
                        break search;
                    }
                }
            }
            activityIndex = index;
        }

        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState. onStart reloads it once a
            // playlist is available.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast20788_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // Media volume keys adjust the music stream while this screen is in front. applyTint(-1)
        // uses the toolbar theme color until the swatch callback supplies another.
        AdBanner.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyTint(-1);
    }

    /**
     * The item ids match those added in onCreateContextMenu; any other id goes to the superclass.
     * Every id handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) { 
        boolean retVal = true;

        switch (item.getItemId()) {
            case 15: // play
                playEpisode(playMode);
                break;
            case 14: // stream
                playEpisode(PlayMode.STREAM);
                break;
            // Without a bound cache service, the download is requested by intent, which also
            // starts the service. The AUTOPLAY extra mirrors the third startDownload argument.
            case 11: // download and play
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false, true);
                } else {
                    Intent cacheIntent = new Intent("com.gartefen.Watts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.gartefen.Watts.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.gartefen.Watts.extra.AUTOPLAY", true);
                    startService(cacheIntent);
                }
                break;
            case 12: // download only
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false, false);
                } else {
                    Intent cacheIntent = new Intent("com.gartefen.Watts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.gartefen.Watts.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.gartefen.Watts.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;
            // Cancelling has no intent fallback, so it needs a bound cache service.
            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            // The seek is allowed whenever the service holds the same playlist, on any track. The
            // seek bar is reset only if the service is on this screen's track, and saved progress
            // is cleared for the playlist's current item.
            case 18: // rewind
                if (isCurrentPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 16: // pause
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                break;
            case 17: // stop
                if (isCurrentPlaying()) {
                    Intent stopIntent = new Intent("com.gartefen.Watts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFile());
                } else {
                    Intent cacheIntent = new Intent("com.gartefen.Watts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.gartefen.Watts.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                break;
            default:
                retVal = super.onContextItemSelected(item);
                break;
        }

        return retVal;
    }
    // Restore instance state
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    // Save instance state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The "Track" key is read back in onCreate.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionSelected;

        // Options menu actions mirror the context menu and add share, go-to-current and
        // preferences.
        switch (item.getItemId()) {
            case R.id.stop:
                if (isCurrentPlaying()) {
                    Intent stopIntent = new Intent("com.gartefen.Watts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                optionSelected = true;
                break;
            case R.id.share:
                {
                    // The shared text is the title, with author, subtitle and date in parentheses
                    // when present, then the URL. Example: title T, author A, subtitle S and an
                    // unparseable date give "T (A, S) url". Without a playlist the screen title is
                    // shared; with a playlist but no item, the text is empty. The result is placed
                    // inside the listening_to string.
                    String shareTitle = "";
                    String labelText = getTitle().toString();
                    if (playlist != null) {
                        AudioItem nowPlayingItem = playlist.getItem(trackIndex);
                        if (nowPlayingItem != null) {
                            String title = nowPlayingItem.title;
                            String author = nowPlayingItem.author;
                            String subtitle = nowPlayingItem.subtitle;
                            String pubDate = nowPlayingItem.pubDate;

                            boolean hasAuthor = (author != null && author.length() > 0);
                            boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                            boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

                            if (hasAuthor || hasSubtitle || hasPubDate) {
                                String label = title + " (";
                                if (hasAuthor) {
                                    label += author;
                                    if (hasSubtitle) {
                                        label += (", " + subtitle);
                                    }
                                    if (hasPubDate) {
                                        Date parsedDate = DateParser.parse(pubDate);

                                        if (parsedDate != null) {
                                            label += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                        }
                                    }
                                } else if (hasSubtitle) {
                                    label += subtitle;
                                    if (hasPubDate) {
                                        Date parsedDate = DateParser.parse(pubDate);

                                        if (parsedDate != null) {
                                            label += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                        }
                                    }
                                } else if (hasPubDate) {
                                    Date parsedDate = DateParser.parse(pubDate);

                                    if (parsedDate != null) {
                                        label += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                title = label + ")";
                            }
                            shareTitle = title + " " + nowPlayingItem.url;
                        }
                    } else {
                        shareTitle = labelText;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                    startActivity(intent);
                }
                optionSelected = true;
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false, false);
                } else {
                    Intent cacheIntent = new Intent("com.gartefen.Watts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.gartefen.Watts.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.gartefen.Watts.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                optionSelected = true;
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                optionSelected = true;
                break;
            // Jumps to the playlist's current index, shown as a toast when there is none.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                optionSelected = true;
                break;
            // Same as the context-menu rewind: seek on a shared playlist, reset the bar only on a
            // matching track.
            case R.id.rewind:
                if (isCurrentPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                optionSelected = true;
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFile());
                } else {
                    Intent cacheIntent = new Intent("com.gartefen.Watts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.gartefen.Watts.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                optionSelected = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                optionSelected = true;
                break;
            default:
                optionSelected = super.onOptionsItemSelected(item);
                break;
        }
        return optionSelected;
    }
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int titleRes) {
        // Adds the item only when its id is not already in the menu, so each id appears at most
        // once.
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Nothing is added without both a cache service and a playlist. For a remote, uncached
        // item it offers download, cancel, stream, pause and stop by cache and player state.
        // Otherwise it offers play, pause and stop. Rewind and delete are added in both cases.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
                    if (downloadsEnabled) {
                        if (isDownloadable(getCurrentFile())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    if (isDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String currentFile = getCurrentFile();

                    if (cacheService != null) {
                        CacheState status = cacheService.getItemStatus(currentFile);
                        // Stream is offered only when the cache is not already streaming,
                        // downloading, holding a finished copy, playing or paused on this file.
                        if (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED) {
                            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                        }
                    }
                    // Pause and stop require the service to be on this exact track, not just this
                    // playlist.
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    // Reached only when the audio service is unbound. isPlayingCurrent is then
                    // false, so play is always added.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind appears only after playback has advanced or a saved position was
                // restored.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (cacheService.isCached(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // A reused screen keeps its current playlist unless the manager now has one, then shows
        // the requested track. An intent without TRACK_INDEX changes nothing.
        if (intent != null) {
            setIntent(intent);
            Playlist intentPlaylist = Podcast20788_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }
    @Override
    protected void onStart() {
        // Order matters here: playlist, track, play mode, bindings, receivers, sync. Tracks load
        // before the services connect, so the connection callbacks later refresh status and
        // progress.
        super.onStart();

        if (this.playlist == null) {
            this.playlist = Podcast20788_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast20788_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in preferences applies after returning.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to Service
        if (!serviceBound && !serviceBindPending) {
            // The bind also passes player type 2 in its intent.
            serviceBindPending = true;
            Intent playIntent = new Intent("com.gartefen.Watts.audio.action.START", null, getApplicationContext(), AudioService.class);  // "Start" also creates the service
            playIntent.putExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 2);
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.gartefen.Watts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);  // "Start" also creates the service
            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Register audio broadcasts receiver
        if (audioReceiver == null) {
            // The receivers are registered only while the screen is started; onStop unregisters
            // them and nulls the fields, so each start registers exactly one of each.
            IntentFilter receiverFilter = new IntentFilter("com.gartefen.Watts.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.gartefen.Watts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.gartefen.Watts.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.gartefen.Watts.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.gartefen.Watts.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, receiverFilter);
            }
        }

        // Register file downloader broadcasts receiver
        if (fileDownloadReceiver == null) {
            IntentFilter cacheReceiverFilter = new IntentFilter("com.gartefen.Watts.FileDownloader.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.gartefen.Watts.FileDownloader.broadcast.PROGRESS");
            cacheReceiverFilter.addAction("com.gartefen.Watts.FileDownloader.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.gartefen.Watts.FileDownloader.broadcast.ERROR");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                registerReceiver(fileDownloadReceiver, cacheReceiverFilter);
            }
        }

        // Register audio cacher broadcasts receiver
        if (cacheReceiver == null) {
            IntentFilter cacheReceiverFilter = new IntentFilter("com.gartefen.Watts.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.gartefen.Watts.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction("com.gartefen.Watts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("com.gartefen.Watts.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.gartefen.Watts.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.gartefen.Watts.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addAction("com.gartefen.Watts.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.gartefen.Watts.AudioCache.broadcast.DOWNLOADING");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheReceiverFilter);
            }
        }

        // audioService is null until onServiceConnected, so this call usually only finds the seek
        // bar; the connection callback repeats the full sync.
        syncWithService();
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Save the cache
        if (cacheService != null) {
            // Saving happens first, while the cache service may still be bound. Otherwise a
            // SAVE_CACHE intent naming this podcast's file does the work.
            cacheService.startSave("Podcast20788_cache.dat");
        } else {
            Intent cacheIntent = new Intent("com.gartefen.Watts.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.gartefen.Watts.extra.FILENAME", "Podcast20788_cache.dat");
            startService(cacheIntent);
        }

        // Unbind from service
        if (serviceBound) {
            // The flags and the service reference are cleared immediately, because
            // onServiceDisconnected is not called for an explicit unbind.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing seekBar also ends the progressUpdater chain, which checks seekBar before
        // re-posting.
        statusText = null;
        seekBar = null;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isCurrent && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if (downloadsEnabled) {
            if (cacheService != null && playlist != null) {
                String currentFile = getCurrentFile();
                AudioItem item = playlist.getItem(trackIndex);

                // A remote item not yet cached gets download and cancel, but never delete.
                // Otherwise only delete can show, and only for a cached file.
                if (item != null && item.isRemote() && !cacheService.isCached(currentFile)) {
                    // Enable download options
                    if (downloadItem != null) {
                        downloadItem.setVisible(true && isDownloadable(currentFile));
                    }
                    if (cancelDownloadItem != null) {
                        // Cancel shows while the file is QUEUED or DOWNLOADING.
                        cancelDownloadItem.setVisible(true && isDownloading(currentFile));
                    }
                    if (deleteItem != null) {
                        deleteItem.setVisible(false);
                    }
                } else {
                    if (downloadItem != null) {
                        downloadItem.setVisible(false);
                    }
                    if (cancelDownloadItem != null) {
                        cancelDownloadItem.setVisible(false);
                    }

                    if (deleteItem != null) {
                        deleteItem.setVisible(true && cacheService.isCached(getCurrentFile()));
                    }
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void setContentView() {
        // Set main view
        setContentView(R.layout.audio_episode_main);
    }
    // Play the current item
    private void playEpisode(PlayMode mode) {
        // Requires a valid trackIndex. The playlist is first handed to the service with
        // play-on-load set. Active or preparing items resume at the seek bar position. Remote
        // items play when cached, stream in STREAM mode, or otherwise download with autoplay. A
        // local item that is neither active nor preparing gets no action here.
        String fileUri = null;

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayOnLoad(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isActive() || (item.isPreparing())) {
                    // Switch to Play Service with the Player
                    Intent playIntent = new Intent("com.gartefen.Watts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.gartefen.Watts.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 2);

                    // The seek bar holds milliseconds. Example: a bar at 90000 sends SEEK_TO 90000
                    // and stores 90000 as saved progress.
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.gartefen.Watts.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.url, seekPosition);
                    }

                    setStatusText(CacheState.PLAYING);

                    startPlayService(playIntent);
                } else if (!item.isLocal() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(item.url)) {
                            // Switch to Play Service with the Player
                            Intent playIntent = new Intent("com.gartefen.Watts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.gartefen.Watts.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.gartefen.Watts.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.url, seekPosition);

                            // STREAMING is shown only if the service is already streaming this
                            // file; otherwise PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
                                setStatusText(CacheState.STREAMING);
                            } else {
                                setStatusText(CacheState.PLAYING);
                            }
                            startPlayService(playIntent);
                        } else {
                            // STREAM mode plays the remote URL straight away. Any other mode
                            // downloads first, and the DOWNLOADED broadcast with autoplay then
                            // starts playback.
                            if (mode == PlayMode.STREAM) {
                                // Switch to Play Service with the Player
                                Intent playIntent = new Intent("com.gartefen.Watts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.gartefen.Watts.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 2);

                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.gartefen.Watts.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(item.url, seekPosition);

                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && !audioService.isStreaming()) {
                                    setStatusText(CacheState.PLAYING);
                                } else {
                                    setStatusText(CacheState.STREAMING);
                                }

                                startPlayService(playIntent);
                            } else if (isDownloadable(item.url)) {
                                fileUri = item.url;
                                if (fileUri != null && fileUri.length() > 0) {
                                    // Progress is saved before the download starts, so the later
                                    // autoplay resumes from the position the user chose.
                                    if (ExternalStorageChecker.isAvailable()) {
                                        cacheService.setProgress(item.url, getSeekPosition());

                                        // The third argument requests autoplay, matching the
                                        // AUTOPLAY extra; a false result only shows a toast.
                                        boolean downloadResult = cacheService.startDownload(fileUri, false, true);

                                        if (!downloadResult) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    // Start the audio play service
    private void startPlayService(Intent intent) {
        // The service is started with the intent and also bound if needed, using the same intent.
        // When already bound, the display syncs at once instead of waiting for the connection.
        startService(intent);

        if (!serviceBound) {
            serviceBindPending = true;
            // Bind to the audio service
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }
    // Start the blink controller and show the current time display
    private void startBlink() {
        // The time is made visible straight away, so blinking begins from a shown state.
        if (blinkController != null && timeCurrent != null) {
            blinkController.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }
    // Stop the blink controller
    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }
    private void syncWithService() {
        // Initialize the progress bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Re-finds the seek bar on every call. isCurrent means the same playlist and the service's
        // trackIndex equal to this screen's.
        if (seekBar != null && audioService != null) {
            boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

            // For the current track the bar's max is the service's duration and progress its
            // position; the one-second updater starts only while playing.
            if (audioService.hasTrack() && isCurrent) {
                seekBar.setMax(audioService.getDuration());

                int serviceSeekPosition = audioService.getPosition();
                if (serviceSeekPosition > 0) {
                    seekBar.setProgress(serviceSeekPosition);
                    setCurrentTime(TimeFormat.formatTime(serviceSeekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormat.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Start updating progress in seek bar
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Otherwise the cache's saved position is shown. Without a cache service or item,
                // the bar is zeroed and the time label is left as it was.
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.url);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Each sync replaces the listener. A user drag seeks the service only on the current
            // track; otherwise it just updates the label and saved progress, and only while the
            // audio service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                                if (isCurrent) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.formatTime(progress));

                                if (cacheService != null) {
                                    cacheService.setProgress(getCurrentFile(), progress);
                                }
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
            // Pause shows only when the service plays this exact track.
            boolean playing;
            playing = (audioService.isPlaying() && isCurrent);
            updatePlayPauseButtons(playing);
        }
    }
    private void loadTrack(int trackIndex) {
        // An index with no item is ignored and trackIndex keeps its previous value.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex; // Save the index of the track being loaded

                String title = item.title;
                String pubDate = "";
                String description = item.description;

                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date parsedDate = DateParser.parse(item.pubDate);
                    Date now = new Date();

                    if (parsedDate != null) {
                        // A parseable date becomes a relative span with minute resolution; an
                        // unparseable one is shown as given.
                        pubDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = item.pubDate;
                    }
                }

                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The label is one-based. Example: trackIndex 0 in a 12-item playlist is
                    // formatted with 1 and 12.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(pubDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    if (description != null) {
                        descriptionTextView.setText(description);
                    } else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }
                String subarticle = "";
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                if (subarticle.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(subarticle);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Cache status and saved progress are applied before the duration, so a later
                // service sync can override both.
                updateCacheStatus(item.url);
                updateProgress(item.url);

                if (item.durationSeconds > 0) {
                    setTotalTime(TimeFormat.formatDuration(item.durationSeconds));
                    if (getSeekBar() != null) {
                        // durationSeconds is converted to milliseconds so it matches the positions
                        // the service reports. Example: 1800 s gives a max of 1800000.
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }

                updatePlayMenu();
                updateOptionsMenu();

                // Sync with service
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying()); // Pause button is shown while the service is playing

                    // Mirrors the receiver's state handling, so a freshly loaded track matches the
                    // service straight away.
                    PlaybackState state = audioService.getState();

                    if (state == PlaybackState.Playing) {
                        // Audio player playing
                        syncWithService();
                        startBlink();
                        setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        // Audio player paused
                        stopBlink();
                        setStatusText(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        // Audio player stopped
                        resetProgress();
                        startBlink();
                        setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        // Audio player preparing
                        startBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(this.trackIndex);
                            if (audioItem != null && audioItem.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(audioItem.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String screenName = "Podcast (" + AppInfo.getIdentity(this, activityIndex) + ")";
            }
        }
    }
    private void pausePlayback() {
        // Pauses only when the service holds this playlist and track. PAUSED is recorded in the
        // cache before the PAUSE intent is sent.
        boolean isCurrent = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
        if (isCurrent) {
            if (cacheService != null) {
                String currentFile = getCurrentFile();
                cacheService.setItemStatus(currentFile, CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.gartefen.Watts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible, and the container's click follows the visible
        // button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private boolean isDownloadable(String fileUri) {
        // False without a cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
        // DOWNLOADED and PLAYING, such as NONE, ERROR or CANCELLED.
        if (cacheService != null) {
            CacheState cacheStatus = cacheService.getItemStatus(fileUri);

            if (cacheStatus != CacheState.QUEUED && cacheStatus != CacheState.DOWNLOADING && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING) {
                return true;
            }
        }

        return false;
    }

    private boolean isDownloading(String fileUri) {
        // True only for QUEUED or DOWNLOADING, and false without a cache service.
        if (cacheService != null) {
            CacheState cacheStatus = cacheService.getItemStatus(fileUri);

            if (cacheStatus == CacheState.QUEUED || cacheStatus == CacheState.DOWNLOADING) {
                return true;
            }
        }

        return false;
    }

    private boolean isCurrentFile(String fileUri) {
        // Null and empty URIs never match, so with no track loaded nothing counts as current.
        if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
            return true;
        }

        return false;
    }

    private boolean isPlayingCurrent() {
        // Same playlist and same track in the service.
        boolean isCurrent = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
        return isCurrent;
    }

    private boolean isCurrentPlaying() {
        // Same playlist in the service, on any track.
        boolean isCurrent = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isCurrent;
    }

    /**
     * Returns an empty string without a playlist or an item at trackIndex; otherwise the URI of
     * the item at trackIndex.
     */
    private String getCurrentFile() {
        // This URI is the key for every cache lookup and broadcast filter on this screen.
        String currentFile = (playlist != null && playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex).url : "";
        return currentFile;
    }

    private void updateCacheStatus(String fileUri) {
        // Shows nothing until the cache service is bound.
        if (cacheService != null) {
            CacheState status = cacheService.getItemStatus(fileUri);
            setStatusText(status);
        }
    }

    private void setStatusText(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the line, and every other state shows its label. cacheState
            // must not be null, because getLabel is called on it.
            if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY) {
                statusText.setText(cacheState.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    private int getSeekPosition() {
        // Returns 0 when there is no seek bar, so playback then starts from the beginning.
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    private void setStatusMessage(String statusMessage) {
        // Writes to the same view as setStatusText, so the next state label overwrites this
        // message.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    // Show the saved playback position of the given file
    private void updateProgress(String fileUri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileUri);

            // A saved position of 0 leaves the bar untouched rather than resetting it.
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.formatTime(progress));
            }
        }
    }

    private void resetProgress() {
        // Zeroes the bar and sets the time label to 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }
    private void setTotalTime(String totalTime) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    private void updatePlayMenu() {
        if (gotoCurrentItem != null) {
            boolean canGotoCurrentItem = gotoCurrentItem.isVisible();
            // Go-to-current shows when the service holds this playlist, a track is loaded, and the
            // playlist's current index is a different track. The menu is invalidated only when the
            // visibility actually changes.
            boolean isNewVisibility = (audioService != null && trackIndex != -1 && isCurrentPlaying() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
            if (canGotoCurrentItem != isNewVisibility) {
                gotoCurrentItem.setVisible(isNewVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateOptionsMenu() {
        // Invalidation is requested only when a visibility changes, because this runs on every
        // download progress tick.
        boolean requireInvalidate = false;

        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            // Remote item that is not cached yet
            boolean isItemRemote = (item != null && item.isRemote() && !cacheService.isCached(currentFile));

            if (downloadItem != null) {
                boolean isCurrentDownloadItem = downloadItem.isVisible();
                boolean newDownloadVisibility = isItemRemote && isDownloadable(currentFile);

                if (isCurrentDownloadItem != newDownloadVisibility) {
                    downloadItem.setVisible(newDownloadVisibility);
                    requireInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isCurrentCancelDownloadItem = cancelDownloadItem.isVisible();
                // Cancel shows here only for DOWNLOADING, whereas onPrepareOptionsMenu also
                // accepts QUEUED.
                boolean newCancelDownloadVisibility = isItemRemote && (cacheService != null && cacheService.getItemStatus(currentFile) == CacheState.DOWNLOADING);
                if (isCurrentCancelDownloadItem != newCancelDownloadVisibility) {
                    cancelDownloadItem.setVisible(newCancelDownloadVisibility);
                    requireInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean isCurrentDeleteItem = deleteItem.isVisible();
                // Delete visibility follows the cached flag alone, even for local items.
                boolean newDeleteVisibility = cacheService.isCached(getCurrentFile());
                if (isCurrentDeleteItem != newDeleteVisibility) {
                    deleteItem.setVisible(newDeleteVisibility);
                    requireInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                requireInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                requireInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                requireInvalidate = true;
            }
        }

        if (requireInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private CacheState resolveCacheState(String fileUri, CacheState defaultStatus) {
        // The cache's status wins unless it is NONE. Example: DOWNLOADED is returned as is, while
        // NONE or an unbound cache returns defaultStatus.
        CacheState status = (cacheService != null) ? cacheService.getItemStatus(fileUri) : CacheState.NONE;
        return (status == CacheState.NONE) ? defaultStatus : status;
    }

    private void applyTint(int defaultTintColor) {
        // -1 asks for the toolbar theme color; a theme resource id of 0 keeps the current
        // tintColor.
        if (defaultTintColor == -1) {
            int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, resId));
            }
        } else {
            tintColor = defaultTintColor;
        }

        // SRC_IN recolors the play and pause icons to the tint while keeping their shapes; the
        // time, status, track and date texts get the same color.
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(tintColor);
        }

        t = (TextView)findViewById(R.id.status_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }

        t = (TextView)findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(tintColor);
        }

        t = (TextView)findViewById(R.id.track_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }

        t = (TextView)findViewById(R.id.date_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }
    }
}
