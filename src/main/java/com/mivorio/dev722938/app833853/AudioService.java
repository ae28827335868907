package com.mivorio.dev722938.app833853;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * PLACEHOLDER on branch issue3 only, until branch audioservice commits the real AudioService:
 * just the nested enum and the static hooks that Playlist and the PlaylistManagers use.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
