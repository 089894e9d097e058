package com.gartefen.Watts;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the tracks of a playlist and plays them through the {@link AudioService}.
 * Playback is controlled with control buttons and a seek bar. A context menu
 * lets the user set a track as the ringtone, the notification sound or the
 * alarm sound, share it or show its track info.
 */
public class Audio174786 extends AndromoActivity implements View.OnClickListener,
        OnPlaylistListener.ItemClickListener,
        OnPlaylistListener.ItemMenuListener {

    private static boolean enabled = true;

    /** Used to determine parent and back navigation. */
    private static AndromoActivity.ParentNavChecker parentNavChecker = new AndromoActivity.ParentNavChecker();

    /** The app's ID. */
    int appId = -1;

    /** The action the user chose to perform before asking for permission. */
    private int pendingType = -1;

    /** The track position the user chose to perform the action with before asking for permission. */
    private int pendingPosition = -1;

    /** The kind of player to use - streaming or pre-cached. */
    private PlayMode playerType = PlayMode.STREAM;

    /** Used to display messages to the user temporarily. */
    private Toast toast = null;

    /** The color to use for "active" elements. */
    private int activeColor = -536870913;

    /** The color to use for "inactive" elements. */
    private int inactiveColor = -536870913;

    /** The toolbar color. */
    private int toolbarColor;

    /** The text shown in the track title view. */
    private String statusText;

    /** The scroll position of a dialog showing track info. */
    int trackInfoScrollY;

    /** The title being displayed in a dialog showing track info. */
    String trackInfoTitle;

    /** The album being displayed in a dialog showing track info. */
    String trackInfoAlbum;

    /** The artist being displayed in a dialog showing track info. */
    String trackInfoArtist;

    /** The year being displayed in a dialog showing track info. */
    String trackInfoYear;

    /** The shoutcast info being displayed in a dialog showing track info (live stream only). */
    String trackInfoShoutcast;

    /** The description being displayed in a dialog showing track info. */
    String trackInfoDescription;

    /** The currently selected track we are asynchronously retrieving the info for. */
    AudioItem trackInfoItem;

    /** The currently active asynchronous task retrieving track info. */
    TrackInfoLoader trackInfoLoader;

    /** The view for the popup track info dialog box. */
    private View trackInfoView;

    /** True when a track info dialog box is being displayed. */
    boolean showingTrackInfo;

    /** The last HTML markup which we did not find track info data for. */
    volatile String lastBadHtml;

    /** True if the playlist can be expanded. */
    private boolean playlistExpandable;

    /** True to start the player as soon as the playlist is ready. */
    private boolean pendingStart;

    /** True when the activity is retaining its non-configuration instance. */
    private boolean retainingConfig;

    /** The activity's main recycler view. */
    protected RecyclerView recyclerView;

    /** The recycler view's layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The action bar's refresh button. */
    private MenuItem refreshItem;

    /** True if there is a pending progress display waiting for the refresh item. */
    private boolean progressPending;

    /** True when a refresh action should be displayed. */
    private boolean needRefreshAction;

    /** The track title text view. */
    private TextView trackTitleView;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** The player seek bar. */
    private SeekBar seekBar;

    /** The current time indicator. */
    private TextView timeCurrentView;

    /** The total time text view. */
    private TextView timeTotalView;

    /** The current playlist. */
    private Playlist playlist;

    private CacheSyncTask playlistTask;

    /** True when the user is allowed to set a sound as the phone's ringtone. */
    private boolean ringtoneEnabled = true;

    /** True when the user is allowed to set a sound as the phone's notification sound. */
    private boolean notificationEnabled = true;

    /** True when the user is allowed to set a sound as the phone's alarm sound. */
    private boolean alarmEnabled = true;

    /** True when the user is allowed to share the tracks in this activity. */
    private boolean shareEnabled = true;

    /** True when the action bar's share button should be displayed. */
    private boolean showShareAction = true;

    /** Toggled by the blink task to show or hide the current time. */
    private boolean blinkVisible = false;

    /** A Handler for running tasks on the UI thread. */
    private final Handler handler = new Handler();

    /** The current display rotation. */
    private int displayRotation = -1;

    /** The audio service. */
    private AudioService audioService;

    /** True when this activity is bound to the audio service. */
    private boolean audioBound = false;

    /** True when we have requested but not yet completed binding to the audio service. */
    private boolean bindPending = false;

    /** Used to listen for audio service broadcasts. */
    private AudioServiceReceiver audioServiceReceiver;

    /** The cache service. */
    private AudioCacheService cacheService;

    /** True when this activity is bound to the cache service. */
    private boolean cacheBound;

    /** Used to listen for playlist manager broadcasts. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Used to listen for set ringtone service broadcasts. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Asynchronous task that syncs the UI with the cache. */
    private CacheSyncTask cacheSyncTask;

    /** Audio service connection. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // audioService is set before updatePlaybackUi and the playlist checks below, which
            // read it.
            audioService = (AudioService) sb.serviceRef.get();
            audioBound = true;

            // Make sure player UI is synced with player state.
            updatePlaybackUi();

            // Blink the current time while paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.start();
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();

                // A non-empty service playlist that does not match is left alone, so the other
                // playlist keeps playing. A matching one is adopted, so this activity and the
                // service share one instance.
                if (pl != null && pl.size() != 0) {
                    // If the playlists match, use the audio service's playlist.
                    if (playlist.isSamePlaylist(pl)) {
                        // The adapter is switched to the same instance so the list shows the
                        // service's current track.
                        playlist = pl;
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);

                        // Make sure the recycler shows the same playlist as the
                        // audio service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // Empty playlist - give the service this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);
                }

                // Check if we should start the player.
                if (pendingStart) {
                    // A deferred start runs here when the playlist was ready before the service
                    // connected.
                    playTrack(0);
                    pendingStart = false;
                }
            }

            // Initialize shuffle and repeat indicators.
            updateShuffleIndicator(getSavedPlaybackOrder());
            // The indicators are drawn from the saved preferences, not from the service's
            // playlist.
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last reference; only the bound flag changes.
            audioBound = false;
        }
    };

    /** Cache service connection. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            // This activity's cache entries are kept in a file named after the activity.
            cacheService.switchCache("Audio174786_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /** Timer task that causes the time indicator to blink. */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        // The flag holds the visibility for the next tick, so the first tick after starting hides
        // the time. Each run flips it.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Runnable that updates progress and reschedules itself while a track is playing. */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service is playing. It ends when
        // playback stops or when onStop has cleared seekBar. A position of -1 shows as 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles taps on the music control buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;

                    // Make sure the audio service has the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    intent = new Intent(audioService.getPlayAction(), null, Audio174786.this, audioService.getClass());
                    // The service plays the playlist's current index, or 0 without a playlist.
                    // PLAYER_TYPE is always 0 here.
                    intent.putExtra("com.gartefen.Watts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio174786.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio174786.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service is not playing this playlist, previous and next only move the
                // local selection and redraw the list. Nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio174786.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(Audio174786.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio174786.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(Audio174786.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as shuffle on, so a tap switches it to
                // SEQUENTIAL.
                Playlist.PlaylistOrder playlistOrder = getSavedPlaybackOrder();
                if (playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaybackOrder(Playlist.PlaylistOrder.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaybackOrder(Playlist.PlaylistOrder.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
                // stores the new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String messageSingle = getString(R.string.repeating_current_song);
                        applyRepeatMode(repeatMode, messageSingle);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String messageAll = getString(R.string.repeating_all_songs);
                        applyRepeatMode(repeatMode, messageAll);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String messageOff = getString(R.string.repeat_is_off);
                        applyRepeatMode(repeatMode, messageOff);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when a track in the list was tapped. Starts playback of that track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, which mean no row, are ignored.
        if (position >= 0) playTrack(position);
    }

    /**
     * Set the context menu header and add the items for the selected track.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Each menu item stores the action in its group ID and the track position in its item ID.
        // onContextItemSelected decodes both, so the group numbers here must match its cases.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set item's title as the header title.
                menu.setHeaderTitle(item.title);

                // Add "Track info" menu item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone service. setAsRingtone
            // checks the same condition again.
            if (ringtoneEnabled && hasPhoneService()) {
                // Add "Set as ringtone" menu item.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                // Add "Set as notification tone" menu item.
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                // Add "Set as alarm sound" menu item.
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Add "Share" menu item.
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Do not let the base class set the window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Returns the class names of the parent activities. */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** Returns true if the parent navigation is reachable. */
    @Override
    protected boolean isParentReachable() {
        return parentNavChecker.isReachable(this, "material");
    }

    /** Returns true if the toolbar is enabled. */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Detects when the user returns from the system screen for the
     * WRITE_SETTINGS permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if we're returning from the Android Settings app after asking for
        // permission to modify system settings.
        if (requestCode == 50) {
            // Ask for storage permission if not already granted.
            if (canWriteSettings()) {
                // Reached when returning from the settings screen opened with request code 50.
                // resultCode is not consulted; canWriteSettings() reads the permission again. Both
                // saved values must be set for the action to continue with the storage check.
                if (pendingType != -1 && pendingPosition != -1) {
                    checkStoragePermission(pendingType, pendingPosition);
                }
            }
            else {
                // Without the permission, the saved action is dropped.
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the items of the track context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track position and the group ID the action, both set in
        // onItemContextMenu. Items with ID -1 go to the base class.
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone.
                    if (ringtoneEnabled) {
                        // Setting a sound needs two permissions in order: write settings first,
                        // then storage. The break skips the write-settings request when it is
                        // already granted.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    // Set as notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    // Set as alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    // Share the track.
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getTitle(this, appId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Show the track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Live streams and items that are not downloadable are ignored. With the cache
                // service bound, it is called directly. Otherwise an intent starts the service
                // with the same URI and autoplay flag.
                case 11:
                    // Download the track and play it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.gartefen.Watts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gartefen.Watts.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.gartefen.Watts.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    // Download the track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.gartefen.Watts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gartefen.Watts.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.gartefen.Watts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one, nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Group IDs 14 and 15 both start playback of the selected track.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause and stop act only when the selected row is the current track of the
                // service's matching playlist. For any other row the choice is ignored.
                case 16:
                    // Pause the track if it is the current one.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop the track if it is the current one.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // The current track is rewound in the player and in the cache. Any other track
                // only has its saved cache position reset, which needs a bound cache service. The
                // list is redrawn only when one of these happened.
                case 18:
                    // Rewind the track to the start.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting also works without a bound cache service, by starting the service with
                // a DELETE intent.
                case 19:
                    // Delete the cached track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.gartefen.Watts.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gartefen.Watts.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /** Called when the activity is being created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Allow base class to perform common create tasks.
        super.onCreate(savedInstanceState);

        // Apply the toolbar title.
        setToolbarTitle(R.string.Audio174786_activity_title);

        // MUSIC CONTROLS TOOLBAR:
        // Inflate the music controls toolbar.
        ViewStub musicToolbarStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. NO_ID keeps the ID declared on that
        // layout's root. If inflation yields nothing, the stub is hidden.
        if (musicToolbarStub != null) {
            musicToolbarStub.setLayoutResource(R.layout.music_controls);
            musicToolbarStub.setInflatedId(View.NO_ID);
            View inflatedView = musicToolbarStub.inflate();
            if (inflatedView == null) {
                musicToolbarStub.setVisibility(View.GONE);
            }
        }

        // MUSIC BUTTONS:
        // Set button listeners.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        // Only play and pause are kept in fields, because updatePlayPauseButtons switches them
        // often. The other buttons only need the listener.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // RECYCLER VIEW:
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the recycler's own size.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // GET APP ID:
        if (appId == -1) {
            // -1 marks an app ID that has not been read yet.
            appId = AppInfo.getDefaultTitleId(this);
        }

        // RESTORE INSTANCE STATE:
        // True if track info was being shown or retrieved.
        boolean trackInfoPending;
        // These keys must match the ones written in onSaveInstanceState, including the spelling of
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as pending when a lookup was in flight or the dialog was showing.
            trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // SET UP PLAYLIST:
        pendingStart = false;
        // While the manager is already loading or expanding, nothing is requested here; its
        // broadcast delivers the playlist.
        if (!Audio174786_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the list can be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio174786_track_types, R.array.Audio174786_track_files);
            if (playlistExpandable) {
                // Let the playlist manager load the playlist. Accept any saved
                // playlist if track info is being shown.
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the age limit for a saved
                // playlist. 0 is passed instead while track info is pending or showing.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the playlist from the resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                // Must equal the ID used in expandPlaylist, so both ways of building give the
                // playlist the same ID.
                builder.id = "Audio174786/playlist_589847_483435_174786";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio174786_track_files,
                        R.array.Audio174786_track_titles, R.array.Audio174786_track_descriptions,
                        R.array.Audio174786_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.order = getSavedPlaybackOrder();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // The playlist manager is busy; its broadcast will set up the playlist.
            if (savedInstanceState == null) {
                // Only on a fresh start; after a restore, the saved expandable and refresh flags
                // stand. Both fields take the same value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio174786_track_types, R.array.Audio174786_track_files);
            }

            // Show the progress spinner if we are waiting for a playlist.
            if (Audio174786_PlaylistManager.isExpanding(this)) {
                showProgressSpinner();
            }
        }

        // Let the volume keys control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the banner ad.
        AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        // getDefaultDisplay can return null; the rotation then stays -1.
        if (mDisplay != null) this.displayRotation = mDisplay.getRotation();

        // Apply the theme colors to the music controls.
        applyTheme(-1);
    }

    /**
     * Creates the track info dialog (id 2) and the progress dialog shown while
     * the track info is retrieved (id 3).
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // onPrepareDialog runs on every showDialog. This method only builds the views: dialog 2
        // shows the collected info, and dialog 3 is the progress dialog whose preparation starts
        // the lookup.
        Dialog dialog;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Clearing the flag keeps a restored instance from refilling and
                                // reshowing the info.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Stop retrieving the track info.
                        if (trackInfoLoader != null) {
                            // Acts only while a loader exists. removeDialog drops dialog 3 so it
                            // is not restored after a configuration change.
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Sets up the share and refresh action items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, the share action is forced into the toolbar. Otherwise it is removed from
        // the menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshItem exists only while the menu does. A spinner requested earlier through
            // progressPending is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressSpinner();
            }
        } else {
            // Without a refresh action, showProgressSpinner has no item and only records
            // progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Allow base class to append default option menu items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels the track info loader when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The loader is cancelled and released together with the item it was fetching.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Handles the options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The share text is chosen in this order: the service's now-playing title and URI,
            // then the local current item, then the app name. A title equal to the "no track" text
            // is not shared.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getTrackTitle();
                    if ((trackText != null && trackText.length() > 0) && !trackText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildListeningText(currentItem);
                }
                if (shareText.length() == 0) {
                    String appName = AppInfo.getTitle(this, appId);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio174786.this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Save the list position, then expand the playlist again.
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            // handled stays false for both shuffle items, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat items count as handled only when a playlist exists. Otherwise they also
            // go to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                // Allow base class to handle any default option items.
                handled = false;
                break;
        }
        // The base class sees every item this switch did not mark as handled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so refreshTrackList can scroll back to it later.
        savePosition();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog (id 2), or starts retrieving the track info
     * for the progress dialog (id 3).
     *
     * @param dialogId The dialog ID.
     * @param dialog   The dialog object.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
                // Filled only while showingTrackInfo is set. Each optional field shows its
                // heading, line and text together, or hides all three when the field is null or
                // empty. The title is always shown, with a fallback text.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set text to values stored in instance fields.
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Scroll the view to the scroll position.
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog is laid out.
                                    // Before layout there is no content height to scroll within.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }

                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Without an item, NoItemRunnable is posted in place of a lookup.
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    if (!item.source.isLiveStream()) {
                        // Not a live stream.
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            // Read the metadata from the asset file.
                            TrackInfoTask task = new TrackInfoTask(listener);
                            trackInfoLoader = task;
                            try {
                                String fileName = item.url;

                                // Prepend the folder name if there is one.
                                String folderPath = playlist.folder;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "audio" with URI "a.mp3" opens "audio/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String path = folderPath != null && !"".equals(folderPath)
                                        ? folderPath + "/" + fileName : fileName;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed. The lookup state is then cleared and the failure is
                                // reported on the UI thread.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Report the failure on the UI thread.
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackLoadFailure(this, item));
                                }
                            }
                        } else {
                            // Items that are neither assets nor streams are read by LocalTask from
                            // their URI.
                            LocalTask task = new LocalTask(listener);
                            trackInfoLoader = task;
                            task.execute(item.url);
                        }
                    } else {
                        // A live stream. Fetch the stream's metadata.
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            StreamInfoListener listener = new StreamInfoListener(this, item);
                            StreamTask streamTask = new StreamTask(listener);
                            trackInfoLoader = streamTask;
                            streamTask.execute(item.url);
                        } else {
                            // A URI equal to lastBadHtml, or a null URI, is not fetched again. The
                            // info opens with empty metadata instead.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                } else {
                    // No pending track item to get info for.
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the menu items of the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked items come from the saved preferences, the same source the indicator buttons
        // use.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistOrder playlistOrder = getSavedPlaybackOrder();
                int id;
                if (playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        // Allow base class to update default options menu items.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Process the result of the WRITE_EXTERNAL_STORAGE permission request.
     * If the permission was granted, set the pending track as the requested sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by checkStoragePermission. grantResults
        // is empty when the request was interrupted, which counts as a refusal here.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, granted or not, including results for
        // other request codes passed to the base class.
        pendingType = -1;
        pendingPosition = -1;
    }

    /** When the activity returns, reload or expand an expandable playlist. */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. EXPANDED starts a new expansion,
        // SAVED reloads the file if it is at most 24 hours old, and other states leave the
        // playlist as it is.
        if (playlistExpandable) {
            AdBanner.refresh();

            // Check the playlist manager's status.
            PlaylistStatus playlistStatus = Audio174786_PlaylistManager.getStatus(
                    this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload playlist from the playlist file.
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Notes that the configuration is being retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        // Allow base class to retain any custom stuff it has.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Saves the track info and playlist state. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info dialog data.
        if (trackInfoItem != null) {
            // The item is saved only while a lookup was in flight. onCreate uses its presence to
            // accept any saved playlist.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is saved only while the dialog is showing. Otherwise onCreate
        // restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** Binds to the audio service and registers the broadcast receivers. */
    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is read again on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service.
        if (audioBound == false && bindPending == false) {
            // bindPending blocks a second bind while one is outstanding. Both flags are reset in
            // onStop.
            bindPending = true;
            Intent playIntent = new Intent("com.gartefen.Watts.audio.action.START", null, Audio174786.this, AudioService.class);
            playIntent.putExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start and unregistered in onStop. The null
        // checks prevent a second registration.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gartefen.Watts.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gartefen.Watts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gartefen.Watts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gartefen.Watts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gartefen.Watts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Map the intent filter to the receiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gartefen.Watts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gartefen.Watts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Map the intent filter to the receiver.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Map the intent filter to the receiver.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update player UI based on current player state.
        updatePlaybackUi();
    }

    /** Saves the playlist, unbinds the service and releases the receivers. */
    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is not being saved or expanded, save it here.
        if (playlistExpandable && !Audio174786_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved here only while the manager is idle, so this save does not overlap one that is
            // running or an expansion that saves by itself.
            savePlaylistFile();
        }

        // Stop the cache sync task.
        if (cacheSyncTask != null) {
            // The task's onPostExecute checks isCancelled, so a cancelled sync never redraws the
            // list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (audioBound) {
            // unbindService does not call onServiceDisconnected, so the flags are reset here.
            unbindService(audioServiceConnection);
            audioBound = false;
            bindPending = false;
        }

        // Unregister receivers.
        if (audioServiceReceiver != null) {
            // Must pair with the registrations in onStart. Unregistering a receiver that is not
            // registered throws IllegalArgumentException.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop the cached views.
        trackTitleView = null;
        // Cleared so the next start looks the views up again. A null seekBar also ends the
        // progressUpdater loop.
        seekBar = null;
        hideProgressSpinner();
    }

    /** Called when the toolbar color has been determined and is ready to use. */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar color, and the control bar keeps its background. The accent color is
        // applied in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Set music controls background color to match.
            LinearLayout musicToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicToolbar != null) {
                musicToolbar.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply the accent color to the music controls.
        applyTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the "listening to" text for an item: its title, followed by
     * artist, album and year in parentheses when known, and its URI when it
     * has one. Without a title, the URI is used.
     *
     * @param item The media item.
     * @return The text which describes an audio item.
     */
    private String buildListeningText(AudioItem item) {
        // Example: title "T", artist "Ar", album "Al" and URI "u.mp3" give "T (Ar, Al) u.mp3".
        // With only a year, "T (Y)" is followed by the URI. Without a title only the URI is used.
        // The result is always wrapped in the listening_to string, even for a null item.
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        // Format: <track> (<artist>)
                        text += item.artist;
                        if (hasAlbum) {
                            // Format: <track> (<artist>, <album>)
                            text += ", " + item.album;
                        }
                        if (hasYear) {
                            // Format: <track> (<artist>, <album>, <year>)
                            text += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        // Format: <track> (<album>)
                        text += item.album;
                        if (hasYear) {
                            // Format: <track> (<album>, <year>)
                            text += ", " + item.year;
                        }
                    } else {
                        // Only year: <track> (<year>)
                        if (hasYear) {
                            text += item.year;
                        }
                    }
                    text += ")";

                }
                // Append URI.
                if (item.hasUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Check the WRITE_EXTERNAL_STORAGE permission. If it was previously
     * granted, set the track as the sound. Otherwise, request the user to
     * grant the permission.
     *
     * @param type     The type of sound (1 ringtone, 2 notification, 3 alarm).
     * @param position The index of the track to use.
     */
    private void checkStoragePermission(int type, int position) {
        // Store pending type and position in case the user needs to grant permission.
        pendingType = type;
        pendingPosition = position;
        // The answer arrives later in onRequestPermissionsResult, which reads the pendingPosition
        // stored above.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after the user has declined once without choosing not to be asked again. The
            // explanation dialog then comes before the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then ask again.
                final String message = getString(R.string.file_save_permission_request);
                showMessageDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled the dialog.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;

                            // The request code is the sound type (1, 2 or 3).
                            // onRequestPermissionsResult switches on exactly these codes to pick
                            // the RingtoneManager type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Audio174786.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already available. Go ahead.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared once the action has run, so a later permission result cannot repeat it.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Request the playlist manager load the playlist for this activity.
     *
     * @param maxAgeMillis The maximum age of a saved playlist to accept.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
        // latter leads to expandPlaylist.
        Intent intent = new Intent("com.gartefen.Watts.Audio174786.PlaylistManager.action.LOAD",
                null, this, Audio174786_PlaylistManager.class);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME",
                "Audio174786_playlist.json");
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Display the track's info to the user in a popup window. For streams,
     * the stream metadata is shown as well.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The lookup state is cleared at once. The dialog work is posted to the handler, which
        // belongs to the main thread, so this method may be called from any thread.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {

            // Show the track info on the UI thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the "loading" popup dialog.
                    removeDialog(3);

                    // Metadata is used only when it is not the shared empty instance; the
                    // comparison is by reference.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.songTitle().length() > 0) {
                            // The song title goes below the item title after a blank line.
                            trackInfoTitle = item.title + separator + separator + metadata.songTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                (metadata.online != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                        + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                        + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so their rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Set the playback order.
     *
     * @param playbackOrder The mode (sequential or shuffle) to set.
     * @param message       If not null and not empty, show this message as a toast.
     */
    private void setPlaybackOrder(Playlist.PlaylistOrder playbackOrder, final String message) {
        // Set the playlist order of the local playlist.
        if (playlist != null) {
            // The playlist is shuffled again on every switch to SHUFFLE, even when shuffle was
            // already on.
            playlist.order = playbackOrder;
            if (playbackOrder == Playlist.PlaylistOrder.SHUFFLE) playlist.shuffle();
            // The rows show the items in their new order.
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        // Set the playlist order of the audio service's playlist.
        boolean shuffled = false;
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            // The service playlist's order is set even when it is a different playlist from this
            // one.
            serviceList.order = playbackOrder;
            if (playbackOrder == Playlist.PlaylistOrder.SHUFFLE) {
                // Try to copy the local shuffled order.
                if (playlist != null && playlist != null && playlist.items != null
                        && (serviceList.originalItems == null || serviceList.originalItems.size() == 0
                        || playlist.items.size() == serviceList.originalItems.size())) {
                    // The service copies the local shuffled order when it has no original items,
                    // or as many as the local playlist has, so both play the same sequence. For
                    // example, 10 local items against 12 original items makes the service shuffle
                    // on its own instead.
                    serviceList.items = new ArrayList<AudioItem>(playlist.items);
                    shuffled = true;
                }

                // If we can't copy the current order, shuffle again.
                if (!shuffled) {
                    serviceList.shuffle();
                }
            }
        }

        // Update indicator button.
        updateShuffleIndicator(playbackOrder);

        // Store new playback order in shared preferences.
        SharedPreferences settings = getSharedPreferences("com.gartefen.Watts.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                // commit writes synchronously, so getSavedPlaybackOrder sees the new value at
                // once.
                editor.commit();
            }
        }

        // Show the message to the user.
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Updates the repeat indicator image to match the specified repeat mode.
     *
     * @param repeatMode The repeat mode to show.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK has its own icon. OFF and ALL_TRACKS share one icon and differ only by
            // color.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the audio service and the playlist, updates the
     * indicator and stores the mode.
     *
     * @param repeatMode The repeat mode to set.
     * @param message    If not null and not empty, show this message as a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        // Update the audio service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the current playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the button based on the new repeatMode.
        updateRepeatIndicator(repeatMode);

        // Store new repeat mode in shared preferences.
        SharedPreferences settings = getSharedPreferences("com.gartefen.Watts.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the message to the user.
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Shows a simple dialog box with a message and ok and cancel buttons.
     *
     * @param message The message to show.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells them apart by whichButton.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .a(listener)
                .b(listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the player's play/pause buttons.
     *
     * @param showPause If true and this playlist is playing, display the pause
     *                  button. Otherwise, display the play button.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button is never shown for a playlist the service is not playing. Exactly one
        // of play and pause is visible.
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the specified {@link String} is not null and differs
     * from the {@link String} stored in lastBadHtml.
     *
     * @param html The new HTML string.
     * @return true if the HTML is new and should be tried.
     */
    private boolean isNewHtml(final String html) {
        // A null value is never new, so that stream is shown without a fetch.
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Asks the user to grant permission to modify system settings.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // Store pending type and position in case the user needs to grant permission.
        pendingType = type;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showMessageDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User cancelled the dialog.
                        pendingType = -1;
                        pendingPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for the permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's page of the write-settings screen, so
                        // the name must match the application ID.
                        intent.setData(Uri.parse("package:com.gartefen.Watts"));
                        // The result returns to onActivityResult under request code 50, which
                        // continues with the storage permission for the saved action.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Show a toast message.
     *
     * @param message The message to show.
     */
    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the text of the one on screen instead of
        // queueing a second toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio174786.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the active and inactive colors to the music controls.
     *
     * @param accentColor The color for active elements, or -1 to take it from
     *                    the toolbar theme.
     */
    private void applyTheme(int accentColor) {
        // -1 means no accent color is given, and it is read from the toolbar theme. A resource ID
        // of 0 means that theme attribute is not set, and the previous color is kept.
        if (accentColor == -1) {
            int colorResId = ThemeUtils.resolveThemeRes(this,
                    R.attr.toolbar_theme);
            if (colorResId != 0)
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this,
                        colorResId));
        } else {
            activeColor = accentColor;
        }
        // The inactive color defaults to the active one. It is replaced by the theme color when
        // the theme is set, with the active color as fallback.
        inactiveColor = activeColor;
        int colorResId = ThemeUtils.resolveThemeRes(this,
                R.attr.toolbar_theme);
        if (colorResId != 0)
            inactiveColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this,
                    colorResId), activeColor);

        // Play, pause, previous, next and the times use the active color. Shuffle and repeat start
        // with the inactive color until their indicator methods recolor them.
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(activeColor);
        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(activeColor);
    }

    /**
     * Sets a track as an Android ringtone, notification sound, or alarm sound.
     *
     * @param position The position of the item in the playlist to use.
     * @param type     One of {@link RingtoneManager#TYPE_RINGTONE},
     *                 {@link RingtoneManager#TYPE_NOTIFICATION} or
     *                 {@link RingtoneManager#TYPE_ALARM}.
     */
    private void setAsRingtone(int position, int type) {
        // Requires mounted external storage. Live streams are refused with a message, and so are
        // ringtones on devices without phone service. Otherwise SetRingtoneService does the work
        // and reports back through SetRingtoneReceiver.
        String storageStatus = Environment.getExternalStorageState();
        boolean extSDCardMounted = Environment.MEDIA_MOUNTED.equals(storageStatus);
        if (extSDCardMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Can't set a live stream.
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Let the service set the sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.gartefen.Watts.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.gartefen.Watts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.gartefen.Watts.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeLabel throws for any type other than the three RingtoneManager constants, so
            // callers must pass one of them.
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the text of the total time view.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Sets the text of the current time view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts playing the specified track.
     *
     * @param trackIndex The index of the track to start playing. If there is
     *                   no item at that index, this method only selects it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the item from the adapter's playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        // The item is read from the adapter's playlist. With no adapter, or no item at that index,
        // nothing is sent to the service, but the local selection above has already moved.
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        }
        if (item != null && audioService != null) {
            Intent intent;

            // Make sure the playlist is set.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayOnLoad(false);
            intent = new Intent(audioService.getPlayAction(), null, Audio174786.this, audioService.getClass());
            intent.putExtra("com.gartefen.Watts.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and show the
            // service's track title, because updatePlaybackUi calls setTrackTitle only while
            // trackTitleView is null.
            trackTitleView = null;

            // When not yet bound, binding with the same play intent lets onServiceConnected
            // refresh the controls once the connection arrives.
            if (!audioBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Save the list position, the player state and the current track.
     */
    private void savePosition() {
        // The first fully visible row is stored; -1, meaning no row is fully visible, is saved as
        // 0. refreshTrackList reads listIndex back.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            // getPreferences is this activity's own file, unlike the named file that holds shuffle
            // and repeat.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Store scroll position.
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the label for the specified Android ringtone type constant.
     *
     * @param type One of {@link RingtoneManager#TYPE_RINGTONE},
     *             {@link RingtoneManager#TYPE_NOTIFICATION} or
     *             {@link RingtoneManager#TYPE_ALARM}.
     * @return The label for the type.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // The result arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and the
        // receiver ends the spinner on both.
        Intent intent = new Intent("com.gartefen.Watts.Audio174786.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio174786_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio174786/playlist_589847_483435_174786";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getSavedPlaybackOrder();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio174786_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174786_track_files);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174786_track_titles);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174786_track_descriptions);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174786_track_types);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", "Audio174786_playlist.json");
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressSpinner();
    }

    /**
     * Set the track title text.
     */
    private void setTrackTitle(String title) {
        // Save the status text so we can restore it if the orientation changes.
        statusText = title;

        // The view is cached; setting the field to null forces a new lookup on the next call.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the playlist in the recycler, restores the saved list position
     * and starts a pending playback.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only switched to the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                // Update the existing adapter to the new playlist.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // START PENDING PLAYER:
            if (pendingStart && playlist != null && audioService != null) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A pending start plays track 0 only when the service is stopped, or paused on
                // another playlist. It never interrupts a track that is playing, nor a pause of
                // this playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(0);
                }

                // Cleared whether or not playback started, so a later refresh does not start it.
                pendingStart = false;
            }
        }
    }

    /**
     * Get the saved repeat mode. If none could be read, returns the repeat
     * mode of {@link #playlist} or of the audio service.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.gartefen.Watts.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String key = "REPEAT_MODE";
            String name = Playlist.RepeatMode.OFF.name();
            // With a preferences object the result is never null, and Enum.valueOf throws for an
            // unknown stored name. The fallbacks below apply only when no preferences object is
            // returned.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(key, name));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get the saved playlist order. If none could be read, returns the
     * playlist order of {@link #playlist} or of the audio service.
     *
     * @return The playlist order.
     */
    private Playlist.PlaylistOrder getSavedPlaybackOrder() {
        Playlist.PlaylistOrder playbackOrder = null;
        SharedPreferences settings = getSharedPreferences("com.gartefen.Watts.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String key = "PLAYLIST_MODE";
            String name = Playlist.PlaylistOrder.SEQUENTIAL.name();
            // Same rules as getSavedRepeatMode: never null with preferences, and an unknown stored
            // name throws.
            playbackOrder = Playlist.PlaylistOrder.valueOf(settings.getString(key, name));
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.order;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaylistOrder();
            } else {
                playbackOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Update the shuffle indicator button to match the specified playback order.
     *
     * @param playbackOrder The shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playbackOrder) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only changes the color and keeps the current icon.
            switch (playbackOrder) {
                case SEQUENTIAL:
                    // Shuffle is OFF.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Shows a progress spinner on the refresh item, or remembers to do so once it exists. */
    private void showProgressSpinner() {
        // Without the refresh item, the request waits in progressPending until onCreateOptionsMenu
        // applies it.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /** Removes the progress spinner from the refresh item. */
    private void hideProgressSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Update the seek bar, the time and title texts and the play/pause
     * buttons to reflect the audio service's state.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Currently playing the selected playlist.
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) setTrackTitle(audioService.getTrackTitle());
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormat.formatTime(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormat.formatTime(time));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Each call made while playing posts another progressUpdater run one second
                    // later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user moves the seek bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress,
                                                        boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is still the
                        // service's. The time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Update play and pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing the selected playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Save playlist to disk so next time the activity is created it does not
     * have to expand the files.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.gartefen.Watts.Audio174786.PlaylistManager.action.SAVE", null, this,
                Audio174786_PlaylistManager.class);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", "Audio174786_playlist.json");
        Audio174786_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the audio service the new playlist. If the service was playing a
     * matching playlist, the new playlist takes over its current track and
     * player state.
     *
     * @param newPlaylist The new playlist.
     */
    private void assignToService(Playlist newPlaylist) {
        // Gives a loaded or expanded playlist to the audio service without disturbing its
        // playback. Only a service playlist that matches the new one is moved to the track the
        // service is on. Any other playlist is left playing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service playlist that does not match means another playlist is in use.
                    // Returning here skips both the state copy and setPlaylist below.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current. Otherwise the current item is searched in
                    // the new playlist, first as an item and then by its URI, giving -1 if neither
                    // finds it.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Sync the playlist's state with the audio service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all. The new playlist is then
            // handed over with its own selection and state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Returns true if this playlist is the same as the one which the
     * audio service is using.
     *
     * @return true if this playlist is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if the write settings permission has been granted.
     *
     * @return true if the write settings permission has been granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Before M (API 23), WRITE_SETTINGS is granted at install, so no runtime check applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Returns false if the phone type is {@link TelephonyManager#PHONE_TYPE_NONE}.
     *
     * @return false if the device has no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE says
        // otherwise.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Receives the broadcasts of the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Neither result changes the UI.
            if ("com.gartefen.Watts.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set.
            } else if ("com.gartefen.Watts.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed.
            }
        }
    }

    /**
     * Receives the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the audio service has no playlist or one matching ours.
                boolean hasMatchingService = true;
                // Computed before playlist is replaced below, so it compares the service with the
                // playlist shown until now. A service without a playlist counts as matching. A
                // null service counts as not matching, which also keeps audioService.setPlaylist
                // below from running on null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    hasMatchingService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getSavedPlaybackOrder();
                Playlist loadedPlaylist = Audio174786_PlaylistManager.getCurrentPlaylist();
                // The manager's current playlist replaces ours. Shuffle and repeat are always
                // taken from the saved preferences, not from the loaded file.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    assignToService(playlist);
                    refreshTrackList();

                    // Update the shuffle and repeat indicators.
                    updateShuffleIndicator(getSavedPlaybackOrder());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // The loaded playlist is written back through the manager right after it is
                    // adopted.
                    savePlaylistFile();
                    if (hasMatchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Update the player display.
                    updatePlaybackUi();

                    // Blink the current time while paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.start();
                    }
                }
            } else if ("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist instead of loading it.
                expandPlaylist();
            } else if ("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the audio service has no playlist or one matching ours.
                boolean hasMatchingService = true;
                // Same check as for PLAYLIST_LOADED, taken before the playlist is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    hasMatchingService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getSavedPlaybackOrder();
                Playlist loadedPlaylist = Audio174786_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    assignToService(playlist);
                    refreshTrackList();

                    // Update the shuffle and repeat indicators.
                    updateShuffleIndicator(getSavedPlaybackOrder());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // No savePlaylistFile here: expandPlaylist already asks the manager to save
                    // after expanding.
                    if (hasMatchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden even when the manager reports no
                // playlist.
                hideProgressSpinner();
            } else if (!"com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. ERROR carries a PlaylistStatus name in the
                // STATUS extra; a missing extra is ignored.
                String error = intent.getStringExtra("com.gartefen.Watts.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by ending the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing a playlist that matches
            // this one, so playback of any other playlist leaves these controls alone.
            if (isPlayingThisPlaylist()) {
                if ("com.gartefen.Watts.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.gartefen.Watts.extra.STATE");
                    intent.getIntExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 0);
                    // STATE must hold the name of a PlaybackState constant. Enum.valueOf throws for
                    // an unknown name and for null.
                    switch (AudioService.PlaybackState.valueOf(status)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            // The pause button appears as soon as the track starts preparing, not
                            // only once it plays.
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the "no track"
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused is the only state that starts the blinking. Preparing,
                            // Stopped and Playing stop it and make the time visible again.
                            if (blinkTask != null) blinkTask.start();
                            break;
                        default:
                            break;
                    }

                    // Notify the adapter that the indicators have changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gartefen.Watts.broadcast.POSITION_CHANGED".equals(action)) {
                    // Show the position in the music controls.
                    if (seekBar != null) {
                        int seekPoint =
                                intent.getIntExtra("com.gartefen.Watts.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPoint);
                        setCurrentTimeText(TimeFormat.formatTime(seekPoint));
                    }
                } else if ("com.gartefen.Watts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message;
                    message = intent.getStringExtra("com.gartefen.Watts.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the "no track" string. While stopped with a
                    // real title showing, the title is cleared instead of replaced.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // The player is stopped, so clear the title.
                        message = "";
                    }
                    setTrackTitle(message);
                } else if (!"com.gartefen.Watts.broadcast.TRACK_CHANGED".equals(action)
                        && "com.gartefen.Watts.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED takes no action. Only ERROR reaches here, and its message,
                    // when present, replaces the track title.
                    String message = intent.getStringExtra("com.gartefen.Watts.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Asynchronous task that syncs the cache states of the playlist's items
     * with the files and the player, then refreshes the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio174786 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean hasChanges;
            // Runs on a background thread and reads the activity's fields directly. Without a
            // playlist or a cache service, nothing changes.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifiEnabled = NetworkUtils.isWifi();
                boolean netEnabled = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    hasChanges = false;
                    // The loop ends early once the task is cancelled.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameItem(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The downloaded flag is cleared when fileExists is false.
                                if (cacheItem.downloaded) {
                                    // Check if the cached file exists.
                                    boolean fileExists = activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        hasChanges = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only with a network connection, and never
                                // for live streams or items that are not downloadable.
                                if (netEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        // Start the queued download.
                                        activity.cacheService.startDownload(item.url,
                                                false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    // The player is no longer playing this track.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    // PLAYING or STREAMING is reset to STOPPED unless the item is
                                    // the current track of the service's matching playlist.
                                    hasChanges = true;
                                }
                            }

                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, and PAUSED while paused. A stopped player leaves the cache
                            // state as it is.
                            if (isServicePlaylist && isCurrentTrack) {
                                // Mirror the player's state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are checked.
                    int itemCount = activity.playlist.size();
                    hasChanges = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded) {
                                // Check if the cached file exists.
                                boolean fileExists = activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            } else {
                hasChanges = false;
            }

            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean hasChanges) {
            // The list is redrawn only for changes found by a task that was not cancelled.
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
