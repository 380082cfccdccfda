package com.ixlerel.dev13548.app105546;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

/** One track of a playlist: a bundled file, a web file or a live stream. */
public class AudioItem implements Parcelable {

    /**
     * Type URL with an empty uri: not an asset, and not downloadable, since an empty uri is not a
     * network url.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioSource.URL);

    public final String uri;
    public final String title;
    public final String description;
    public final AudioSource type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, AudioSource type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for two nulls or two items of the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Sameness covers type, uri and title only; description, artist, album and year are
        // ignored.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal.
        return other != null && type == other.type
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /** A file bundled in the app's assets, under its playlist's folder. */
    public boolean isAsset() {
        return type == AudioSource.FILE;
    }

    /** A web address that can be downloaded for offline use. */
    public boolean isDownloadable() {
        return !isAsset() && hasLink();
    }

    /** A web address worth sharing with the track. */
    public boolean hasLink() {
        // Only http and https addresses count.
        return URLUtil.isNetworkUrl(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The enum is written by its name. valueOf throws for a name that is null or not an
        // AudioSource constant.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    AudioSource.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
