package com.gartefen.Watts;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, an order and a repeat mode.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum PlaylistType { MANUAL }

    /** MANUAL is a next asked for by the user; COMPLETED is the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /** Asset paths of the items are relative to this folder; null or empty for the asset root. */
    public String folder;
    /** The class name of the activity that built this playlist. */
    public String activityClassName;
    /** The id's part before "/", e.g. "Podcast20788", which every screen of that activity contains. */
    public String activityClassNameFragment;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Kept in step by the AudioService while it plays this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The items in the order they are listed and shuffled to. */
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /** The items before the first shuffle; null or empty while never shuffled. */
    public ArrayList<AudioItem> originalItems;

    private int currentIndex = -1;

    public Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
        if (id != null) {
            int slash = id.indexOf('/');
            activityClassNameFragment = slash != -1 ? id.substring(0, slash) : id;
        }
    }

    /**
     * True when the track types name a podcast feed, which the playlist manager expands into its
     * episodes.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Source.fromType(type) == AudioItem.Source.FEED) return true;
        }
        return false;
    }

    /** Called before a playlist is handed over to the service; there is nothing to prepare. */
    public static void beginSync()
    {
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** The selected track, or -1 when the playlist is empty or no track has been chosen. */
    public int getCurrentIndex()
    {
        return items.isEmpty() ? -1 : currentIndex;
    }

    /** Selects the index, whether or not it holds an item. */
    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isActiveIndex(int index)
    {
        return index == getCurrentIndex();
    }

    /** The item at the index, or null when there is none. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) return i;
        }
        return -1;
    }

    public int indexOfUrl(String url)
    {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    /** The same logical playlist (same id), whichever instance holds it. */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same instance, so selection and state are already shared. */
    public boolean sameAs(Playlist other)
    {
        return this == other;
    }

    /**
     * Moves the selection to the next track in play order. At the end of a track ONE_TRACK keeps
     * the track; past the last track only ALL_TRACKS or a manual next starts again at the first.
     *
     * @return false when there is no next track to play.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /** Moves the selection to the previous track in play order, from the first to the last. */
    public boolean previous()
    {
        return step(-1, true);
    }

    /**
     * Shuffles the items, keeping the unshuffled list in originalItems and the current track
     * selected.
     */
    public void shuffle()
    {
        AudioItem current = getCurrentItem();
        if (originalItems == null || originalItems.isEmpty()) {
            originalItems = new ArrayList<AudioItem>(items);
        }
        items = new ArrayList<AudioItem>(originalItems);
        Collections.shuffle(items);
        if (current != null) currentIndex = indexOf(current);
    }

    /** Both orders play the items as they are listed, so the rows, a tap and Next agree. */
    private boolean step(int delta, boolean wrap)
    {
        if (items.isEmpty()) return false;
        int next = isValidIndex(currentIndex) ? currentIndex + delta : 0;
        if (next < 0 || next >= items.size()) {
            if (!wrap) return false;
            next = (next + items.size()) % items.size();
        }
        currentIndex = next;
        return true;
    }

    /** Builds a playlist from the resource arrays, or an empty one for the manager to expand. */
    public static class Builder
    {
        public String id;
        public ExpandMode expandMode;
        public PlaylistType type;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context)
        {
        }

        /** Adds one item per entry of the four arrays, which are read together by index. */
        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(id, null);
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = ownerClassName;
            playlist.items.addAll(items);
            if (order == PlaylistOrder.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Expands the four track arrays into a playlist for the playlist managers: an entry whose
     * type is a podcast feed is fetched over HTTP and becomes its episodes, any other entry one
     * item. cancel may be called from another thread while addTracks or build runs.
     */
    public static class PlaylistBuilder
    {
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        private final String id;
        private final String name;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * A feed that cannot be read, or whose connection a cancel breaks (which may throw a
         * RuntimeException), fails the whole playlist, so build gives null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            started = true;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                if (source == AudioItem.Source.FEED) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException | RuntimeException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                }
            }
            return this;
        }

        /** The playlist, or null when cancelled or a feed failed. */
        public Playlist build()
        {
            finished = true;
            if (cancelled || failed) return null;
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops the work at its next step, and a feed download at once. */
        public void cancel()
        {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            return !started;
        }

        public boolean isRunning()
        {
            return started && !finished;
        }

        /**
         * Adds one remote item per RSS item that has an enclosure: title, description, enclosure
         * url, pubDate, itunes:author, itunes:subtitle and itunes:duration.
         */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException
        {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = c;
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // Names keep their prefixes, so itunes:author is not taken for author.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(c.getInputStream(), null);
                AudioItem item = null;
                int event;
                while (!cancelled && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        switch (tag) {
                            case "title": item.title = parser.nextText(); break;
                            case "description": item.description = parser.nextText(); break;
                            case "enclosure": item.url = parser.getAttributeValue(null, "url"); break;
                            case "pubDate": item.pubDate = parser.nextText(); break;
                            case "itunes:author": item.author = parser.nextText(); break;
                            case "itunes:subtitle": item.subtitle = parser.nextText(); break;
                            case "itunes:duration": item.durationSeconds = toSeconds(parser.nextText()); break;
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item.url != null) items.add(item);
                        item = null;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** "1:02:03", "62:03" or "3723" in seconds; 0 for any other text. */
        private static int toSeconds(String duration)
        {
            int seconds = 0;
            try {
                for (String part : duration.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Keeps a playlist, its fields and items, as JSON in a file of the app's files folder. open
     * reads the file and tells its age through timestamp, readPlaylist then gives the playlist.
     * Setting mode to CANCEL from another thread stops a read or a write.
     */
    public static class PlaylistStore
    {
        public enum Mode { IDLE, READING, WRITING, CANCEL }

        public volatile Mode mode = Mode.IDLE;
        /** When the file was last written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;
        private boolean failed;

        public PlaylistStore()
        {
        }

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that holds no
         * saved playlist makes hasFailed true.
         */
        public void open(Context context, String name) throws IOException
        {
            setMode(Mode.READING);
            InputStream in = context.openFileInput(name);
            try {
                timestamp = context.getFileStreamPath(name).lastModified();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
                if (!isCancelled()) json = new JSONObject(text.toString("UTF-8"));
            } catch (JSONException e) {
                failed = true;
            } finally {
                in.close();
                setMode(Mode.IDLE);
            }
        }

        /** The playlist that open read, or null when cancelled or it is not a whole playlist. */
        public Playlist readPlaylist(Context context)
        {
            if (json == null || isCancelled()) return null;
            setMode(Mode.READING);
            try {
                Playlist pl = new Playlist(json.optString("id", null), json.optString("name", null));
                pl.description = json.optString("description", null);
                pl.imageUrl = json.optString("imageUrl", null);
                pl.author = json.optString("author", null);
                pl.link = json.optString("link", null);
                pl.folder = json.optString("folder", null);
                pl.activityClassName = json.optString("activityClassName", null);
                pl.activityClassNameFragment = json.optString("activityClassNameFragment", null);
                pl.order = PlaylistOrder.valueOf(json.getString("order"));
                pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                pl.items = readItems(json.getJSONArray("items"));
                if (json.has("originalItems")) pl.originalItems = readItems(json.getJSONArray("originalItems"));
                return isCancelled() ? null : pl;
            } catch (JSONException | IllegalArgumentException e) {
                return null;
            } finally {
                setMode(Mode.IDLE);
            }
        }

        /** Replaces the file with the playlist. A cancel leaves the old file as it was. */
        public void write(Context context, String name) throws IOException
        {
            setMode(Mode.WRITING);
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("author", playlist.author);
                out.put("link", playlist.link);
                out.put("folder", playlist.folder);
                out.put("activityClassName", playlist.activityClassName);
                out.put("activityClassNameFragment", playlist.activityClassNameFragment);
                out.put("order", playlist.order.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("items", writeItems(playlist.items));
                if (playlist.originalItems != null) out.put("originalItems", writeItems(playlist.originalItems));
                OutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                setMode(Mode.IDLE);
            }
        }

        public boolean isCancelled()
        {
            return mode == Mode.CANCEL;
        }

        public boolean hasFailed()
        {
            return failed;
        }

        public boolean isReading()
        {
            return mode == Mode.READING;
        }

        public boolean isWriting()
        {
            return mode == Mode.WRITING;
        }

        /** A cancel stays in force. */
        private void setMode(Mode next)
        {
            if (mode != Mode.CANCEL) mode = next;
        }

        private JSONArray writeItems(List<AudioItem> list) throws JSONException, IOException
        {
            JSONArray array = new JSONArray();
            for (AudioItem item : list) {
                if (isCancelled()) throw new InterruptedIOException("Cancelled");
                JSONObject o = new JSONObject();
                o.put("url", item.url);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("source", item.source.type);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("author", item.author);
                o.put("subtitle", item.subtitle);
                o.put("pubDate", item.pubDate);
                o.put("durationSeconds", item.durationSeconds);
                array.put(o);
            }
            return array;
        }

        private ArrayList<AudioItem> readItems(JSONArray array) throws JSONException
        {
            ArrayList<AudioItem> list = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length() && !isCancelled(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Source.fromType(o.optString("source", null)));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.author = o.optString("author", null);
                item.subtitle = o.optString("subtitle", null);
                item.pubDate = o.optString("pubDate", null);
                item.durationSeconds = o.optInt("durationSeconds");
                list.add(item);
            }
            return list;
        }
    }
}
