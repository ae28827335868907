/*
 * Checks Playlist's navigation, comparison and resource-loading rules on playlists built from the
 * shipped Audio469933 arrays, without any screen or service. Each test builds its own fresh
 * playlist, so no test depends on index, mode or order left behind by another. The last test also
 * round-trips one item through a Parcel.
 */
package com.mivorio.dev722938.app833853;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The playlist rules the screens and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh four-track playlist (indices 0 to 3) from Audio469933's file, title,
     * description and type arrays. The id set here is what isSamePlaylist compares later, so
     * changing it is what tells two playlists apart.
     */
    private Playlist screen33() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio469933/playlist_1";
        return builder.fromResources(context, R.array.Audio469933_track_files, R.array.Audio469933_track_titles,
                R.array.Audio469933_track_descriptions, R.array.Audio469933_track_types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = screen33();
        playlist.setCurrentIndex(3);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(3);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void comparisonsTellPlaylistOrderAndEquality() {
        Playlist playlist = screen33();
        Playlist reloaded = screen33();
        assertTrue(playlist.matches(reloaded));
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        // One shuffle can leave the order unchanged, so it reshuffles up to 20 times and stops as
        // soon as the order differs.
        for (int i = 0; i < 20 && playlist.hasSameOrder(reloaded); i++)
            playlist.shuffle();
        assertFalse(playlist.hasSameOrder(reloaded));
        // matches fails once the order differs, while isSamePlaylist still holds; the current item
        // survives the shuffle and the current index moves with it.
        assertFalse(playlist.matches(reloaded));
        assertTrue(playlist.isSamePlaylist(reloaded));
        assertTrue(AudioItem.areSame(current, playlist.getCurrentItem()));
        assertEquals(playlist.getCurrentIndex(), playlist.indexOfUri(current.uri));
        reloaded.id = "Audio469935/playlist_2";
        assertFalse(playlist.isSamePlaylist(reloaded));
    }

    @Test
    public void resourceTracksAreTypedAndResolved() {
        Playlist playlist = screen33();
        // Expandability comes from a screen's own type and file arrays: Audio469933's are not
        // expandable and Audio469932's are.
        assertFalse(Playlist.isExpandable(context, R.array.Audio469933_track_types, R.array.Audio469933_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio469932_track_types, R.array.Audio469932_track_files));
        assertTrue(playlist.getItem(0).isAsset());
        // A remote entry's path is resolved against audio_server_base_url, so track 2 becomes base
        // + "/files/remote_33.wav".
        assertEquals(context.getString(R.string.audio_server_base_url) + "/files/remote_33.wav", playlist.getUri(2));
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).type.isLive());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(playlist.getItem(3), 0);
        // The read must start from position 0, where the write began; otherwise readParcelable
        // reads past the written data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(playlist.getItem(3), copy));
        assertEquals(AudioItem.TrackType.LIVE, copy.type);
    }
}
