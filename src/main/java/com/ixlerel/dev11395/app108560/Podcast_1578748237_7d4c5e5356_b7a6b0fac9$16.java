/*
 * Metadata callback that removes the owner's dialog 3, fills the owner's trackInfo fields from the
 * item and the loaded TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578748237_7d4c5e5356_b7a6b0fac9$16 implements MetadataListener {

	Podcast_1578748237_7d4c5e5356_b7a6b0fac9$16(
			Podcast_1578748237_7d4c5e5356_b7a6b0fac9 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackInfo info) {
		owner.removeDialog(3);
		Podcast_1578748237_7d4c5e5356_b7a6b0fac9.access$3800(owner);

		owner.trackInfoTitle = item.title;

		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast field is always cleared, and the description comes from the item, not from
		// the metadata.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast_1578748237_7d4c5e5356_b7a6b0fac9.access$3600(owner);
		owner.showingTrackInfo = true;
		Podcast_1578748237_7d4c5e5356_b7a6b0fac9.access$4000(owner);
		owner.showDialog(2);
	}

	private final Podcast_1578748237_7d4c5e5356_b7a6b0fac9 owner;
	private final AudioItem item;

}
