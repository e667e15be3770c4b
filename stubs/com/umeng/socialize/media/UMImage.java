/*
 * Stand-in for the umeng social SDK, which can't be had here: only the members the app calls
 * (com.seldato.socialfactory.SocialFactory). Loads nothing; keeps the image URL.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public final String imageUrl;

	public UMImage(Context context, String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
