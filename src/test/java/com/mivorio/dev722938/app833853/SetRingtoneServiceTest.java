/*
 * Checks under Robolectric that SetRingtoneService makes an asset the default ringtone,
 * notification or alarm sound, and that an unreadable asset gives an error broadcast. setUp
 * registers a local receiver that records each broadcast action in arrival order. set() starts the
 * service, runs its intent handling on the test thread, then drains the main looper so the queued
 * local broadcast is delivered. It returns the latest action.
 */
package com.mivorio.dev722938.app833853;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Written only by the receiver. set() pops the last entry, so each call reads the answer to
	 * its own request.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		// A filter must list every category an intent carries, so this lets broadcasts with the
		// default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** Starts the service as the screens do and runs it as the framework would; returns its answer. */
	private String set(String file, int type) {
		Intent start = new Intent(app, SetRingtoneService.class);
		start.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(file, "Tone", "", AudioItem.TrackType.ASSET));
		start.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "");
		start.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		app.startService(start);
		// startService only records the intent here. Taking it back gives the exact intent the
		// service would receive.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
		// LocalBroadcastManager delivers through a main-looper handler, so nothing reaches the
		// receiver until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// With no broadcast the list is empty and remove(-1) throws, so a silent service fails the
		// test.
		return broadcasts.remove(broadcasts.size() - 1);
	}

	@Test
	public void setsAnAssetAsRingtoneNotificationAndAlarm() throws Exception {
		byte[] tone;
		try (InputStream in = app.getAssets().open("tone_a.wav")) {
			tone = new byte[in.available()];
			in.read(tone);
		}
		// flags[i] and types[i] are paired by index: the column to check for each default type.
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++) {
			assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set("tone_a.wav", types[i]));
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// Column 0 is the stored file path and column 1 is the flag for this type, matching
			// the indexes read below.
			try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
				assertTrue(row.moveToFirst());
				assertEquals(1, row.getInt(1));
				// The file behind the new default must hold exactly the asset's bytes.
				assertArrayEquals(tone, Files.readAllBytes(new File(row.getString(0)).toPath()));
			}
		}
	}

	@Test
	public void aTrackItCannotReadIsAnError() {
		// No asset by this name exists, so reading it fails and the service must answer with the
		// error action.
		assertEquals(SetRingtoneService.BROADCAST_ERROR, set("missing.wav", RingtoneManager.TYPE_RINGTONE));
	}
}
