/*
 * A Robolectric test of the fields Audio469947's track info dialog shows for three cases: an
 * asset, a live stream with and without a status record, and an asset that cannot be found.
 */
package com.mivorio.dev722938.app833853;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

/**
 * What Audio469947's own track info dialog shows (genre, comment and URL in place of year, status and description);
 * ScreenJobsTest walks the jobs it shares with the other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio469947Test {
    private ScreenTestSupport app;
    private Audio469947 screen;

    @Before
    public void open() throws Exception {
        app = new ScreenTestSupport();
        screen = app.openScreen(Audio469947.class);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void showsGenreCommentAndUrlOfAnAssetAndALiveStreamAndOnlyTheUrlOfAMissingAsset() throws Exception {
        try (AssetFileDescriptor fd = app.app.getAssets().openFd("tone_a.wav")) {
            // The shadow retriever returns metadata by data source. The key is built from the
            // asset's start offset in its descriptor, which is how the test expects the screen's
            // lookup to open tone_a.wav.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre A");
        }
        app.pickContextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Genre A", app.dialogText(2, R.id.genre_text));
        assertEquals("tone_a.wav", app.dialogText(2, R.id.url_text));

        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        // A live stream's status record shows up as a visible comment line, and its URL is the
        // server base plus the stream path.
        assertEquals(View.VISIBLE, app.dialog(2).findViewById(R.id.comment_text).getVisibility());
        assertEquals(app.app.getString(R.string.audio_server_base_url) + "/live/stream", app.dialogText(2, R.id.url_text));
        // a page without the status record: no comment
        app.statusRecord = null;
        app.pickContextItem(3, R.string.audio_context_menu_track_info);
        assertEquals(View.GONE, app.dialog(2).findViewById(R.id.comment_text).getVisibility());

        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.wav";
        // Row 1 has just been pointed at a file missing from the assets. The dialog keeps its
        // title and URL but hides the whole genre line.
        app.pickContextItem(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone B", app.dialogText(2, R.id.title_text));
        assertEquals("missing.wav", app.dialogText(2, R.id.url_text));
        assertEquals(View.GONE, app.dialog(2).findViewById(R.id.genre_line).getVisibility());
    }
}
