/*
 * Downloader callback for one AudioItem of the owning class: a result goes to the owner's
 * access$2300 together with that item, and some errors store their HTML in owner.lastBadHtml.
 */
package com.ixlerel.dev11395.app108560;

final class Podcast_1578748237_7d4c5e5356_b7a6b0fac9$15 implements Downloader.DownloaderListener {

	Podcast_1578748237_7d4c5e5356_b7a6b0fac9$15(
			Podcast_1578748237_7d4c5e5356_b7a6b0fac9 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(ListenerStats result) {
		Podcast_1578748237_7d4c5e5356_b7a6b0fac9.access$2300(owner, item, result);
	}

	@Override
	public void onError(String html, int reason) {
		// Only reason codes -3 and -1 record the HTML; other errors are ignored.
		if (reason == -3 || reason == -1) {
			owner.lastBadHtml = html;
		}
	}
	
	private final Podcast_1578748237_7d4c5e5356_b7a6b0fac9 owner;
	private final AudioItem item;

}
