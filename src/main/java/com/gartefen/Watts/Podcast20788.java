/*
 * Runs the podcast episode list: a RecyclerView over a playlist, playback through a bound
 * AudioService, and downloads and listening progress through a bound AudioCacheService. The
 * playlist is either built from four resource arrays or, when expandable, loaded or expanded by
 * Podcast20788_PlaylistManager. That service answers with broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist, a service sync and an adapter update. onStart
 * binds both services and registers the receivers; onStop releases them. Row menus encode the
 * action as the group id and the row as the item id for onContextItemSelected. Ringtone actions
 * pass through write-settings and storage permission steps held in the pending fields.
 */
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast20788 extends AndromoActivity implements View.OnClickListener, OnPlaylistListener.ItemClickListener, OnPlaylistListener.ItemMenuListener {
    /**
     * Static, so it is shared by every instance of this screen. When false, onItemContextMenu
     * offers no download or download-and-play entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared static checker that isParentReachable asks, passing this activity and the "material"
     * key.
     */
    private static AndromoActivity.ParentNavChecker navigationChecker = new AndromoActivity.ParentNavChecker();
    /**
     * Assigned in audioConnection once the binding connects. onStop unbinds without clearing it,
     * and only onDestroy sets it to null. A non-null value therefore does not by itself mean the
     * binding is live; audioServiceBound tells that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Assigned when cacheConnection connects. It also serves as the cache index the list adapter
     * reads row states from.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * cacheServiceBound turns true on connection, and cacheBindRequested as soon as bindService is
     * called. onStart binds only when both are false; onStop unbinds when either is true and
     * resets both.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Holds the most recently started cache reconciliation. Each start replaces the reference, and
     * onStop cancels only the one held here.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Title resource id for the fallback share text. It stays -1 until onCreate fills in the app's
     * default title id.
     */
    int shareSourceId = -1;
    /**
     * Carry a ringtone request across dialogs, the system settings screen and the permission
     * callback. The code is 1 for ringtone, 2 for notification and 3 for alarm, and the item id is
     * the playlist index. A value of -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItemId = -1;
    /**
     * Mirror the cache pair for the audio binding: requested is set when bindService is called,
     * bound when the connection arrives. startAudioService binds only when both are false;
     * playTrack binds whenever the service has not connected.
     */
    private boolean audioBindRequested = false;
    private boolean audioServiceBound = false;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick repeated changes replace the text of the visible
     * message instead of queueing new ones.
     */
    private Toast toast = null;
    private int lastKnownPosition = -536870913;
    private int lastKnownDuration = -536870913;
    /**
     * Gate the context groups 1, 2 and 3 in onContextItemSelected. While false, those selections
     * do nothing but still count as handled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Controls both adding the share entry (group 4) to row menus and acting on it when it is
     * chosen.
     */
    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share item is shown as an icon action; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = false;
    /**
     * Visibility that the next blink tick applies to the current-time view before flipping it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. Track-info results from
     * background callbacks reach the UI through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Name of the file the playlist manager service loads, expands into and saves for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Podcast20788_playlist.json";
    /**
     * Cache file selected on the cache service at connection. LOADED broadcasts naming any other
     * file are ignored.
     */
    private static final String CACHE_FILENAME = "Podcast20788_cache.dat";
    /**
     * Inflated once when dialog 2 is first created, and refilled in onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState, reapplied after
     * layout in onPrepareDialog, and set to 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections; an empty or null value hides the matching section. All of
     * them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null while progress dialog 3 is pending, and
     * it is saved as a parcelable so a recreated activity knows a fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch started by onPrepareDialog for dialog 3. Cancelling that dialog or
     * destroying the activity cancels it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Url of the one live stream whose metadata last came back empty, or failed with a no-page or
     * bad-page error. It is written from fetch callbacks, hence volatile, and kept across
     * recreation. isNewHtml uses it to skip refetching that stream.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager service.
     * It selects the load path in onCreate, and enables the refresh in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update starts track 0 and clears it.
     * onCreate sets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, kept only while needRefreshAction holds. Its action view is
     * swapped for a spinner while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
     * it. It survives recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. Its button and cancel clear it, and
     * onSaveInstanceState stores it so the dialog can be restored.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. It may be swapped for the service's own instance on connection,
     * or replaced by the manager's result when a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheIndex cacheIndexSource;
    private SeekBar seekBar;
    /**
     * Looked up lazily with findViewById the first time they are needed. Resetting one to null
     * makes the next use look it up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Light toolbar colour from onToolbarSwatchReady; a value of -1 leaves the previous colour in
     * place.
     */
    private int toolbarSwatch;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved and shown again after recreation.
     */
    private String statusText;

    /**
     * When both a playlist and the service exist, the connection joins them. A service with no
     * playlist (null or size 0) gets ours and is told to play on load. A service holding the same
     * playlist is adopted, so the screen and the service share one object for index and state. A
     * service holding a different, non-empty playlist is left untouched. A cache reconciliation
     * then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayOnLoad(true);
                } else {
                    if (playlist.isSamePlaylist(sp)) {
                        // Adopting the service's object means index changes made by either side
                        // are seen by both. The adapter is pointed at the same instance.
                        playlist = sp;
                        audioService.playerType = 2;
                        audioService.setPlayOnLoad(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                }
                // Started after the playlist hand-off, so the active item's state reflects the
                // service that just connected.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null)
                    cacheStatusTask.execute();
                // A refresh requested before the service existed is carried out now, once,
                // starting the first track.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu show or hide goto_current_track for
            // the newly known service playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * On connection, points the cache service at this screen's cache file and re-arms play-on-load
     * when the audio service is on our playlist. It then gives the adapter the cache index and
     * reconciles cache records in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The file is selected by name first, before the adapter or the reconciliation task
            // reads any item state.
            audioCacheService.switchCache(CACHE_FILENAME);
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setPlayOnLoad(true);
            }
            // recyclerView is set in onCreate, before onStart binds, so it is non-null here.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(audioCacheService);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null)
                cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The adapter stops reading row states from the lost service; audioCacheService itself
            // keeps its reference.
            cacheIndexSource = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheIndex(null);
        }
    };
    /**
     * Each tick applies blinkVisible to the current-time view and then flips it. Starting from
     * false, the view hides and the flag becomes true, so the next tick shows it again. It does
     * nothing until the view has been looked up.
     */
    private BlinkTask blinkTimer = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and the time label. It reposts itself every
     * 1000 ms through the seek bar while the service reports playing; once playback stops, the
     * chain ends and must be posted again. A position of -1 shows 0:00. It needs both audioService
     * and seekBar to be non-null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormat.formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item and passes it into the listening_to string. The
     * sentence is the title, then in parentheses whichever of album, artist and date are present,
     * comma separated, then a space and the url. For example, title Ep1 with only artist Ann gives
     * Ep1 (Ann), a space, then the url. Without a title, the album, artist and year are ignored
     * and only the url is used, or an empty string if that is empty too. A null item also yields
     * an empty string inside the template.
     */
    private String buildNowPlayingText(AudioItem currentTrack) {
        String title = "";
        if (currentTrack != null) {
            title = currentTrack.title;
            if (title != null && title.length() > 0) {
                String album = currentTrack.album;
                String artist = currentTrack.artist;
                String year = currentTrack.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            // The year text goes through DateParser and is shown as an abbreviated
                            // date in the device's locale. The same formatting is repeated in the
                            // two branches below.
                            sb.append(DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasYear) {
                        sb.append(DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // title is non-empty here, so the url is always separated from it by one space.
                if (title.length() > 0)
                    title += " ";
                title += currentTrack.url;
            } else {
                // With no title, the url alone is used.
                title = currentTrack.url;
                if (title == null || title.length() <= 0)
                    title = "";
                else
                    title = currentTrack.url;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the pending request. It runs the request at once when WRITE_EXTERNAL_STORAGE is
     * already granted; otherwise it asks for the permission, first through an explanation dialog
     * when Android says a rationale should be shown. The system answer arrives in
     * onRequestPermissionsResult under the same request code, which carries the work on. Codes 1,
     * 2 and 3 map to ringtone, notification and alarm; other codes do nothing.
     */
    private void checkStoragePermission(int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItemId = itemId;
        boolean hasPermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the stored code rather than the parameter, because
                                // this runs later from the dialog. The two are equal unless
                                // another request replaced the stored one in the meantime.
                                ActivityCompat.requestPermissions(Podcast20788.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the rationale abandons the request, so
                                // no later callback acts on a stale item.
                                pendingPermissionRequest = -1;
                                pendingPermissionItemId = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), actionListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItemId = -1;
                    }
                });
            } else {
                // No rationale is needed, so the request is made straight away and
                // onRequestPermissionsResult continues it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the request is dispatched directly, then the pending state is
            // cleared so nothing runs it a second time.
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItemId = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second makes PlaylistManagerReceiver
     * expand from resources instead. Callers pass 86400000 ms, which is 24 hours, or 0 when track
     * info is showing or being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.gartefen.Watts.Podcast20788.PlaylistManager.action.LOAD", null, this, Podcast20788_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.gartefen.Watts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Ends a track-info fetch and displays the result. The task and item are cleared at once,
     * possibly off the main thread. The dialog work is posted to the UI handler: the progress
     * dialog is removed, the info fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // Both null and StreamMetadata.empty() mean no station data. In that case only
                    // the item title is shown and the Shoutcast section stays hidden.
                    if (info != null && info != StreamMetadata.empty()) {
                        // A non-empty song title is put under the item title after a blank line:
                        // for example Station, an empty line, then Song.
                        if (info.songTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.songTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines, in order: online or offline status (any non-zero online
                        // value counts as online), current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no tag data, so these are emptied and onPrepareDialog hides
                    // their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist. It stores the enum name
     * under REPEAT_MODE in the preferences file named for SoundBoardActivity, with a synchronous
     * commit. The message is shown only when it is non-empty; the options-menu paths pass null and
     * so show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.gartefen.Watts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // Created once with empty text and reused afterwards.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).a(actionListener).b(actionListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the path the service
     * maps it to exists on disk. This also runs on the CacheStatusTask thread.
     */
    private boolean isCachedFileOnDisk(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * True for any non-null url other than the one remembered in lastBadHtml. Only one url is
     * remembered, so after streams A and then B fail, A counts as new again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the text before touching the view, so it is saved even if the layout has no
     * track_title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * On Android 6 and later, WRITE_SETTINGS cannot be granted through the runtime permission
     * dialog. So, after an explanation, this opens the system screen for this package with request
     * code 50. onActivityResult checks the outcome and, if the permission is allowed, goes on to
     * the storage check with the stored code and item.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItemId = itemId;
        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out, and it must match the application id
                        // for the settings screen to open on this app.
                        permissionIntent.setData(Uri.parse("package:com.gartefen.Watts"));
                        startActivityForResult(permissionIntent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItemId = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), actionListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItemId = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is installed directly. If the service holds a different playlist, the method
        // returns early, installing nothing and leaving playerType as it was.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // When servicePlaylist.sameAs(playlist) holds, no reselection is done and only
                // the playback state is copied.
                if (!servicePlaylist.sameAs(playlist)) {
                    // Early return: a service playing some other playlist keeps it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when it still points at the service's
                    // current track. Otherwise it looks that track up in the new playlist, first
                    // with indexOf and then by url. For example, a track at index 3 that is found
                    // at index 5 after expansion becomes current at 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else
                            newIndex = -1;
                    }
                    // When no match is found (-1), the new playlist keeps the current index it
                    // came with.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copied so the list and its context menu show the service's real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist.
     * STATE_CHANGED redraws every row, and POSITION_CHANGED moves the seek bar and time label when
     * the seek bar exists. ERROR shows its message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.gartefen.Watts.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.gartefen.Watts.extra.STATE");
                    intent.getIntExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gartefen.Watts.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra reads as 0, which moves the bar to the start.
                        int pos = intent.getIntExtra("com.gartefen.Watts.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormat.formatTime(pos));
                    }
                } else if ("com.gartefen.Watts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.gartefen.Watts.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.gartefen.Watts.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.gartefen.Watts.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Makes index current in the local playlist, then starts playback of the item the adapter
     * shows at that index. Playback needs both an item there and a service; without them, only the
     * local index changes. The cache service's saved progress for the url is sent as the SEEK_TO
     * extra when it is 0 or more, and a negative value sends no extra. The service is bound with
     * the same intent if it has not connected yet.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter's playlist, which is the same object as playlist
        // once updateAdapter has run.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            Playlist p = adapter.playlist;
            if (p != null) {
                item = p.getItem(index);
            }
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayOnLoad(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gartefen.Watts.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int pos = audioCacheService.getProgress(item.url);
                if (pos >= 0) {
                    intent.putExtra("com.gartefen.Watts.extra.SEEK_TO", pos);
                }
            }
            startService(intent);
            // Forgets the cached title view, so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Runs checks in order before handing the job to SetRingtoneService. It requires external
     * storage mounted, a playlist present, a valid index and an item that is not a live stream;
     * for the ringtone type only, it also requires a phone radio. Each failed check ends with its
     * own long toast. On a device with PHONE_TYPE_NONE, a notification or alarm sound still goes
     * through and only the ringtone is refused.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem lItem = null;
                if (playlist.isValidIndex(itemId)) {
                    lItem = playlist.getItem(itemId);
                }
                if (lItem != null) {
                    if (lItem.source.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a radio; only
                        // PHONE_TYPE_NONE counts as none.
                        boolean hasPhoneRadio = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!hasPhoneRadio && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            // The item, the playlist folder and the type travel as extras, and the
                            // service does the file work outside this screen.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.gartefen.Watts.SetRingtoneService.AUDIO_ITEM", lItem);
                            intent.putExtra("com.gartefen.Watts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.gartefen.Watts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, and every caller passes one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track resource arrays and
     * save it to PLAYLIST_FILENAME. Before the intent, the builder's playlist is handed over
     * through the static setCurrentPlaylist, carrying the id, MANUAL type, order, repeat OFF and
     * owner class. The spinner stays on the refresh item until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gartefen.Watts.Podcast20788.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20788_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same id literal as the playlist built in onCreate, so both paths describe one playlist.
        builder.id = "Podcast20788/podcast_playlist_589847_483435_20788";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.order = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.gartefen.Watts.Podcast20788_Episode";
        Podcast20788_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20788_track_files);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20788_track_titles);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20788_track_descriptions);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20788_track_types);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Opens the episode screen for the tapped row, reusing an existing one through CLEAR_TOP. The
     * playlist goes over through the manager's static slot, and the start runs through
     * AdBanner.launch rather than startActivity. Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast20788_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast20788_PlaylistManager.setCurrentPlaylist(playlist);
            AdBanner.launch(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Fills a row's context menu. The group id names the action: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
     * The item id is the row position, which onContextItemSelected reads back. Remote,
     * downloadable items not yet cached get download-oriented entries, and all others get play
     * controls. Without the cache service, only share is offered.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        boolean isActiveItem;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCacheService != null) {
                    // The download branch: the item can be downloaded, is not local and has no
                    // cached copy.
                    if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.url)) {
                        if (downloadEnabled) {
                            boolean isNotAlreadyBeingDownloaded;
                            CacheItem.CacheState cacheState;
                            String url = item.url;
                            // Download entries appear only when the item is not QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING. Download-and-play is also hidden
                            // while the item streams.
                            if (audioCacheService != null
                                    && (cacheState = audioCacheService.getItemStatus(url)) != CacheItem.CacheState.QUEUED
                                    && cacheState != CacheItem.CacheState.DOWNLOADING
                                    && cacheState != CacheItem.CacheState.DOWNLOADED
                                    && cacheState != CacheItem.CacheState.PLAYING) {
                                isNotAlreadyBeingDownloaded = true;
                            } else {
                                isNotAlreadyBeingDownloaded = false;
                            }
                            if (isNotAlreadyBeingDownloaded) {
                                if (audioCacheService.getItemStatus(item.url) != CacheItem.CacheState.STREAMING) {
                                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, position, 0, R.string.audio_context_menu_download);
                            }
                        }
                        // Cancel is offered only during an active download.
                        boolean isDownloadingThisItem = audioCacheService != null && audioCacheService.getItemStatus(item.url) == CacheItem.CacheState.DOWNLOADING;
                        if (isDownloadingThisItem) {
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                        boolean isNotAlreadyBeingStreamedOnly;
                        CacheItem.CacheState cacheState;
                        // Stream appears unless the item is already STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        if (audioCacheService != null
                                && (cacheState = audioCacheService.getItemStatus(item.url)) != CacheItem.CacheState.STREAMING
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING) {
                            isNotAlreadyBeingStreamedOnly = true;
                        } else {
                            isNotAlreadyBeingStreamedOnly = false;
                        }
                        if (isNotAlreadyBeingStreamedOnly) {
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        }
                        // Active means the service holds this playlist and this row is its active
                        // index.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || !playlist.isActiveIndex(position)) {
                            isActiveItem = false;
                        } else {
                            isActiveItem = true;
                        }
                        if (isActiveItem && audioService.isPlaying()) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // A playing or paused active item gets Stop, plus Rewind once its position
                        // is past 0. Any other item gets Rewind when the cache holds a progress
                        // above 0.
                        if (isActiveItem && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int progress = audioCacheService.getProgress(item.url);
                            if (progress > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || !playlist.isActiveIndex(position)) {
                            isActiveItem = false;
                        } else {
                            isActiveItem = true;
                        }
                        // Reads the local playlist's state, which syncServicePlaylist copies from
                        // the service, instead of asking the service.
                        AudioService.PlaybackState playbackState = playlist.playbackState;
                        // Play appears unless this row is active and Playing. For example, an
                        // active row in Paused gets Play and Stop, plus Rewind when the service
                        // position is above 0.
                        if (!isActiveItem || playbackState != AudioService.PlaybackState.Playing) {
                            menu.add(15, position, 0, R.string.audio_context_menu_play);
                        }
                        if (isActiveItem) {
                            // Pause is offered while the item is Playing or Preparing.
                            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }
                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int progress = audioCacheService.getProgress(item.url);
                            if (progress > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        // Delete appears only when a cached copy exists.
                        if (item != null && audioCacheService.isCached(item.url)) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
                // Share is added for any valid row, with or without the cache service.
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Creates the adapter on first use; afterwards it hands the adapter the current playlist and,
     * when bound, the cache index. It then scrolls to the row saved under listIndex by
     * savePlaybackState, defaulting to 0, and finally consumes a pending refresh.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService));
            } else {
                PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                        adapter.setCacheIndex(audioCacheService);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts when the service is still loading, or is paused on another
                // playlist. The flag clears either way.
                if (audioService.isLoading() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL in every case, since the local is set to it on the first line. This order
     * is applied to every playlist built, loaded or expanded here.
     */
    private Playlist.PlaylistOrder getPlaybackOrder() {
        Playlist.PlaylistOrder playbackOrder = Playlist.PlaylistOrder.SEQUENTIAL;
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
     * Stores the first fully visible row in this activity's own preferences with a synchronous
     * commit; with a playlist, it also stores the playback state name and current track index.
     * This runs on pause and before a refresh. When no row is fully visible, for example one row
     * taller than the screen, findFirstCompletelyVisibleItemPosition gives -1 and 0 is stored.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * True when a service reference exists and holds a playlist that isSamePlaylist accepts as
     * this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6, the write-settings permission is granted at install, so the result is true.
     * From Android 6 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. If the menu is not built yet, it
     * sets startProgressWhenReady so onCreateOptionsMenu does this later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager's static slot and asks the service to write it to
     * PLAYLIST_FILENAME. The PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gartefen.Watts.Podcast20788.PlaylistManager.action.SAVE", null, Podcast20788.this, Podcast20788_PlaylistManager.class);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast20788_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds rather than starts: BIND_AUTO_CREATE creates the service if needed and keeps it while
     * bound. Once either flag is set, further calls do nothing until onStop resets them.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.gartefen.Watts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Handles the manager service's answers. LOADED and EXPANDED both take the manager's current
     * playlist, force repeat OFF and the playback order, sync it into the audio service, and
     * refresh the adapter and the menu. LOADED also saves the playlist back, and EXPANDED hides
     * the spinner. NOT_LOADED falls back to expanding from resources, and an ERROR whose status is
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusName;
            String action = intent.getAction();
            if ("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // previous playlist. A service with no playlist also counts.
                boolean servicePlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder pbo = getPlaybackOrder();
                Playlist temp = Podcast20788_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = rm;
                    playlist.order = pbo;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    // Installs the new playlist even when syncServicePlaylist returned early, as
                    // long as the service was on the old playlist or had none.
                    if (servicePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder pbo = getPlaybackOrder();
                Playlist temp = Podcast20788_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = rm;
                    playlist.order = pbo;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (servicePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); //Invalidate the menu so that 'goto current track' item will alter visibility
                }
                hideRefreshProgress();
            } else if ("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name, and valueOf throws IllegalArgumentException
                // for a name PlaylistStatus does not define.
                statusName = intent.getStringExtra("com.gartefen.Watts.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. STATUS_CHANGE redraws the rows. DOWNLOADED and ALREADY_IN_CACHE
     * start playback of the matching row when AUTOPLAY is set. DELETED toasts only for urls in
     * this playlist, LOADED for this screen's cache file reconciles and redraws, and ERROR toasts
     * a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pos = -1;
            String action = intent.getAction();
            String fromUri;
            if ("com.gartefen.Watts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gartefen.Watts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.gartefen.Watts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        pos = playlist.indexOfUrl(fromUri);
                    }
                    // A url outside this playlist gives -1, so it never starts playback here.
                    if (-1 != pos) {
                        boolean autoPlay = intent.getBooleanExtra("com.gartefen.Watts.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setPlayOnLoad(true);
                            }
                            Intent playIntent = new Intent("com.gartefen.Watts.audio.action.PLAY", null, Podcast20788.this, AudioService.class);
                            playIntent.putExtra("com.gartefen.Watts.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            // Playback is started by intent first; the bind afterwards lets this
                            // screen connect to the service if it has not yet.
                            Podcast20788.this.startAudioService();
                        }
                    }
                }
            } else if ("com.gartefen.Watts.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUrl(fromUri) != -1) {
                    Toast.makeText(Podcast20788.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.gartefen.Watts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                // Only this screen's cache file triggers a reconciliation.
                if (filename != null && filename.equals(CACHE_FILENAME)) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null)
                        cacheStatusTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.gartefen.Watts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.gartefen.Watts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.gartefen.Watts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast20788.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, for the RINGTONE_SET and ERROR actions of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartefen.Watts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.gartefen.Watts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Off the main thread, reconciles cache records with the files on disk and with the player. It
     * returns whether any record changed, so onPostExecute redraws the list. With the audio
     * service, it also restarts queued downloads, moves leftover PLAYING or STREAMING items to
     * STOPPED and stamps the active item's state. Without the service, only the downloaded flags
     * are checked. The loop stops early once cancelled.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean changed;
            if (playlist != null && audioCacheService != null) {
                boolean storageMounted = ExternalStorageChecker.isMounted();
                // When ExternalStorageChecker.isWifiOnly() is true, QUEUED items that are
                // downloadable and not live streams are started again below.
                boolean resumeQueued = ExternalStorageChecker.isWifiOnly();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isSamePlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, items are compared against
                        // AudioItem.empty() instead of a current track.
                        currentTrack = AudioItem.empty();
                    }
                    AudioItem item;
                    boolean isActiveItem;
                    int num = playlist.size();
                    changed = false;
                    for (int i = 0; i < num && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            isActiveItem = item.isSameItem(currentTrack);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A record marked downloaded loses that mark when storage is
                                // unmounted or its file is gone.
                                if (cacheItem.downloaded && !(storageMounted && isCachedFileOnDisk(url))) {
                                    audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.source.isLiveStream()) {
                                        audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isActiveItem)) {
                                    // A PLAYING or STREAMING record that is no longer the active
                                    // item of this playlist is set to STOPPED.
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active item is then stamped from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other player state
                            // leaves it alone. Because this marks a change on every run while the
                            // item plays or pauses, the list is redrawn each time.
                            if (isSamePlaylist && isActiveItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int num = playlist.size();
                    changed = false;
                    for (int i = 0; i < num && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (audioCacheService.hasItem(url) && audioCacheService.getItem(url).downloaded
                                    && !(storageMounted && isCachedFileOnDisk(url))) {
                                audioCacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * A light value of -1 keeps the previous swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int light, int soft) {
        if (light != -1) {
            toolbarSwatch = light;
        }
    }

    /**
     * Parent screens are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * permission is now there and a request is pending, the storage step follows; otherwise the
     * pending request is dropped. Every result is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItemId != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionItemId);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the local playlist to the service and plays its current index,
     * or 0 without a playlist; pause and stop forward to the service. Previous and next go to the
     * service when it plays this playlist. Otherwise they only move the local cursor and redraw
     * the rows without starting playback, or they toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.gartefen.Watts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gartefen.Watts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen from a row menu. The group id selects the action, and the item id is
     * the playlist index set in onItemContextMenu. An item id of -1 or an unknown group goes to
     * the superclass. Every other group counts as handled, even when its checks stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm (groups 1 to 3) pass through write-settings
                    // first. If it is allowed, the storage check runs next. If not, the settings
                    // screen is requested, and the storage check follows in onActivityResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String text = buildNowPlayingText(selected);
                                // Falls back to the app title sentence when the built text is
                                // empty.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getTitle(this, shareSourceId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the fetch
                // for it.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.source.isLiveStream();
                            trackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download starts directly.
                                // Groups 11 and 12 differ only in the last argument here and in
                                // the AUTOPLAY extra below.
                                audioCacheService.startDownload(selected.url, false, true);
                                break;
                            }
                            // Unbound: the request goes to the cache service by intent.
                            // AudioCacheServiceReceiver starts playback for a DOWNLOADED broadcast
                            // that carries AUTOPLAY true.
                            Intent downloadIntent = new Intent("com.gartefen.Watts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.gartefen.Watts.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.gartefen.Watts.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.url, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.gartefen.Watts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.gartefen.Watts.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.gartefen.Watts.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.url);
                        }
                    }
                    break;
                case 14:
                    // Stream and play both go through playTrack.
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                case 16:
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setPlayOnLoad(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setPlayOnLoad(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        // Rewinding the active row seeks the player to 0 and clears its saved
                        // progress. Any other row only has its saved progress set to 0. The rows
                        // are redrawn in either case.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setPlayOnLoad(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                // Deletes directly when bound, otherwise by intent. The DELETED
                                // broadcast then shows a toast for urls in this playlist.
                                audioCacheService.deleteItem(selected.url);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.gartefen.Watts.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.gartefen.Watts.extra.FROM_URI", selected.url);
                            startService(deleteIntent);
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

    /**
     * Sets up the list, restores saved state, then obtains the playlist. If the manager service is
     * idle, an expandable playlist is loaded from its file, ending in a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. Any other playlist is built synchronously from the four
     * resource arrays and shown. If the manager is already loading or expanding, only the flags
     * are set, plus the spinner while expanding; the receivers registered in onStart take the
     * result.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Podcast20788_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter the view's own size, so
        // it can skip relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled once per instance from the app's default title.
        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getDefaultTitleId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The LastBad7Html key must stay the same as in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Restoring counts when a fetch was running or the info dialog was showing.
            restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingPlaylistRefresh = false;
        if (!Podcast20788_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20788_track_types,
                    R.array.Podcast20788_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a 24-hour age limit; 0 while track info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast20788/podcast_playlist_589847_483435_20788";
                Playlist.Builder filledBuilder = builder.withResources(this, R.array.Podcast20788_track_files,
                        R.array.Podcast20788_track_titles,
                        R.array.Podcast20788_track_descriptions,
                        R.array.Podcast20788_track_types);
                filledBuilder.type = Playlist.PlaylistType.MANUAL;
                filledBuilder.order = getPlaybackOrder();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.ownerClassName = "com.gartefen.Watts.Podcast20788_Episode";
                playlist = filledBuilder.build();
                updateAdapter();
            }
        } else {
            if (bundle == null) {
                // Without saved state, these flags are computed here; with it, they came from the
                // bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20788_track_types,
                        R.array.Podcast20788_track_files);
            }
            if (Podcast20788_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows track details, and 3 is the cancellable progress
     * shown while they are fetched. A managed dialog is created once and reused, with
     * onPrepareDialog run before each showing. removeDialog(3) discards the progress dialog, so
     * the next showDialog(3) builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a().setView(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Closing by button or cancel clears showingTrackInfo, so the dialog is
                        // not reshown after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops a running fetch, forgets its item and discards this
                        // dialog. With no task running, nothing else happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. The share item becomes an icon action or is removed, according to
     * showShareAction. The refresh item is kept and remembered only when needRefreshAction holds,
     * and a spinner request deferred by showRefreshProgress is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Unbinding happens in onStop; here the fetch task is cancelled and the references to the item
     * and service are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Options menu actions. Refresh saves the scroll position, then re-expands the playlist. The
     * repeat items change mode without a toast and count as handled only with a playlist.
     * goto_current_track opens the episode screen for the current index when the service is on
     * this playlist, and toasts otherwise. Shuffle items are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // Share text prefers the service: its track title, unless that is the no_track text,
            // then a space and the current url. Without a loaded track, it falls back to the local
            // current item, and to the app title sentence when the text is still empty.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getTitle(this, shareSourceId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast20788_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast20788_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Fills the info dialog (2) from the trackInfo fields, or starts the fetch behind the progress
     * dialog (3). For dialog 2, each of the title, artist, album, year, Shoutcast and description
     * sections is shown with its text, or hidden with GONE when empty; a missing title shows
     * track_has_no_title. For dialog 3, a live stream fetches station metadata unless its url is
     * the remembered failure. An asset item reads tags from the asset file, and any other item is
     * handed to LocalTask by url.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A stream remembered in lastBadHtml skips the fetch and shows the item's own
                    // title and description at once.
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        StreamTask.Listener listener = new StreamTask.Listener() {
                            @Override
                            public void onMetadataRetrieved(StreamMetadata info) {
                                if (info == null || info == StreamMetadata.empty()) {
                                    // Null or empty metadata remembers the url, so reopening
                                    // details for that stream skips the fetch. The item's own info
                                    // is shown in both cases.
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only ERROR_NO_PAGE and ERROR_BAD_PAGE mark the url.
                                if (code == StreamTask.ERROR_NO_PAGE || code == StreamTask.ERROR_BAD_PAGE) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamTask task = new StreamTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoRetrieved(TrackInfo tags) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            if (tags != null) {
                                // A non-empty tag title wins over the playlist title. Missing tags
                                // leave only the playlist title and description.
                                trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                                trackInfoAlbum = tags.album;
                                trackInfoArtist = tags.artist;
                                trackInfoYear = tags.year;
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        TrackInfoTask task = new TrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist.folder;
                            // Assets are opened under the playlist folder when one is set. For
                            // example, folder audio and url ep1.mp3 give audio/ep1.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the details fall back to the item's
                            // own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTask task = new LocalTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (uiHandler != null) {
                // With nothing to fetch, the progress dialog is removed after this preparation
                // returns, and the failure is reported.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Podcast20788.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist has
     * a current index. The supportInvalidateOptionsMenu calls on connection and on playlist
     * changes re-run this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item.setVisible(isSamePlaylist && currentIndex != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made by checkStoragePermission. For codes 1 to 3, the pending
     * item is set as ringtone, notification or alarm when the first result is granted. An empty
     * result array, which Android gives when the request is interrupted, does nothing. The pending
     * state is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItemId = -1;
    }

    /**
     * When the screen comes back from stopped, an expandable playlist is refreshed according to
     * the manager's status. EXPANDED expands again, SAVED reloads the file with a 24-hour age
     * limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Podcast20788_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Android calls this when the activity is recreated for a configuration change, so
     * configRetained marks that case until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate. The scroll offset is captured from the
     * live dialog only while it is showing; otherwise no TrackInfoScrollY entry is written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Refreshes the play mode, binds the audio and cache services and registers the four
     * receivers. Each receiver is registered only when its field is null, and onStop unregisters
     * and nulls it, so consecutive starts never register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayMode(this);
        startAudioService();
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.gartefen.Watts.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartefen.Watts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.gartefen.Watts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.gartefen.Watts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.gartefen.Watts.AudioCache.broadcast.DELETED");
            filter.addAction("com.gartefen.Watts.AudioCache.broadcast.LOADED");
            filter.addAction("com.gartefen.Watts.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.gartefen.Watts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartefen.Watts.broadcast.STATE_CHANGED");
            filter.addAction("com.gartefen.Watts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gartefen.Watts.broadcast.POSITION_CHANGED");
            filter.addAction("com.gartefen.Watts.broadcast.TRACK_CHANGED");
            filter.addAction("com.gartefen.Watts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartefen.Watts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gartefen.Watts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in order. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the reconciliation and unbinds audio. It then detaches the
     * cache from the adapter before unbinding it, unregisters the receivers, forgets the cached
     * views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast20788_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet. The flags are
        // reset so that onStart binds anew.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        // The adapter stops reading row states before the cache service is unbound.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheIndex(null);
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main, which holds the views this class looks up by id: recycler, track_title,
     * time_current and contentAdLayout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
