/*
 * Binds a PlaylistAdapter over the Audio469942 playlist built from its resource arrays, and lays
 * the RecyclerView out by hand so rows 0 to 3 have holders. The test class is both listeners: taps
 * land in clicked, and onCreateTrackMenu adds one item of group 6 with the row position as its id.
 * groups() opens a row's context menu and lists the group ids of its items. That list changes with
 * the track's entry in a registered AudioCacheMap.
 */
package com.mivorio.dev722938.app833853;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The track list reports taps, shows the current track and fills a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {

    private Activity activity;
    private Playlist playlist;
    private RecyclerView list;
    /**
     * Stays -1 until a row reports a tap.
     */
    private int clicked = -1;

    @Override
    public void onTrackClick(int position) {
        clicked = position;
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Before
    public void showList() {
        activity = Robolectric.setupActivity(Activity.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.id = "Audio469942/playlist_7";
        playlist = builder.fromResources(activity, R.array.Audio469942_track_files, R.array.Audio469942_track_titles,
                R.array.Audio469942_track_descriptions, R.array.Audio469942_track_types).build();
        // Index 1 is current, so only row 1 should show as activated.
        playlist.setCurrentIndex(1);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio469942));
        activity.setContentView(list);
        // Without a measure and layout pass no rows are bound, and
        // findViewHolderForAdapterPosition would return null for the rows asserted on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tapReportsThePositionAndTheCurrentTrackIsMarked() {
        assertEquals(playlist.size(), list.getAdapter().getItemCount());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        row(2).performClick();
        assertEquals(2, clicked);
    }

    private String groups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // The adapter's own items also use the row position as their id.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.append(' ').append(menu.getItem(i).getGroupId());
        }
        return groups.toString().trim();
    }

    @Test
    public void contextMenuAddsTheActionsThatFitTheTracksCacheState() {
        // Rows 0 and 3 get only 6 and 14, while row 2 also gets 11 and 12 when it has no cache
        // entry.
        assertEquals("6 14", groups(0));
        assertEquals("6 14", groups(3));
        assertEquals("6 11 12 14", groups(2));
        AudioCacheMap cache = new AudioCacheMap(16, null);
        // The adapter finds the cache under this file name; the finally block unregisters it so no
        // later test sees it.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            String uri = playlist.getUri(2);
            cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
            // A downloading entry replaces 11 and 12 with 13.
            assertEquals("6 13 14", groups(2));
            cache.setComplete(uri, true);
            cache.setStatus(uri, CacheItem.CacheState.PLAYING);
            // A complete entry that is playing drops 14 and adds 19, 16, 17 and 18; pausing it
            // swaps 16 for 15.
            assertEquals("6 19 16 17 18", groups(2));
            cache.setStatus(uri, CacheItem.CacheState.PAUSED);
            assertEquals("6 19 15 17 18", groups(2));
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }
}
