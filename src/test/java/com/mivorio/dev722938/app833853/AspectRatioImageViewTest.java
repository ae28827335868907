/*
 * A Robolectric test that measures an AspectRatioImageView inside a small view tree. It checks
 * that the view's size follows the drawable's ratio under a cap taken from a named ancestor.
 */
package com.mivorio.dev722938.app833853;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/** A 400x200 image fitted to both bounds, capped at a quarter of the named 400x400 ancestor's width and height ratio. */
	@Test
	public void sizesFromDrawableRatioAndAncestorCap() {
		Application context = RuntimeEnvironment.getApplication();
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, "fitWidth|fitHeight")
				.addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.25")
				.build());
		view.setImageDrawable(new BitmapDrawable(context.getResources(),
				Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
		// The ancestor carries the id named by parentId, and a plain FrameLayout sits between it
		// and the view, so the test expects the cap to come from the named view rather than the
		// direct parent.
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(context);
		ancestor.addView(parent);
		parent.addView(view);

		// Both specs offer exactly 1000, far more than the cap of 0.5 x 400 = 200 wide by 0.25 x
		// 400 = 100 high, so the measured size shows the cap winning over the spec.
		int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
		view.measure(spec, spec);

		// available 200 x 100: the image scales by 0.5
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
