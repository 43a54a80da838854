package com.lorralio.ahlimassri;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the launcher activity in Robolectric, hands the playlist manager the Intents the screen
 * starts it with, as Android would, and prints what the screen lists (README: start the app).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Starts the screen and runs the services it starts until none is left. */
	static ActivityController<Audio577621> start() {
		final ActivityController<Audio577621> screen = Robolectric.buildActivity(Audio577621.class).setup();
		for (Intent intent; null != (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()); ) {
			Robolectric.buildService(Audio577621_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen;
	}

	@Test
	public void run() {
		final ListView tracks = start().get().findViewById(R.id.track_list);
		for (int i = 0; i < tracks.getCount(); i++)
			System.out.println(tracks.getItemAtPosition(i));
	}
}
