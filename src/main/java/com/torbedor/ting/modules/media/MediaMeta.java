/*
 * Plain holder for a media file's duration and rate; MediaMetaParser fills only the duration.
 */
package com.torbedor.ting.modules.media;

public class MediaMeta {

	private long duration;

	private long rate;

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getRate() {
		return rate;
	}

	public void setRate(long rate) {
		this.rate = rate;
	}

}
