/*
 * Stand-in for the YouTube app's player API (a host program no registry serves): the player and
 * listener types that YoutubeDialog uses.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
	enum ErrorReason {
		/**
		 * Only two reasons exist in this stub, while the library's ErrorReason has more, such as
		 * NETWORK_ERROR.
		 */
		NOT_PLAYABLE, UNKNOWN
	}

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	void setFullscreenControlFlags(int flags);

	void setShowFullscreenButton(boolean show);

	void loadVideo(String videoId, int timeMillis);

	void play();

	void pause();

	boolean isPlaying();

	int getCurrentTimeMillis();

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}
