package com.lorralio.ahlimassri;

import android.widget.Toast;

final class Audio577621$19 implements Runnable {
	final Audio577621 audio;

	Audio577621$19(Audio577621 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay on screen.
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
