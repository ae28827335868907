/*
 * Attaches a DetachingRecyclerView with a one-row adapter to an activity's content view, removes
 * it from its parent, and checks that the view no longer holds the adapter once detached.
 */
package com.mivorio.dev722938.app833853;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
	@Test
	public void dropsItsAdapterWhenDetached() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
			@Override public int getItemCount() { return 1; }
		};
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		// While attached the adapter is kept, so the null below comes from the detach alone.
		assertSame(adapter, recycler.getAdapter());

		((ViewGroup) recycler.getParent()).removeView(recycler);

		// Removing the view from its parent detaches it from the window, after which getAdapter
		// returns null.
		assertNull(recycler.getAdapter());
	}
}
