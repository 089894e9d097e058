package com.gartefen.Watts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread.
 * Results go out as broadcasts, and the latest status is persisted to shared preferences so
 * activities can poll it with getStatus. CANCEL is acted on in onStartCommand, because
 * onHandleIntent would only reach it after the queued work ahead of it.
 */
public class Podcast20788_PlaylistManager extends IntentService {
	public Podcast20788_PlaylistManager() {
		super("Podcast20788_PlaylistManager");
	}

	/**
	 * Get the current (or most recently loaded) list of tracks.
	 * @return The currently loaded playlist, otherwise null.
	 */
	static Playlist getCurrentPlaylist () {
		return m_currentPlaylist;
	}
	/**
	 * Static so activities and the service share one instance. It is set before the LOADED and
	 * EXPANDED broadcasts are sent, so receivers can read it as soon as the broadcast arrives.
	 */
	private static Playlist m_currentPlaylist = null;
	
	/**
	 * A worker for reading and writing a playlist in local storage.
	 */
	private volatile Playlist.PlaylistStore m_playlistStore = null;
	
	/**
	 * A worker for expanding a playlist into its constituent parts.
	 */
	private volatile Playlist.PlaylistBuilder m_playlistExpander = null;
	
	/**
	 * Metadata for the last playlist activity.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing sets it back to false.
	 */
	private volatile boolean m_cancel = false;
		
	/**
	 * Load a playlist with the specified filename from local storage.
	 * @param playlistFileName the filename to load.
	 * @param maxAgeMS the maximum age that is acceptable in Milliseconds, or the playlist is treated as stale.
	 */
	private Playlist loadPlaylist (String playlistFileName, long maxAgeMS) {
		Playlist playlist = null;
		
        m_playlistStore = new Playlist.PlaylistStore();
		if (null == m_playlistStore) {
			return playlist;
        }

        try {
        	// The time is taken before the file is opened, so time spent opening does not count
        	// toward the age.
        	long now = System.currentTimeMillis();
            m_playlistStore.open(this, playlistFileName);
            // If the store is cancelled, no status is set here and null is returned, so the
            // caller's LOADING status stays in place. A store error sets ERROR_LOADING.
            if (!m_playlistStore.isCancelled()) {
            	if (!m_playlistStore.hasFailed()) {
                    // Check the age.
                    long age = (now - m_playlistStore.timestamp);
                    // A maxAgeMS of 0 or less turns the age check off. A negative age (modified
                    // time in the future) counts as stale. Example: with a limit of 86400000 and a
                    // file modified 25 hours ago, age is 90000000, so the status is STALE and null
                    // is returned.
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                    	setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = m_playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            }
        } catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
			ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
	}
	
	/**
	 * Looks up a persisted status of the file, if available.
	 * @return If a status is persisted for this context, returns it, otherwise returns the default unknown status.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name and the "STATUS" key must match the ones used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.gartefen.Watts.Podcast20788.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Allows calling activities, which have access to a playlist object, to make that list "current".
	 * @param playlist
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		m_currentPlaylist = playlist;
	}
	
	private void savePlaylist (Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING
		// plus an error broadcast.
		if (null != playlist && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			m_playlistStore = new Playlist.PlaylistStore(playlist);
			if (null == m_playlistStore) {
				return;
			}

			try {
	             m_playlistStore.write(this, fileName);
	             setStatus(PlaylistStatus.SAVED);
	             
	             // Broadcast that the playlist was saved.
	     		Intent saveSuccessIntent = new Intent();
	    		saveSuccessIntent.setAction("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    		saveSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		
	    		// Include the extras.
	        	saveSuccessIntent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", fileName);
	    		sendBroadcast(saveSuccessIntent);
	    		
	    		// Only a successful write reaches this return, which skips the error path below.
	    		return;
	         } catch (IOException ex) {
	        	 ex.printStackTrace();
	         }
		}
		
		// Something went wrong with the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Put a status message into shared preferences.
	 * @param status
	 */
	private void setStatus (PlaylistStatus status) {
		m_status = status;
		
		SharedPreferences prefs = this.getSharedPreferences("com.gartefen.Watts.Podcast20788.PlaylistManager", Context.MODE_PRIVATE);		
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", m_status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra reads m_status, so callers set the status before calling this.
	 */
	private void broadcastError (String fileName, String playlistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.ERROR");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra("com.gartefen.Watts.PlaylistManager.extra.STATUS", m_status.name());
    	if (null != fileName) {
    		errorIntent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", fileName);
    	}
    	if (null != playlistId) {
    		errorIntent.putExtra("com.gartefen.Watts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	sendBroadcast(errorIntent);
	}
	
	/**
	 * Read the persisted status to work out if an expand operation in progress.
	 * @param context The context for the calling activity.
	 * @return True if a persisted state operation is in progress.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Read the persisted status to work out if a load or expand operation is in progress.
	 * @param context The context for the calling activity.
	 * @return True if a persisted state operation is in progress.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * Read the persisted status to work out if an a save or expand operation is in progress.
	 * @param context The context for the calling activity.
	 * @return True if a persisted state operation is in progress.
	 */
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate () {
		super.onCreate();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy () {
		// A save in progress is left to finish. Only loads and reads are cancelled, by switching
		// the store into CANCELLED mode.
		if (m_status != PlaylistStatus.SAVING && null != m_playlistStore) {
			// Shutdown any in flight activities.
			if (m_playlistStore.isReading() || m_playlistStore.isWriting()) {
				m_playlistStore.mode = Playlist.PlaylistStore.Mode.CANCEL;
			}
		}
		if (null != m_playlistExpander) {
			// Shutdown any in flight activities.
			if (m_playlistExpander.isRunning() || m_playlistExpander.isPending()) {
				m_playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if ("com.gartefen.Watts.Podcast20788.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME");
				
				// How old can we stand for it to be?
				final long playlistMaxAge = intent.getLongExtra("com.gartefen.Watts.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
	        	// The default maximum age of 86400000 ms is 24 hours. A null or empty file name
	        	// goes to ERROR_LOADING below.
	        	if (null != fileName && !"".equals(fileName)) {
	            	Playlist playlist = loadPlaylist(fileName, playlistMaxAge);
					// Any cancel, whether from this service or from either worker, takes priority
					// over a loaded result.
					if (m_cancel || (null != m_playlistStore && m_playlistStore.isCancelled()) || (null != m_playlistExpander && m_playlistExpander.isCancelled())) {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (null != playlist) {
	    
			    		// If we were passed back a list to play, play it.

			    		if (null != playlist) {
			    		// We have a playlist.
				    		Intent playlistIntent = new Intent();
				    		playlistIntent.setAction("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// Set before broadcasting.
				    		setCurrentPlaylist(playlist);
				    		
				    		// Include the extras.
				        	playlistIntent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", fileName);
				    		sendBroadcast(playlistIntent);
			    		}
 				} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING. Receivers tell these apart
						// by the STATUS extra.
						Intent playlistIntent = new Intent();
			    		playlistIntent.setAction("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		
			    		// Include the extras.
			    		playlistIntent.putExtra("com.gartefen.Watts.PlaylistManager.extra.STATUS", m_status.name());
			    		playlistIntent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", fileName);
			    		
			    		// No playlist was loaded.
			    		sendBroadcast(playlistIntent);
				}
	        	} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
	        	}
			} else if ("com.gartefen.Watts.Podcast20788.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus (PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// The static field is copied once, so a concurrent setCurrentPlaylist cannot
				// change the playlist partway through expansion.
				Playlist currentPlaylist = m_currentPlaylist;
				String playlistId = null;
				if (null != currentPlaylist) {
					playlistId = currentPlaylist.id;
					
					// All four resource IDs default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply every one.
					int filesResId = intent.getIntExtra("com.gartefen.Watts.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.gartefen.Watts.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.gartefen.Watts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.gartefen.Watts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				String fileName = intent.getStringExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME");
					// An empty FILENAME disables saving. A missing FILENAME (null) passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(fileName)) && intent.getBooleanExtra("com.gartefen.Watts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						
					if (m_cancel) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (null != currentPlaylist) {
		    			// Build the list of music and broadcast back.
		    			Resources r = getResources();
		    			if (null != r) {
			    			m_playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (null != m_playlistExpander) {
				    			String[] files = r.getStringArray(filesResId);
				    			String[] titles = r.getStringArray(titlesResId);
				    			String[] descriptions = r.getStringArray(descriptionsResId);
				    			String[] trackTypes = r.getStringArray(trackTypesResId);
				
				    			m_playlistExpander.author = currentPlaylist.author;
				    			m_playlistExpander.imageUrl = currentPlaylist.imageUrl;
				    			m_playlistExpander.description = currentPlaylist.description;
				    			m_playlistExpander.link = currentPlaylist.link;
				    			// Title, author, image, description and category come from the
				    			// current playlist. Only the track arrays come from resources.
				    			playlist = m_playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
		    			}
					}
					
					if (null != m_playlistExpander && m_playlistExpander.isCancelled()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						// EXPANDED is set before the broadcast. A following save overwrites it
						// with SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
					
						if (null != playlist) {
			    		// We have a playlist.
				    		Intent playlistIntent = new Intent();
				    		playlistIntent.setAction("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// Set before broadcasting.
				    		setCurrentPlaylist(playlist);
				    		
				    		// Include the extras.
				        	playlistIntent.putExtra("com.gartefen.Watts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    		sendBroadcast(playlistIntent);
			    		}
						
						if (save) {
							// The save runs after the broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error broadcast.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so no playlist ID is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.gartefen.Watts.Podcast20788.PlaylistManager.action.SAVE".equals(action)) {
				// If there is no current playlist, savePlaylist ends with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String fileName = intent.getStringExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if ("com.gartefen.Watts.Podcast20788.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel is handled in onStartCommand().
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so it can flag work that onHandleIntent is already doing.
		// stopSelf leads to onDestroy, which cancels the workers again.
		if (null != intent && "com.gartefen.Watts.Podcast20788.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		// Cancel the work, if running.
    		m_cancel = true;
    		if (null != m_playlistStore) {
    			// Shutdown any in flight activities.
    			m_playlistStore.mode = Playlist.PlaylistStore.Mode.CANCEL;
    		}
    		if (null != m_playlistExpander) {
    			// Shutdown any in flight activities.
				m_playlistExpander.cancel();
    		}
    		stopSelf();
    	}
        // CANCEL is still passed to super, so it is also queued to onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
