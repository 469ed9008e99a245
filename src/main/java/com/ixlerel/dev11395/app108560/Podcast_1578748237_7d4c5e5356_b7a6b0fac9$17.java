/*
 * Runnable that shows the owner's dialog 2 for one item without metadata: after removing dialog 3,
 * it takes the title and description from the item and clears artist, album, year and shoutcast.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578748237_7d4c5e5356_b7a6b0fac9$17 implements Runnable {

	Podcast_1578748237_7d4c5e5356_b7a6b0fac9$17(
			Podcast_1578748237_7d4c5e5356_b7a6b0fac9 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Podcast_1578748237_7d4c5e5356_b7a6b0fac9.access$3800(owner);
		// access$4000 runs here before the fields are set, whereas the metadata callback calls it
		// after them.
		Podcast_1578748237_7d4c5e5356_b7a6b0fac9.access$4000(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast_1578748237_7d4c5e5356_b7a6b0fac9.access$3600(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	private final Podcast_1578748237_7d4c5e5356_b7a6b0fac9 owner;
	private final AudioItem item;

}
