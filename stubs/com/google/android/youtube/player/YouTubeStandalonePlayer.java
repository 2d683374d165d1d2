/*
 * Stand-in for the YouTube app's player API (a host program no registry serves): the intent that
 * opens the YouTube app's own player, and the result it returns.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
	private YouTubeStandalonePlayer() {
	}

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis, boolean autoplay, boolean lightboxMode) {
		return new Intent("com.google.android.youtube.api.StandalonePlayerActivity.START")
				.setPackage(YouTubeApiServiceUtil.YOUTUBE_PACKAGE)
				.putExtra("developer_key", developerKey)
				.putExtra("video_id", videoId)
				.putExtra("start_time_millis", timeMillis)
				.putExtra("autoplay", autoplay)
				.putExtra("lightbox_mode", lightboxMode);
	}

	public static YouTubeInitializationResult getReturnedInitializationResult(Intent data) {
		String name = data == null ? null : data.getStringExtra("initialization_result");
		return name == null ? YouTubeInitializationResult.SERVICE_MISSING : YouTubeInitializationResult.valueOf(name);
	}
}
