/*
 * Unhooks the adapter whenever the list leaves the window, so a detached list keeps no adapter.
 */
package com.mivorio.dev722938.app833853;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the current child views instead of keeping them for
		// another adapter.
		swapAdapter(null, true);
	}
}
