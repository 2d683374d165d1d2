/*
 * Full-screen, non-cancelable dialog that plays one YouTube video in a player fragment, optionally
 * limited to a start and end time in seconds. Once the player initializes, it loads the video at
 * the start offset. When endTime exceeds startTime, a Handler polls the position every 100 ms and
 * pauses playback once it leaves that range, and playback events stop or restart the polling.
 * didPlay records whether loading or playback began, player errors dismiss the dialog, and onStop
 * removes the fragment so a later dialog inflates the layout again.
 */
package com.webapp.android;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class YoutubeDialog extends Dialog {

	protected FragmentActivity activity = null;
	protected String developerKey = null;
	protected String videoId = null;
	protected YouTubePlayer player = null;
	protected boolean isDismissing = false;
	protected boolean isFullscreen = false;
	/**
	 * Seconds, multiplied by 1000 wherever they are compared with player positions. A range
	 * applies only when endTime > startTime, so the default 0,0 plays the whole video.
	 */
	protected double startTime = 0;
	protected double endTime = 0;
	protected boolean didPlay = false;
	
	public YoutubeDialog(FragmentActivity context, String developerKey, String videoId) {
        this(context, developerKey, videoId, 0, 0);
    }

	public YoutubeDialog(FragmentActivity context, String developerKey, String videoId, double startTime, double endTime) {
        super(context, R.style.FullScreenDialog);
        this.activity = context;
        this.developerKey = developerKey;
        this.videoId = videoId;
        this.startTime = startTime;
        this.endTime = endTime;
        // Window features must be requested before any content view is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(R.string.app_name);
        // The back key cannot cancel the dialog, but onBackPressed below dismisses it directly.
        setCancelable(false);
		YouTubePlayerSupportFragment frag = (YouTubePlayerSupportFragment) this.activity.getSupportFragmentManager().findFragmentById(R.id.youtube);
		// The layout is inflated only when the fragment id is not already in the activity, since
		// inflating a second fragment with the same id would fail.
		if(frag == null)
			setContentView(R.layout.youtube_dialog);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the fragment found or inflated by the constructor. With a null developerKey,
        // nothing is initialized and the player stays empty.
        final YouTubePlayerSupportFragment frag = (YouTubePlayerSupportFragment) this.activity.getSupportFragmentManager().findFragmentById(R.id.youtube);
        if(this.developerKey != null)
        {
	        frag.initialize(this.developerKey, new OnInitializedListener() {
	
					@Override
		            public void onInitializationSuccess(final Provider provider, YouTubePlayer player, boolean wasRestored) {
	        			//try a call to catch any initialize problem
						try {
							YoutubeDialog.this.player = player;
							player.setFullscreenControlFlags(15);
							player.setShowFullscreenButton(false);
							// Seconds become milliseconds, and the cast drops any fraction: 12.5 s
							// gives 12500 ms.
							player.loadVideo(YoutubeDialog.this.videoId, (int)(startTime * 1000));
			                player.play();
			                if(endTime > startTime)
			                {
				                final Handler handler = new Handler();
				                // pauses playback once it leaves the start/end range
				                final Runnable checker = new Runnable() {
				                	@Override
									public void run() {
			                			// The checker posts itself again only while playing and in
			                			// range. Once paused or out of range, it stops until a
			                			// playback event posts it again.
			                			if(endTime > startTime)
			                			{
			                				try {
					                			if(YoutubeDialog.this.player.isPlaying())
					                			{
					                				// With start 10 and end 20, playback pauses at
					                				// positions below 10000 ms or from 20000 ms on.
					                				if(!isWithinPlaybackRange())
					                					YoutubeDialog.this.player.pause();
					                				else
					                					handler.postDelayed(this, 100);
					                			}
					                		}
			                				catch(Exception e) {
			                					e.printStackTrace();
			                				}
			                			}
									}
				                };
				                handler.postDelayed(checker, 100);
		                        player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
				                	
									@Override
									public void onStopped() {
										handler.removeCallbacks(checker);
									}
									
									@Override
									public void onSeekTo(int newPositionMillis) {
										// Removing pending checks before posting again keeps at
										// most one checker chain queued.
										handler.removeCallbacks(checker);
				            			if(YoutubeDialog.this.player.isPlaying() && isWithinPlaybackRange())
				            				handler.postDelayed(checker, 100);
									}
									
									@Override
									public void onPlaying() {
										didPlay = true;
				            			if(isWithinPlaybackRange())
				            				handler.postDelayed(checker, 100);									
									}
									
									@Override
									public void onPaused() {
										handler.removeCallbacks(checker);
									}
									
									@Override
									public void onBuffering(boolean isBuffering) {}
								});
			                }
			                // This listener is installed whether or not a range is in use, so
			                // didPlay is tracked for every video.
			                player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
			                	
								@Override
								public void onVideoStarted() {
									didPlay = true;
								}
								
								@Override
								public void onVideoEnded() {}
								
								@Override
								public void onLoading() {}
								
								@Override
								public void onLoaded(String videoId) {
									didPlay = true;
								}
								
								@Override
								public void onError(ErrorReason reason) {
									// Any player error closes the dialog.
									dismiss();
								}
								
								@Override
								public void onAdStarted() {}
			                });
						}
						catch (Exception e) {
							// just dismiss
							YoutubeDialog.this.activity.runOnUiThread(new Runnable() {
								public void run()
								{
									dismiss();
								}
							});
						}
	            }
	
	            @Override
	            public void onInitializationFailure(final Provider provider, final YouTubeInitializationResult error) {
					// Initialization failure hides the dialog rather than dismissing it, and the
					// hide runs on the UI thread.
					YoutubeDialog.this.activity.runOnUiThread(new Runnable() {
						public void run()
						{
							hide();
						}
					});
	            }
	        });
        }
    }
	
	public boolean didPlay() {
		return this.didPlay;
	}
	
	public boolean isWithinPlaybackRange() {
		// With no range, or before the player exists, every position counts as in range.
		if(this.endTime > this.startTime && this.player != null) {
			int currentMS = this.player.getCurrentTimeMillis();
			// The start is inclusive and the end exclusive.
			if(currentMS < this.startTime * 1000 || currentMS >= this.endTime * 1000)
				return false;
		}
		return true;
	}
	
    @Override
    public void onBackPressed() {
    	// Back forces the activity to portrait before dismissing.
    	this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        dismiss();
    }

	@Override
    public void onStop() {
        super.onStop();
        // Removing the player fragment leaves none for the next dialog's constructor to find, so
        // that dialog inflates its layout anew.
        final YouTubePlayerSupportFragment frag = (YouTubePlayerSupportFragment) this.activity.getSupportFragmentManager().findFragmentById(R.id.youtube);
        if(frag != null) {
            final FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
            ft.remove(frag);
            ft.commit();
        }
    }
}
