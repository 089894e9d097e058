/*
 * Runs playlist work in the background. LOAD reads a saved playlist file if it is not older than a
 * maximum age, EXPAND rebuilds the current playlist with tracks from four string-array resources,
 * and SAVE writes the current playlist to a file. Requests are handled one at a time on the
 * IntentService worker thread, while CANCEL is acted on at once in onStartCommand. The resulting
 * playlist is kept in a static field shared across the process. Each status is held in a field and
 * also written to private shared preferences, so other components can poll it through the static
 * helpers.
 */
package com.gartefen.Watts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174786_PlaylistManager extends IntentService
{
	/**
	 * Process-wide and held only in memory: it is set by a successful LOAD or EXPAND and is read
	 * by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so once a cancel arrives, every later request handled by this service
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values always come from setStatus
	 * via name(), so valueOf gets a valid constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences("com.gartefen.Watts.Audio174786.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	public Audio174786_PlaylistManager()
	{
		super("Audio174786_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here because onStartCommand runs at once on the main thread, whereas
		// onHandleIntent would reach it only after the current job finishes; the intent is still
		// queued via super, where it does nothing.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.gartefen.Watts.Audio174786.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (playlistStore != null)
				{
					playlistStore.mode = Playlist.PlaylistStore.Mode.CANCEL;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A store that is reading or writing is cancelled, except during SAVING, so destroying the
		// service does not abort a save in progress.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting()))
		{
			playlistStore.mode = Playlist.PlaylistStore.Mode.CANCEL;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.gartefen.Watts.Audio174786.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours; loadPlaylist treats 0
				// or less as never expiring.
				final long expiresAfterMs = intent.getLongExtra("com.gartefen.Watts.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{
					final Playlist pl = loadPlaylist(filename, expiresAfterMs);
					
					// The result counts only if none of the three sources reports a cancel; a
					// playlist read just before a cancel arrived is dropped.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// A null playlist here means stale, not found or failed, and the
						// NOT_LOADED broadcast carries the status loadPlaylist set, so receivers
						// can tell these cases apart.
						if (pl != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = pl;
							broadcast.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
						else
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							broadcast.putExtra("com.gartefen.Watts.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// Playlist loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// No filename given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The filename may be null here, in which case broadcastError leaves out the
					// filename extra.
					broadcastError(filename, null);
				}
			}
			else if ("com.gartefen.Watts.Audio174786.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist pl = currentPlaylist;
				Playlist expanded = null;
				final String playlistId = pl == null ? null : pl.id;
				if (pl != null)
				{
					Resources res = getResources();
					
					// Each resource id defaults to 0, which is not a valid resource, so
					// getStringArray would throw Resources.NotFoundException; callers must pass
					// all four ids.
					int filesResId = intent.getIntExtra("com.gartefen.Watts.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.gartefen.Watts.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.gartefen.Watts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.gartefen.Watts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME");
					// Saving is only requested when the filename is not empty; a null filename
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.gartefen.Watts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					}
					else if (pl != null && res != null)
					{
						expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expander.description = pl.description;
							expander.imageUrl = pl.imageUrl;
							expander.author = pl.author;
							expander.link = pl.link;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// Cancellation of the builder is checked after building, so a cancel during
					// addTracks or build reports CANCELLED_EXPANDING even if a playlist came back.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expanded != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expanded;
							broadcast.putExtra("com.gartefen.Watts.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers see that
						// broadcast before the SAVED or ERROR broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.gartefen.Watts.Audio174786.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME");
				
				// savePlaylist handles a null current playlist or filename by reporting
				// ERROR_SAVING.
				savePlaylist(pl, filename);
			}
			else if ("com.gartefen.Watts.Audio174786.PlaylistManager.action.CANCEL".equals(action))
			{
				
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist pl = null;
		
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// Do not load the playlist if it has expired.
					final long taken = now - playlistStore.timestamp;
					// A timestamp in the future gives a negative age and counts as stale; e.g. now
					// 100000, timestamp 40000 and maxAge 50000 give an age of 60000, which is
					// STALE.
					if (maxAge <= 0 || (taken >= 0 && taken <= maxAge))
					{
						pl = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistStore.isCancelled())
				{
					// A cancelled open leaves the status at LOADING, and onHandleIntent then sets
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException x)
			{
				// This must be caught before IOException, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	private void savePlaylist(final Playlist pl, final String filename)
	{
		boolean saved = false;
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			if ((playlistStore = new Playlist.PlaylistStore(pl)) != null)
			{
				try
				{
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcast = new Intent();
					broadcast.setAction("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					saved = true;
				}
				catch (final IOException x)
				{
					x.printStackTrace();
				}
			}
		}
		
		// Every path that did not finish the write, whether null input, an empty filename or an
		// IOException, ends here with ERROR_SAVING and an error broadcast.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences("com.gartefen.Watts.Audio174786.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				e.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status comes from the field at call time, so each caller sets the status before
		// broadcasting the error.
		broadcast.putExtra("com.gartefen.Watts.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			broadcast.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.gartefen.Watts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcast);
	}

}
