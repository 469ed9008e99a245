/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlerel.dev11395.app108560;

import android.widget.Toast;

final class Podcast_1578748237_7d4c5e5356_b7a6b0fac9$18 implements Runnable {

	Podcast_1578748237_7d4c5e5356_b7a6b0fac9$18(
			Podcast_1578748237_7d4c5e5356_b7a6b0fac9 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Podcast_1578748237_7d4c5e5356_b7a6b0fac9 owner;

}
