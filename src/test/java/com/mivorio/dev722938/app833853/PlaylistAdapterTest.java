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
        playlist.setCurrentIndex(1);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio469942));
        activity.setContentView(list);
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

    @Test
    public void contextMenuHoldsTheScreensItemsForTheRow() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(2).createContextMenu(menu);
        assertEquals(6, menu.getItem(0).getGroupId());
        assertEquals(2, menu.getItem(0).getItemId());
    }
}
