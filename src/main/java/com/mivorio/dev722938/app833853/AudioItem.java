/*
 * Holds one playlist track's display text, location and TrackType. The constructor turns null
 * strings into empty ones, so code that reads an item need not check for null text. Items travel
 * between components as Parcelables, and the write and read orders must match field for field.
 */
package com.mivorio.dev722938.app833853;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist: a bundled asset file (uri is its name inside the playlist's assets
 * folder), a remote file or a live stream (uri is its http URL).
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types of the R.array.*_track_types arrays; each array entry is the lower-case name
	 * of a constant ("asset", "remote", "live", "expandable"). An expandable entry names a playlist
	 * document whose entries become the tracks (see Playlist.PlaylistBuilder.addTracks).
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE, EXPANDABLE;

		public boolean isLive() {
			return this == LIVE;
		}

		/** An unknown or empty name counts as an asset. */
		public static TrackType parse(String name) {
			for (TrackType type : values()) {
				// Matching trims and ignores case: " Live " gives LIVE, while null, "" or "video"
				// fall through to ASSET.
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return ASSET;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		// type is stored as given, without a null check like the strings get.
		this.uri = uri == null ? "" : uri;
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.artist = "";
		this.album = "";
		this.year = "";
		this.type = type;
	}

	/** The placeholder for "no track". */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	/** Both name the same track (same uri and title); false when either is null or empty. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// An empty uri never matches, so two empty placeholders do not count as the same track.
		return a != null && b != null && !a.uri.isEmpty() && a.uri.equals(b.uri)
			&& TextUtils.equals(a.title, b.title);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Remote files and live streams can be downloaded to the cache (callers skip live streams). */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE || type == TrackType.LIVE;
	}

	/** The track has a web URL, which the share text shows. */
	public boolean isRemote() {
		// An asset never counts as remote, even if its name starts with "http"; "https" URLs match
		// the prefix.
		return !isAsset() && uri.startsWith("http");
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel: uri, title, description, type, then artist,
		// album, year.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the three strings are read in the
			// order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
				TrackType.valueOf(in.readString()));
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
