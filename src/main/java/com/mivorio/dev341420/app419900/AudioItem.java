/*
 * Holds one playlist track as public fields and a TrackType, with helpers that classify it by type
 * and compare two tracks by URL and title. Items travel as Parcelables: writeToParcel and CREATOR
 * write and read the same eight values in the same order, and the type goes as its enum name or
 * null.
 */
package com.mivorio.dev341420.app419900;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a local file, a remote file (such as a podcast
 * episode) or a live stream. Parcelable, so it travels in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the screens' track-types arrays.
     * A PODCAST_FEED entry is not a track itself: the playlist manager fetches the feed and its
     * episodes become REMOTE_FILE items.
     */
    public enum TrackType {
        ASSET,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isPodcastFeed() {
            return this == PODCAST_FEED;
        }

        /** The type named by a track-types array entry (case and surrounding blanks ignored). */
        public static TrackType parse(String name) {
            // Locale.US keeps the upper-casing independent of the device language, so "
            // live_stream " always gives LIVE_STREAM; valueOf throws IllegalArgumentException for
            // a name that is no constant, and a null name throws on trim.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String title;
    /** An http(s) URL, a path in the playlist's asset folder, or a local file path. */
    public String url;
    public String description;
    public String artist;
    public String album;
    /** The release or publication date as written by the source, e.g. an RSS pubDate. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    /**
     * Defaults to REMOTE_FILE, so an item built without a type counts as remote; a parcel can
     * still restore it as null.
     */
    public TrackType type = TrackType.REMOTE_FILE;

    public AudioItem() {
    }

    /** An item that matches no track; stands where there is no current track. */
    public static AudioItem empty() {
        // Title and URL are set to empty strings rather than left null, so the item matches only
        // another item whose title and URL are empty too.
        AudioItem item = new AudioItem();
        item.title = "";
        item.url = "";
        return item;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    /** Played over the network (a remote file or a live stream); its URL can be shared and cached. */
    public boolean isRemote() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    public boolean isLiveStream() {
        // Checks for null because createFromParcel can restore a null type; a null type is neither
        // asset, local file nor remote.
        return type != null && type.isLiveStream();
    }

    /** The same track: same URL and same title. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so two items with null URL and title count
        // as the same track; the other fields are not compared.
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    /** Both null, or the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers the case where both are null; a null a with a non-null b gives false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
