/*
 * Encodes a 16x16 JPEG in memory, loads it through Glide into a SimpleTarget, and checks the
 * Bitmap.Config of the decoded result.
 */
package com.mivorio.dev722938.app833853;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	/** Glide's default decodes an opaque JPEG as RGB_565; the manifest's module asks for ARGB_8888. */
	@Test
	public void glideDecodesWithTheModulesFormat() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so this input is opaque.
		Bitmap.createBitmap(16, 16, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		final Bitmap[] loaded = new Bitmap[1];

		// Builds the Glide singleton, applying the modules the manifest declares, before the first
		// request.
		Glide.get(context);
		Glide.with(context).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(16, 16) {
			@Override public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
				loaded[0] = bitmap;
			}
		});
		// Decoding runs off the main thread and the result is delivered on the main looper, so the
		// loop sleeps and idles it for up to 500 rounds of 10 ms.
		for (int i = 0; i < 500 && loaded[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
	}
}
