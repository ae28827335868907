/*
 * Holds an ordered track list with a current position, and the rules for moving through it.
 * PlaylistBuilder collects AudioItems from resource arrays or, on a worker thread, by fetching M3U
 * documents for expandable entries. build() then snapshots them into a Playlist whose current
 * index is 0, or -1 when the list is empty. PlaylistLoader saves and restores the same state as
 * one JSON object. The METADATA name list drives reflection copies between builder, playlist and
 * JSON, so every name in it must match a public String field on both classes.
 */
package com.mivorio.dev722938.app833853;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The play queue that a screen and AudioService share: an ordered list of AudioItems with a
 * current index, repeat and shuffle modes, an id and the descriptive fields a PlaylistManager
 * copies from its seed playlist. Built by Playlist.PlaylistBuilder, stored as JSON by
 * Playlist.PlaylistLoader.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: the Next button; COMPLETED: AudioService moves on after a track ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	/** The descriptive String fields, the same on Playlist and PlaylistBuilder, saved in the file. */
	static final String[] METADATA = { "activity", "album", "artist", "artwork", "artworkUrl",
		"author", "baseDir", "basename", "build", "category", "continuous", "coverArt", "currentTrack",
		"dataSource", "description", "descriptions", "directory", "extra", "files", "genre", "imageUrl",
		"label", "link", "logoUrl", "longDescription", "name", "path", "playbackPosition",
		"playlistName", "position", "prefix", "repeat", "repeatType", "rootFolderId",
		"shortDescription", "shuffle", "shuffleType", "sourceUrl", "startPosition", "stationUrl",
		"suffix", "title", "titles", "trackTypes", "version" };

	/**
	 * Base URL of the server that the relative remote, live and expandable entries of the track
	 * arrays are on: R.string.audio_server_base_url, read by PlaylistBuilder(Context).
	 */
	static volatile String serverBaseUrl = "";

	public String id = "";
	/** Assets sub-folder of the asset tracks; empty means the assets root. */
	public String folder = "";
	/** Class name of the screen that owns the playlist. */
	public String ownerName = "";
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	public String activity, album, artist, artwork, artworkUrl, author, baseDir, basename, build,
		category, continuous, coverArt, currentTrack, dataSource, description, descriptions, directory,
		extra, files, genre, imageUrl, label, link, logoUrl, longDescription, name, path,
		playbackPosition, playlistName, position, prefix, repeat, repeatType, rootFolderId,
		shortDescription, shuffle, shuffleType, sourceUrl, startPosition, stationUrl, suffix, title,
		titles, trackTypes, version;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track. setCurrentIndex, advance, previous and build keep this at -1 or
	 * at a valid index.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** @return the item at index, or null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** @return the uri of the item at index (the key of its cache entry), or null. */
	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index, for example 5 in a 3-track list, clears the selection to -1
		// rather than throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** @return the first index whose item is the same track, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// This compares with AudioItem.areSame, not equals. indexOfUri instead needs the exact
			// uri string.
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// This is exact string equality only, so a uri that differs just in form, such as a
			// relative path, does not match.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track. A completed track is repeated with ONE_TRACK; past the last track
	 * the index wraps with ALL_TRACKS or MANUAL, and otherwise becomes -1 (the end).
	 */
	public void advance(AdvanceReason reason) {
		// An empty list leaves the index untouched, even for a MANUAL advance.
		if (items.isEmpty() || reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
			&& isValidIndex(currentIndex)) {
			return;
		}
		int next = currentIndex + 1;
		if (next >= items.size()) {
			// Example with 3 tracks at index 2: ALL_TRACKS or a manual Next gives 0, and a
			// COMPLETED advance with OFF gives -1. From -1, next is 0, so playback restarts at the
			// first track.
			next = repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL ? 0 : -1;
		}
		currentIndex = next;
	}

	/** Moves to the previous track; from the first it wraps to the last with ALL_TRACKS. */
	public void previous() {
		// From -1 (no current track) this lands on 0, or on the last track with ALL_TRACKS.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (!items.isEmpty()) {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
	}

	/** Puts the tracks in a new random play order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		// Collections.shuffle uses its own random source, so the order cannot be reproduced. The
		// current item is then found again with equals.
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/** Is this the same playlist (same id), e.g. the one the service plays? */
	public boolean isSamePlaylist(Playlist other) {
		// An empty id never matches, even another playlist with an empty id.
		return other != null && !TextUtils.isEmpty(id) && id.equals(other.id);
	}

	/** Do both hold the same tracks in the same (shuffled) order? */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Equal playlists: the same playlist with the same tracks in the same order. */
	public boolean matches(Object other) {
		// This takes Object like equals but does not override it, so hashing collections and
		// equals callers do not use it.
		return other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other);
	}

	/** Does this resource playlist have an expandable entry, so that its PlaylistManager builds it? */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		String[] types = context.getResources().getStringArray(trackTypesResId);
		String[] files = context.getResources().getStringArray(trackFilesResId);
		// The loop stops at the shorter array. An expandable entry with an empty file name does
		// not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.EXPANDABLE && !files[i].isEmpty()) {
				return true;
			}
		}
		return false;
	}

	static String resolveUrl(String file) {
		if (file.startsWith("http://") || file.startsWith("https://")) {
			return file;
		}
		return serverBaseUrl + (file.startsWith("/") ? "" : "/") + file;
	}

	private static void copyMetadata(Object from, Object to) {
		try {
			for (String field : METADATA) {
				// Assigns each named field of to from the same field of from. Both objects need
				// that public field, or the lookup fails.
				to.getClass().getField(field).set(to, from.getClass().getField(field).get(from));
			}
		} catch (ReflectiveOperationException ex) {
			// Reflection failures are rethrown unchecked, so build() fails loudly rather than
			// returning a half-filled playlist.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Builds a Playlist. Activity shape: PlaylistBuilder(activity) plus fromResources(...) with
	 * the screen's four track arrays. Manager shape (worker thread): PlaylistBuilder(id, name)
	 * plus addTracks(String[] x 4), which fetches the playlist document of each expandable entry;
	 * cancel() may be called from another thread meanwhile.
	 */
	public static class PlaylistBuilder {

		public String id = "";
		public String folder = "";
		public String ownerName = "";
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		public String activity, album, artist, artwork, artworkUrl, author, baseDir, basename, build,
			category, continuous, coverArt, currentTrack, dataSource, description, descriptions, directory,
			extra, files, genre, imageUrl, label, link, logoUrl, longDescription, name, path,
			playbackPosition, playlistName, position, prefix, repeat, repeatType, rootFolderId,
			shortDescription, shuffle, shuffleType, sourceUrl, startPosition, stationUrl, suffix, title,
			titles, trackTypes, version;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * started, finished and cancelled are volatile because isPending, isRunning and cancel may
		 * run on a different thread from addTracks. failed is touched only by the building thread.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistBuilder(Context context) {
			// This sets the shared static base URL that resolveUrl uses everywhere, so it also
			// applies to builders made later with the other constructor.
			serverBaseUrl = context.getString(R.string.audio_server_base_url);
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the four arrays; expandable entries are not expanded here. */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(trackTypesResId);
			// The loop runs to files.length, so the other three arrays need at least as many
			// entries, or it throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
				if (type != AudioItem.TrackType.EXPANDABLE) {
					addItem(files[i], titles[i], descriptions[i], type);
				}
			}
			return this;
		}

		/**
		 * Adds the tracks of the four arrays, expanding each expandable entry: its file is the URL
		 * of an M3U document ("#EXTINF:seconds,title" then the track URL, relative to the
		 * document; -1 seconds marks a live stream). Stops early when cancelled; a document that
		 * cannot be read makes build() return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			started = true;
			// The loop ends at the first cancel or failure. Tracks added so far stay in items, but
			// build() then returns null.
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
				if (type == AudioItem.TrackType.EXPANDABLE) {
					try {
						expand(resolveUrl(files[i]), descriptions[i]);
					} catch (IOException ex) {
						// An error after a cancel is not counted as a failure. build() still
						// returns null because cancelled is set.
						failed = !cancelled;
					}
				} else {
					addItem(files[i], titles[i], descriptions[i], type);
				}
			}
			return this;
		}

		private void addItem(String file, String title, String description, AudioItem.TrackType type) {
			// Asset file names are stored as given, and every other type goes through resolveUrl.
			items.add(new AudioItem(type == AudioItem.TrackType.ASSET ? file : resolveUrl(file), title,
				description, type));
		}

		private void expand(String documentUrl, String description) throws IOException {
			URL url = new URL(documentUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 15-second connect and read timeouts bound how long a dead server can hold the
			// worker.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + documentUrl);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				String title = "";
				AudioItem.TrackType type = AudioItem.TrackType.REMOTE;
				// cancelled is checked before each line, so a cancel stops between lines but not
				// during a read that is blocked.
				while (!cancelled && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// Example: "#EXTINF:-1,Radio" gives seconds "-1", type LIVE and title
						// "Radio". "#EXTINF:212" with no comma gives REMOTE and an empty title.
						String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
						type = seconds.trim().startsWith("-") ? AudioItem.TrackType.LIVE : AudioItem.TrackType.REMOTE;
						title = comma < 0 ? "" : line.substring(comma + 1).trim();
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						items.add(new AudioItem(new URL(url, line).toString(), title, description, type));
						title = "";
						type = AudioItem.TrackType.REMOTE;
					}
				}
			} finally {
				conn.disconnect();
			}
		}

		/** @return the playlist, or null when an expansion failed or was cancelled. */
		public Playlist build() {
			// finished is set first, so isRunning turns false even when the build is rejected.
			finished = true;
			if (failed || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.folder = folder;
			playlist.ownerName = ownerName;
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			copyMetadata(this, playlist);
			// The playlist gets its own list, so later builder changes do not alter it. The
			// AudioItem objects themselves are shared.
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}

		/**
		 * Called from the main thread while the worker may be inside addTracks, which stops at the
		 * next entry (HttpURLConnection.disconnect would block the caller until a read ends).
		 */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Not yet adding tracks. */
		public boolean isPending() {
			// fromResources never sets started, so a builder of the activity shape counts as
			// pending until build().
			return !started && !finished;
		}

		/** Adding tracks, not yet built. */
		public boolean isRunning() {
			return started && !finished;
		}
	}

	/**
	 * Reads and writes a playlist file (JSON, in the app's files dir). LOAD: PlaylistLoader(),
	 * open(context, path), then timestamp and readPlaylist(context). SAVE: PlaylistLoader(playlist),
	 * save(context, path). Another thread cancels by setting state to LoaderState.CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * State changes go through setState's lock, but a cancelling thread assigns state
		 * directly. volatile makes that CANCELLED visible to the loop in open.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved (ms since the epoch); set by open. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		private static File file(Context context, String path) {
			File file = new File(path);
			// Relative paths resolve inside the app's private files directory, and absolute paths
			// are used as given.
			return file.isAbsolute() ? file : new File(context.getFilesDir(), path);
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void open(Context context, String path) throws IOException {
			setState(LoaderState.RUNNING);
			InputStream in = new FileInputStream(file(context, path));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				// Cancellation is checked between 8 KB chunks, so a cancel stops reading after the
				// current chunk.
				while (!isCancelled() && (n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// A cancelled open returns without parsing and leaves the state CANCELLED.
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a numeric timestamp is rejected as FAILED, just like malformed
				// JSON.
				timestamp = json.getLong("timestamp");
				setState(LoaderState.DONE);
			} catch (JSONException ex) {
				// Clearing json makes a later readPlaylist return null.
				json = null;
				setState(LoaderState.FAILED);
			}
		}

		/** @return the playlist that open read, or null when it read none. */
		public Playlist readPlaylist(Context context) {
			if (json == null) {
				return null;
			}
			try {
				Playlist p = new Playlist();
				p.id = json.getString("id");
				// optString accepts files without folder or ownerName and gives an empty string
				// for them. id, source and the two modes are required.
				p.folder = json.optString("folder");
				p.ownerName = json.optString("ownerName");
				p.source = PlaylistSource.valueOf(json.getString("source"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				for (String field : METADATA) {
					// isNull is true for both a missing key and a JSON null, and either one
					// restores the field as null.
					p.getClass().getField(field).set(p, json.isNull(field) ? null : json.getString(field));
				}
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"),
						o.getString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
					// Any missing item key throws JSONException and fails the whole load, so no
					// partial playlist is returned.
					item.artist = o.getString("artist");
					item.album = o.getString("album");
					item.year = o.getString("year");
					p.items.add(item);
				}
				// An index that does not fit the item list becomes -1 through setCurrentIndex.
				p.setCurrentIndex(json.getInt("currentIndex"));
				return p;
			} catch (JSONException | ReflectiveOperationException | IllegalArgumentException ex) {
				setState(LoaderState.FAILED);
				return null;
			}
		}

		public void save(Context context, String path) throws IOException {
			setState(LoaderState.RUNNING);
			String text;
			try {
				JSONObject o = new JSONObject();
				o.put("timestamp", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("folder", playlist.folder);
				o.put("ownerName", playlist.ownerName);
				o.put("source", playlist.source.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("currentIndex", playlist.currentIndex);
				for (String field : METADATA) {
					Object value = playlist.getClass().getField(field).get(playlist);
					// Null fields are written as JSON null, so readPlaylist restores them as null
					// rather than as the text "null".
					o.put(field, value == null ? JSONObject.NULL : value);
				}
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				o.put("items", array);
				// The whole document is built in memory first, so a JSON or reflection error
				// throws before the file is opened and leaves any earlier file as it was.
				text = o.toString();
			} catch (JSONException | ReflectiveOperationException ex) {
				setState(LoaderState.FAILED);
				throw new IOException(ex);
			}
			OutputStream out = new FileOutputStream(file(context, path));
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			setState(LoaderState.DONE);
		}

		/** A cancel from another thread is never overwritten. */
		private synchronized void setState(LoaderState newState) {
			// Example: a cancel during open keeps the state CANCELLED even though open would set
			// DONE next.
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
