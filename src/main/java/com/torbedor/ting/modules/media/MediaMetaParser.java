/*
 * Reads a media file's duration into a MediaMeta, through MediaMetadataRetriever on API 10 and
 * later and through DurationToker before that.
 */
package com.torbedor.ting.modules.media;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.torbedor.ting.base.log.LogRoot;

import java.io.File;

public class MediaMetaParser {

	public static MediaMeta parseMediaFile(String path) {

		MediaMeta mediaMeta = new MediaMeta();

		// Any failure is logged and yields a MediaMeta with duration 0. This includes a missing
		// duration key, which passes null to parseLong.
		try {
			long duration = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				try {
					mmr.setDataSource(path);
					duration = Long
							.parseLong(mmr
									.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				} finally {
					// Released in finally so the retriever is freed even when parsing throws.
					mmr.release();
				}
			} else {

				DurationToker toker = new DurationToker();
				duration = toker.getTime(new File(path));

			}

			mediaMeta.setDuration(duration);
		} catch (Exception e) {
			LogRoot.error("tr", e);

		}

		return mediaMeta;
	}
}
