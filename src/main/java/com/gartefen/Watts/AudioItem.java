package com.gartefen.Watts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist with its texts. Its source, named by the track type string of the
 * resource arrays, tells how it is played: an asset of the app, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where an item comes from. Each constant is named in the *_track_types arrays by its type
     * string; a "podcast" entry is a feed that the playlist manager expands into remote items.
     */
    public enum Source
    {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream"),
        FEED("podcast");

        public final String type;

        Source(String type)
        {
            this.type = type;
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** An unknown or missing type string counts as an asset. */
        public static Source fromType(String type)
        {
            for (Source source : values()) {
                if (source.type.equalsIgnoreCase(type)) return source;
            }
            return ASSET;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String author;
    public String subtitle;
    public String pubDate;
    /** The asset path (relative to the playlist folder), the remote URL or the stream URL. */
    public String url;
    public int durationSeconds;
    public Source source;

    public AudioItem(String url, String title, String description, Source source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item that matches no track, for "no current track". */
    public static AudioItem empty()
    {
        return new AudioItem("", null, null, Source.ASSET);
    }

    public boolean hasUri()
    {
        return url != null && url.length() > 0;
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** Only a remote file can be downloaded into the cache. */
    public boolean isDownloadable()
    {
        return source == Source.REMOTE;
    }

    public boolean isLocal()
    {
        return source == Source.ASSET;
    }

    public boolean isRemote()
    {
        return !isLocal();
    }

    /** True for an item that plays at once from the app itself, with no cache involved. */
    public boolean isActive()
    {
        return isLocal();
    }

    /** True for a live stream: it is only ever prepared from the network, never cached. */
    public boolean isPreparing()
    {
        return source.isLiveStream();
    }

    /** The same track: same URL and same title. A null item matches nothing. */
    public boolean isSameItem(AudioItem other)
    {
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameItem(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(author);
        out.writeString(subtitle);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.author = in.readString();
            item.subtitle = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
