package com.gartefen.Watts;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Front for the audio cache. It forwards index queries to the in-memory store, starts
 * FileDownloader, AudioCacheSaver and AudioCacheLoader as separate services, and turns their
 * result broadcasts into AudioCache broadcasts for the rest of the app.
 */
public class AudioCacheService extends Service implements CacheIndex {

    private CacheIndex.CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the cache file whose contents are in store. It is set only when a LOADED result
     * arrives, so it keeps the old name while a switch is still running.
     */
    private String loadedFile = "";
    /**
     * Cache file to load once the save of loadedFile finishes. Empty means no switch is waiting.
     */
    private String pendingFile = "";

    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Result broadcasts are accepted only when their FILENAME equals this value. It is empty while
     * no save is running.
     */
    private String savingFile;

    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Same rule as savingFile, for LOADED, CANCELLED and ERROR results from the loader.
     */
    private String loadingFile;

    /**
     * This is replaced by the parcel from each LOADED result and set to null in onDestroy. That is
     * why every forwarding method checks for null first.
     */
    private CacheIndex store= new AudioCacheMap();

    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final CacheItem getItem(final String $from_uri) {
        final CacheIndex cache = this.store;
        // After onDestroy, callers get an empty item rather than an exception.
        return (cache != null) ? cache.getItem($from_uri) : CacheItem.empty();
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final String getCacheFolder() {
        final CacheIndex cache = this.store;
        return (cache != null) ? cache.getCacheFolder() : "";
    }

    /**
     * {@inheritDoc}
     * This implementation saves the listener, which is told
     * about every status change of the underlying cache.
     */
    @Override
    public final void setListener(final CacheIndex.CacheListener $listener) {
        this.listener = $listener;
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final void setProgress(final String $from_uri, final int $progress) {
        final CacheIndex cache = this.store;
        if (cache != null) {
            cache.setProgress($from_uri, $progress);
        }
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final void setItemStatusAt(final String $from_uri, final int $progress, final CacheItem.CacheState $status) {
        final CacheIndex cache = this.store;
        if (cache != null) {
            cache.setItemStatusAt($from_uri, $progress, $status);
        }
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final void setItemStatus(final String $from_uri, final CacheItem.CacheState $status) {
        final CacheIndex cache = this.store;
        if (cache != null) {
            cache.setItemStatus($from_uri, $status);
        }
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final void setItemPath(final String $from_uri, final String $to_path) {
        final CacheIndex cache = this.store;
        if (cache != null) {
            cache.setItemPath($from_uri, $to_path);
        }
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final void setItemDownloaded(final String $from_uri, final boolean $downloaded) {
        final CacheIndex cache = this.store;
        if (cache != null) {
            cache.setItemDownloaded($from_uri, $downloaded);
        }
    }

    /**
     * Downloads the file found at the URL into the cache
     * and sets the metadata on the item accordingly.
     *
     * If overwrite is false and the cached file already exists,
     * no file transfer occurs: the item is marked READY and the
     * only event broadcast is ALREADY_IN_CACHE.
     *
     * Otherwise, if storage is available, the item is queued,
     * the cache folder is created if needed and the file download
     * service is started with the accept header "audio/*",
     * rejecting HTML responses.
     *
     * @param $from_url                         the URL of the audio file
     * @param $overwrite                        if true, always download a fresh copy. If false, the file is only downloaded if it is missing locally.
     * @param $autoplay                         passed along with the broadcast events
     * @return true if the file is already cached or the download was started
     */
    public final boolean startDownload(final String $from_url, final boolean $overwrite, final boolean $autoplay) {
        final CacheIndex cache=this.store;
        if (cache!=null && $from_url!=null && $from_url.length()>0) {
            // if we already have a cached file
            if (!$overwrite && cache.isCached($from_url)) {
                // make sure it exists
                final String f=cache.getFilePath($from_url);
                // The index can still say an item is cached after its file has been removed. In
                // that case this branch is skipped and the file is downloaded again below.
                if (new File(f).exists()) {
                    // mark ready
                    cache.setItemStatus($from_url, CacheItem.CacheState.READY);
                    // notify broadcast
                    // TO_PATH is the cached file
                    final Intent i=new Intent();
                    i.setAction("com.gartefen.Watts.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.gartefen.Watts.extra.FROM_URI", $from_url);
                    i.putExtra("com.gartefen.Watts.extra.TO_PATH", f);
                    i.putExtra("com.gartefen.Watts.extra.AUTOPLAY", $autoplay);
                    sendBroadcast(i);
                    // leave this flag true as an indicator to the caller
                    return true;
                }
            }
            // Without external storage nothing is queued and the method returns false. The item's
            // status is left unchanged.
            if (ExternalStorageChecker.isAvailable() ) {
                // mark ready for download
                cache.setItemStatus($from_url, CacheItem.CacheState.QUEUED);
                // if the cache folder does not yet exist
                final File cacheDir = new File(cache.getCacheFolder());
                // The return value is ignored because mkdirs returns false when the folder already
                // exists.
                cacheDir.mkdirs();
                // create a file path
                final String f = cache.createFilePath($from_url);
                // set the file path
                cache.setItemPath($from_url, f);
                // start the download.
                final Intent i=new Intent(this, FileDownloader.class);
                i.putExtra("com.gartefen.Watts.extra.FROM_URI", $from_url);
                i.putExtra("com.gartefen.Watts.extra.TO_PATH", cache.getFilePath($from_url));
                i.putExtra("com.gartefen.Watts.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.gartefen.Watts.extra.AUTOPLAY", $autoplay);
                i.putExtra("com.gartefen.Watts.extra.OVERWRITE",false); // no overwrite just because someone sets this flag
                final ArrayList<String> al=new ArrayList<String>();
                // A server that answers with an HTML page instead of audio makes the download fail
                // rather than store the page as the file.
                al.add("text/html");
                i.putStringArrayListExtra("com.gartefen.Watts.extra.UNACCEPTABLE_MIME_TYPES", al);
                startService(i);
                return true;
            }
        }
        // Reached when the store is null, the URL is null or empty, or storage is unavailable.
        return false;
    }

    /**
     * Sends an error event on the broadcaster.
     */
    final void broadcastError() {
        final Intent i=new Intent();
        i.setAction("com.gartefen.Watts.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        // A generic error carries an empty FILE, so receivers cannot tell which item failed.
        i.putExtra("com.gartefen.Watts.extra.FILE","");
        sendBroadcast(i);
    }

    /**
     * Sends a status event on the broadcaster.
     * @param $from_url the URI of the item whose status changed
     * @param $status the new status of the item
     */
    final void broadcastStatusChange(final String $from_url, final CacheItem.CacheState $status) {
        final Intent i=new Intent();
        i.setAction("com.gartefen.Watts.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory("android.intent.category.DEFAULT");
        // The status is sent as the enum constant's name, so receivers must map it back with
        // CacheState.valueOf.
        i.putExtra("com.gartefen.Watts.extra.STATUS", $status.name());
        i.putExtra("com.gartefen.Watts.extra.FILE", $from_url);
        sendBroadcast(i);
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final boolean hasItem(final String $from_uri) {
        boolean bRet=false;
        final CacheIndex cache=this.store;
        if (cache!=null) {
            bRet=cache.hasItem($from_uri);
        }
        return bRet;
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final boolean isCached(final String $from_uri) {
        boolean bRet=false;
        final CacheIndex cache=this.store;
        if (cache!=null) {
            bRet=cache.isCached($from_uri);
        }
        return bRet;
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final int getProgress(final String $from_uri) {
        int nRet=-1;
        final CacheIndex cache=this.store;
        if (cache!=null) {
            nRet=cache.getProgress($from_uri);
        }
        return nRet;
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final CacheItem.CacheState getItemStatus(final String $from_uri) {
        CacheItem.CacheState bRet=CacheItem.CacheState.NONE;
        final CacheIndex cache=this.store;
        if (cache!=null) {
            bRet=cache.getItemStatus($from_uri);
        }
        return bRet;
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final String getFilePath(final String $from_uri) {
        String sRet="";
        final CacheIndex cache=this.store;
        if (cache!=null) {
            sRet=cache.getFilePath($from_uri);
        }
        return sRet;
    }

    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final String getDisplayName(final String $from_uri) {
        String sRet="";
        final CacheIndex cache=this.store;
        if (cache!=null) {
            sRet=cache.getDisplayName($from_uri);
        }
        return sRet;
    }


    /**
     * {@inheritDoc}
     * This implementation gets its work from the underlying
     * cache.
     */
    @Override
    public final String createFilePath(final String $from_uri) {
        String sRet="";
        final CacheIndex cache=this.store;
        if (cache!=null) {
            sRet=cache.createFilePath($from_uri);
        }
        return sRet;
    }

    /**
     * Saves the cache to the specified cache file.
     *
     * This implementation uses a service to do the save; the result
     * arrives as a broadcast from that service.
     *
     * @param $filename the name of the cache file. Nothing happens if it is null, empty or already being saved.
     */
    final void startSave(final String $filename) {
        final CacheIndex cache=this.store;
        if ($filename!=null && $filename.length()>0 && cache!=null) {
            // Only a repeat of the same file name is dropped. Saving a different file while one is
            // running replaces savingFile, so the earlier save's result no longer matches and is
            // ignored.
            if ($filename.equals(this.savingFile)) {
                return; // already saving
            }
            final Intent i=new Intent(this, AudioCacheSaver.class);
            // The store must be an AudioCacheMap, which is the only type assigned to it here,
            // because the saver receives it as a parcel.
            i.putExtra("com.gartefen.Watts.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            i.putExtra("com.gartefen.Watts.extra.FILENAME", $filename);
            this.saving=true;
            this.savingFile=$filename;
            startService(i);
        }
    }

    /**
     * Loads the cache from the specified cache file.
     *
     * This implementation uses a service to do the load, and clears
     * the pending file if it is the one being loaded.
     *
     * @param $filename the name of the cache file. Nothing happens if it is null, empty or already being loaded.
     */
    final void startLoad(final String $filename) {
        final CacheIndex cache=this.store;
        if ($filename!=null && $filename.length()>0 && cache!=null) {
            if ($filename.equals(this.loadingFile)) {
                return; // already loading
            }
            final Intent i=new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.gartefen.Watts.extra.FILENAME",$filename);
            this.loading=true;
            this.loadingFile=$filename;
            startService(i);
            // if we switched to the pending item, clear it
            if ($filename.equals(this.pendingFile)) {
                this.pendingFile="";
            }
        }
    }

    /**
     * Switches to a new in-memory cache.
     * @param $filename the name of the cache
     * This method does nothing if the cache already is loaded
     * into memory.
     *
     * The load operation saves the previous cache,
     * and the save occurs as a service.
     *
     * IMPORTANT: The callback from the save operation starts the load
     * of the new cache file.
     */
    public final void switchCache(final String $filename) {
        // $filename must not be null; calling length() on null throws a NullPointerException.
        if ($filename.length()>0)
        {
            // With nothing loaded there is nothing to save, so the load starts at once.
            if (this.loadedFile==null || this.loadedFile.length()==0) {
                startLoad($filename); // don't save
            } else if (!$filename.equals(this.loadedFile)) {
                this.pendingFile=$filename;
                startSave(this.loadedFile);
            } else {
                // Asking for the cache that is already loaded also drops any switch that is still
                // waiting.
                this.pendingFile=""; // already loaded
            }
        }
    }

    /**
     * Cancels the download of the given URL if it is in progress.
     * @param $from_url the URL of the audio file
     */
    public final void cancelDownload(final String $from_url) {
        final CacheIndex cache=this.store;
        if (cache!=null && $from_url!=null && $from_url.length()>0) {
            CacheItem.CacheState cs = cache.getItemStatus($from_url);
            // only a running download is cancelled; queued items are left as they are.
            if (cs== CacheItem.CacheState.DOWNLOADING) {
                final Intent i = new Intent("com.gartefen.Watts.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                i.putExtra("com.gartefen.Watts.extra.FROM_URI", $from_url);
                startService(i);
            }
        }
    }

    /**
     * Deletes the cached file of the given URL.
     * This implementation publishes deletion
     * events on its broadcaster.
     * @param $from_url the URL of the audio file
     * @return true if the item is cached and storage is available
     */
    public final boolean deleteItem(final String $from_url) {
        boolean bRet=false;
        final CacheIndex cache=this.store;
        if ($from_url!=null && $from_url.length()>0) {
            if (cache!=null && ExternalStorageChecker.isAvailable() && cache.isCached($from_url))
            {
                // True means the delete was started, not that it worked. Success or failure
                // arrives later as a DELETED or ERROR broadcast.
                bRet=true;
                final String f=cache.getFilePath($from_url);
                if (f!=null && f.length()>0)
                {
                    if (new File(f).exists()) {
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            /**
                             * {@inheritDoc}
                             * This implementation marks <i>URI</i>
                             * undownloaded, updates the cache,
                             * and broadcasts a status report.
                             */
                            @Override
                            public final void onDeleted(boolean $success) {
                                // we were able to delete the file
                                if ($success) {
                                    // This runs after the task completes and updates cache, the
                                    // store the delete started on, even after a cache switch or
                                    // onDestroy.
                                    cache.setItemDownloaded($from_url, false);
                                    // reset the state for the next time we look.
                                    cache.setItemStatus($from_url, CacheItem.CacheState.READY);
                                    // asynchronous progress report
                                    final Intent i=new Intent();
                                    i.setAction("com.gartefen.Watts.AudioCache.broadcast.DELETED");
                                    i.addCategory("android.intent.category.DEFAULT");
                                    i.putExtra("com.gartefen.Watts.extra.FROM_URI", $from_url);
                                    i.putExtra("com.gartefen.Watts.extra.TO_PATH", f);
                                    sendBroadcast(i);
                                } else {
                                    // Unlike broadcastError, this ERROR carries the text in
                                    // ERROR_MESSAGE and the item's URI in FILE.
                                    final String sError = getString(R.string.unable_to_delete_file,f);
                                    final Intent i=new Intent();
                                    i.setAction("com.gartefen.Watts.AudioCache.broadcast.ERROR");
                                    i.addCategory("android.intent.category.DEFAULT");
                                    i.putExtra("com.gartefen.Watts.extra.ERROR_MESSAGE", sError);
                                    i.putExtra("com.gartefen.Watts.extra.FILE", $from_url);
                                    sendBroadcast(i);
                                }
                            }
                        })).execute(f);
                    } else {
                        // The file is already gone, so the index is updated at once and no DELETED
                        // broadcast is sent.
                        cache.setItemDownloaded($from_url, false);
                        cache.setItemStatus($from_url, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * Sends a cancelled event on the broadcaster.
     * @param $filename the name of the associated file
     */
    final void broadcastCancelled(final String $filename) {
        final Intent i=new Intent();
        i.setAction("com.gartefen.Watts.AudioCache.broadcast.CANCELLED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.gartefen.Watts.extra.FILENAME", $filename);
        sendBroadcast(i);
    }

    @Override
    public IBinder onBind(final Intent $intent) {
        // the binder is given the whole service
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent $intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        // The EMPTY sentinel is replaced so the listener below is never attached to a shared
        // instance.
        if (this.store==null || this.store==AudioCacheMap.EMPTY)
        {
            this.store = new AudioCacheMap();
        }
        // Every store status change is broadcast first and then passed to the bound listener, if
        // any. A store that arrives later by LOADED needs the same listener attached again.
        this.store.setListener(new CacheIndex.CacheListener() {
            @Override
            public final void onStatusChanged(final String $from_uri, final CacheItem.CacheState $status) {
                // broadcast status change. Either way.
                broadcastStatusChange($from_uri, $status);
                // but if someone is listening, the second
                // phase is to raise the change on this object too.
                if (AudioCacheService.this.listener!=null) {
                    AudioCacheService.this.listener.onStatusChanged($from_uri, $status);
                }
            }
        });

        // The receiver fields are cleared in onDestroy, so these checks stop a second registration
        // only within one lifetime of the service.
        if (this.downloaderReceiver==null) {
            final IntentFilter f=new IntentFilter("com.gartefen.Watts.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.gartefen.Watts.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.gartefen.Watts.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.gartefen.Watts.FileDownloader.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver=new AudioCacheService.FileDownloaderReceiver();
            if (this.downloaderReceiver!=null) {
                registerAppReceiver(this.downloaderReceiver,f);
            }
        }
        if (this.saverReceiver==null) {
            final IntentFilter f=new IntentFilter("com.gartefen.Watts.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.gartefen.Watts.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.gartefen.Watts.AudioCacheSaver.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver=new AudioCacheService.AudioCacheSaverReceiver();
            if (this.saverReceiver!=null) {
                registerAppReceiver(this.saverReceiver,f);
                // and the service isn't running
                this.saving=false;
                this.savingFile="";
            }
        }
        if (this.loaderReceiver==null) {
            final IntentFilter f=new IntentFilter("com.gartefen.Watts.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.gartefen.Watts.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.gartefen.Watts.AudioCacheLoader.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver=new AudioCacheService.AudioCacheLoaderReceiver();
            if (this.loaderReceiver!=null) {
                registerAppReceiver(this.loaderReceiver,f);
                // and the service isn't running
                this.loading=false;
                this.loadingFile="";
            }
        }
    }

    private void registerAppReceiver(final BroadcastReceiver $receiver, final IntentFilter $filter) {
        // From Android 13 the export flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out of these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver($receiver, $filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver($receiver, $filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save starts, so its result broadcast is
        // never handled by this service.
        if (this.downloaderReceiver !=null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver =null;
        }
        if (this.saverReceiver!=null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver=null;
            this.saving=false;
            // savingFile is cleared before startSave below, so the final save is not skipped as a
            // duplicate.
            this.savingFile="";
        }
        if (this.loaderReceiver!=null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver=null;
            this.loading=false;
            this.loadingFile="";
        }
        // save items on destroy
        startSave(this.loadedFile);
        if (this.store!=null) {
            // The listener is detached so a store parcel still held by another service cannot call
            // back into this destroyed one.
            this.store.setListener(null);
        }
        this.store=null;
    }

    @Override
    public int onStartCommand(final Intent $intent, final int $flags, final int $startId) {
        // Every start intent must carry an action; a null action throws here. START_NOT_STICKY
        // means the system does not restart the service with a null intent.
        final String sAction = $intent.getAction();

        // the START action only starts the service
        if (!sAction.equals("com.gartefen.Watts.AudioCache.action.START")) {

            if (sAction.equals("com.gartefen.Watts.AudioCache.action.SAVE_CACHE")) {
                String s= $intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                if (s==null || s.length()==0) {
                    // Default cache file name used when the intent gives none. LOAD_CACHE uses the
                    // same default.
                    s="com.gartefen.Watts_cache.dat";
                }
                startSave(s);
            } else if (sAction.equals("com.gartefen.Watts.AudioCache.action.LOAD_CACHE")) {
                String s= $intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                if (s==null || s.length()==0) {
                    s="com.gartefen.Watts_cache.dat";
                }
                startLoad(s);
            } else if (sAction.equals("com.gartefen.Watts.AudioCache.action.SET_ITEM")) {
                // nothing to do
            } else if (sAction.equals("com.gartefen.Watts.AudioCache.action.DOWNLOAD")) {

                // A missing FROM_URI is tolerated, because startDownload returns false for a null
                // or empty URL.
                this.startDownload($intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI"),
                        $intent.getBooleanExtra("com.gartefen.Watts.extra.OVERWRITE",false),
                        $intent.getBooleanExtra("com.gartefen.Watts.extra.AUTOPLAY", false));
            } else if (sAction.equals("com.gartefen.Watts.AudioCache.action.DELETE")) {
                this.deleteItem($intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI"));
            }
        }

        // the service is not restarted if it is killed
        return START_NOT_STICKY;
    }

    // this class knows what keys we are interested in.
    /**
     * Downloader receiver manages the items in the cache as the
     * downloads occur.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context $context, final Intent $intent) {
            final String action=$intent.getAction();
            // Events for URIs that are not in the current store are ignored, for example downloads
            // started before a cache switch.
            if ("com.gartefen.Watts.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String FROM_URI=$intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (FROM_URI!=null && FROM_URI.length()>0) {
                    if (AudioCacheService.this.store.hasItem(FROM_URI)) {
                        final String s=$intent.getStringExtra("com.gartefen.Watts.extra.TO_PATH");
                        // mark downloading and broadcast the event
                        AudioCacheService.this.store.setItemStatus(FROM_URI, CacheItem.CacheState.DOWNLOADING);

                        final Intent i = new Intent();
                        i.setAction("com.gartefen.Watts.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra("com.gartefen.Watts.extra.FROM_URI", FROM_URI);
                        i.putExtra("com.gartefen.Watts.extra.TO_PATH", s);
                        sendBroadcast(i);

                        }
                    }
                }
            // This begins a new if chain. A DOWNLOADING action already handled above matches none
            // of these branches.
            if ("com.gartefen.Watts.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String FROM_URI=$intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (FROM_URI!=null && FROM_URI.length()>0) {
                    if (AudioCacheService.this.store.hasItem(FROM_URI)) {
                        final String s=$intent.getStringExtra("com.gartefen.Watts.extra.TO_PATH");
                        AudioCacheService.this.store.setItemDownloaded(FROM_URI, true);
                        AudioCacheService.this.store.setItemStatus(FROM_URI, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay flag is taken from the downloader's broadcast, which echoes
                        // the value startDownload passed to it.
                        final boolean autoplay=$intent.getBooleanExtra("com.gartefen.Watts.extra.AUTOPLAY",false);

                        final Intent i = new Intent();
                        i.setAction("com.gartefen.Watts.AudioCache.broadcast.DOWNLOADED");
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra("com.gartefen.Watts.extra.FROM_URI", FROM_URI);
                        i.putExtra("com.gartefen.Watts.extra.TO_PATH", s);
                        i.putExtra("com.gartefen.Watts.extra.AUTOPLAY", autoplay);
                        sendBroadcast(i);

                        }
                    }
                } else if ("com.gartefen.Watts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    final String FROM_URI=$intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (FROM_URI!=null && FROM_URI.length()>0) {
                    if (AudioCacheService.this.store.hasItem(FROM_URI)) {
                        // No dedicated AudioCache broadcast is sent for a cancelled download, only
                        // the status change.
                        AudioCacheService.this.store.setItemStatus(FROM_URI, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.gartefen.Watts.FileDownloader.broadcast.ERROR".equals(action)) {
                    final String FROM_URI=$intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
                if (FROM_URI!=null && FROM_URI.length()>0) {
                    if (AudioCacheService.this.store.hasItem(FROM_URI)) {
                        AudioCacheService.this.store.setItemStatus(FROM_URI, CacheItem.CacheState.ERROR);
                        final String error = $intent.getStringExtra("com.gartefen.Watts.extra.ERROR_MESSAGE");
                        if (error!=null && error.length()>0) {
                            final Intent i = new Intent();
                            i.setAction("com.gartefen.Watts.AudioCache.broadcast.ERROR");
                            i.addCategory("android.intent.category.DEFAULT");
                            // The downloader's message is carried in the ERROR_MESSAGE extra,
                            // the item's URI in FILE.
                            i.putExtra("com.gartefen.Watts.extra.ERROR_MESSAGE",error);
                            i.putExtra("com.gartefen.Watts.extra.FILE",FROM_URI);
                            sendBroadcast(i);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                }
            }
        }
    }

    // this class knows what keys we are interested in.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context $context, final Intent $intent) {
            final String action=$intent.getAction();
            if ("com.gartefen.Watts.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String s= $intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                // Results for any file other than the one being saved are dropped, including
                // results of the save started in onDestroy.
                if (s!=null && s.equals(AudioCacheService.this.savingFile))
                {
                    final Intent i = new Intent();
                    i.setAction("com.gartefen.Watts.AudioCache.broadcast.SAVED");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.gartefen.Watts.extra.FILENAME", s);
                    sendBroadcast(i);
                    // The save flags are cleared before the waiting load starts, so a load that
                    // begins a further save finds no save running.
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile=""; // reset it

                    // now, if a pending item exists, using it will start a load
                    if (AudioCacheService.this.pendingFile!=null && AudioCacheService.this.pendingFile.length()>0) {
                        // The waiting load proceeds whether the save succeeded, was cancelled or
                        // failed. Each of the three branches does the same.
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile="";
                    }
                }
            } else if ("com.gartefen.Watts.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String s= $intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                if (s!=null && s.equals(AudioCacheService.this.savingFile)) {
                    broadcastCancelled(s);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile="";
                    // now, if a pending item exists, using it will start a load
                    if (AudioCacheService.this.pendingFile!=null && AudioCacheService.this.pendingFile.length()>0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile="";
                    }
                }
            } else if ("com.gartefen.Watts.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String s= $intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                if (s!=null && s.equals(AudioCacheService.this.savingFile)) {
                    broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile="";
                    // now, if a pending item exists, using it will start a load
                    if (AudioCacheService.this.pendingFile!=null && AudioCacheService.this.pendingFile.length()>0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile="";
                    }
                }
            }
        }

    }


    // this class knows what keys we are interested in.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context $context, final Intent $intent) {
            final String action=$intent.getAction();
            if ("com.gartefen.Watts.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String s=$intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                if (s!=null && s.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.loadedFile=s; // remember load
                    // The loaded parcel replaces the whole in-memory index. The previous index is
                    // kept only as far as the save before the switch wrote it.
                    AudioCacheService.this.store = (AudioCacheMap) $intent.getParcelableExtra("com.gartefen.Watts.extra.AUDIO_CACHE");
                    // don't need to try another load here
                    if (s.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile="";
                    }
                    // A store that arrives as a parcel has no listener, so without this step
                    // status changes would stop being broadcast and passed on.
                    AudioCacheService.this.store.setListener(new CacheIndex.CacheListener() {
                        @Override
                        public final void onStatusChanged(final String $from_uri, final CacheItem.CacheState $status) {
                            // broadcast status change. Either way.
                            broadcastStatusChange($from_uri, $status);
                            // but if someone is listening, the second
                            // phase is to raise the change on this object too.
                            if (AudioCacheService.this.listener!=null) {
                                AudioCacheService.this.listener.onStatusChanged($from_uri, $status);
                            }
                        }
                    });

                    final Intent i = new Intent();
                    i.setAction("com.gartefen.Watts.AudioCache.broadcast.LOADED");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.gartefen.Watts.extra.FILENAME", s);
                    sendBroadcast(i);

                    // The load flags are cleared only after the LOADED broadcast has been sent.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile="";
                }
            } else if ("com.gartefen.Watts.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String s= $intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                if (s!=null && s.equals(AudioCacheService.this.loadingFile)) {
                    // On cancel or error, loadedFile and store keep their previous values, so the
                    // old cache stays active.
                    broadcastCancelled(s);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile="";
                    // but doesn't call listener
                }
            } else if ("com.gartefen.Watts.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String s= $intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                if (s!=null && s.equals(AudioCacheService.this.loadingFile)) {
                    broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile="";
                    // but doesn't call listener
                }
            }
        }

    }

}
