/*
 * Stand-in for the YouTube app's player fragment (a host program no registry serves). It shows a
 * plain black placeholder, no video. initialize hands the listener a player that keeps the loaded
 * video, its position (moving on with the clock while it plays) and whether it plays, and calls
 * the listeners that are set on it, later on the main thread as the YouTube app's player does.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView placeholder = new TextView(inflater.getContext());
		placeholder.setBackgroundColor(Color.BLACK);
		placeholder.setTextColor(Color.WHITE);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setText("Video");
		return placeholder;
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new Player(), false);
	}

	public static class Player implements YouTubePlayer {
		private String videoId = null;
		private int positionMillis = 0;
		private long playingSince = -1;
		private PlaybackEventListener playbackEventListener = null;
		private PlayerStateChangeListener playerStateChangeListener = null;
		private final Handler events = new Handler(Looper.getMainLooper());

		public String getVideoId() {
			return videoId;
		}

		@Override
		public void setFullscreenControlFlags(int flags) {
		}

		@Override
		public void setShowFullscreenButton(boolean show) {
		}

		@Override
		public void loadVideo(String videoId, int timeMillis) {
			this.videoId = videoId;
			this.positionMillis = timeMillis;
			this.playingSince = -1;
			events.post(new Runnable() {
				public void run() {
					if (playerStateChangeListener != null) {
						playerStateChangeListener.onLoading();
						playerStateChangeListener.onLoaded(Player.this.videoId);
					}
				}
			});
		}

		@Override
		public void play() {
			if (videoId != null && !isPlaying()) {
				playingSince = SystemClock.uptimeMillis();
				events.post(new Runnable() {
					public void run() {
						if (playerStateChangeListener != null) playerStateChangeListener.onVideoStarted();
						if (playbackEventListener != null) playbackEventListener.onPlaying();
					}
				});
			}
		}

		@Override
		public void pause() {
			if (isPlaying()) {
				positionMillis = getCurrentTimeMillis();
				playingSince = -1;
				events.post(new Runnable() {
					public void run() {
						if (playbackEventListener != null) playbackEventListener.onPaused();
					}
				});
			}
		}

		@Override
		public boolean isPlaying() {
			return playingSince >= 0;
		}

		@Override
		public int getCurrentTimeMillis() {
			return positionMillis + (isPlaying() ? (int) (SystemClock.uptimeMillis() - playingSince) : 0);
		}

		@Override
		public void setPlaybackEventListener(PlaybackEventListener listener) {
			this.playbackEventListener = listener;
		}

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			this.playerStateChangeListener = listener;
		}
	}
}
