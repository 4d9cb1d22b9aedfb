package com.elvezo.momolandtopsong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /** The type named in the track types array ("asset", "url", "stream"). */
        static Type fromName(String name) {
            return name == null || name.length() == 0 ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** A file in the app's assets, under the playlist's folder when it has one. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote item, reached over http or https. */
    public boolean isUrl() {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A remote file that can be downloaded; streams and assets are not. */
    public boolean isCacheable() {
        return isUrl() && !type.isStream() && !isAsset();
    }

    /** The uri without what follows '#', so a start offset does not make it another track. */
    public static String getBaseUri(String uri) {
        int hash = uri.indexOf('#');
        return hash >= 0 ? uri.substring(0, hash) : uri;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return getBaseUri(a.uri).equalsIgnoreCase(getBaseUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsHelper.areEqual(uri, other.uri) && EqualsHelper.areEqual(title, other.title)
                && EqualsHelper.areEqual(description, other.description) && EqualsHelper.areEqual(album, other.album)
                && EqualsHelper.areEqual(artist, other.artist) && EqualsHelper.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem();
            item.uri = source.readString();
            item.title = source.readString();
            item.description = source.readString();
            item.album = source.readString();
            item.artist = source.readString();
            item.year = source.readString();
            item.type = Type.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
