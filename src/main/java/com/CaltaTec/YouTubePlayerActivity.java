/*
 * Plays one YouTube video full screen from a video id and developer key passed as Intent extras,
 * then reports the outcome through MoviePlayerController's static callbacks. onCreate reads the
 * extras, installs a YouTubePlayerView and starts its asynchronous initialization. On success the
 * player is stored, this activity is registered as its listener, and the video is loaded. Reaching
 * the end of the video finishes the activity and reports completion; back, an initialization
 * failure or a player error finish it and report a skip instead. onDestroy releases the player if
 * one was obtained.
 */
package com.CaltaTec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class YouTubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener, 
																	YouTubePlayer.PlaybackEventListener,
																	YouTubePlayer.PlayerStateChangeListener {
	
	public String mVideoID;
	public YouTubePlayerView mView;
	public YouTubePlayer mPlayer;
	
	private Activity mContext;

	/**
	 * Never changed here, so back always skips.
	 */
	private boolean mSkipEnabled = true;

	public static String EXTRA_VIDEO_ID = "VIDEOID";
	public static String EXTRA_DEVELOPER_KEY = "DEVKEY";
	
	@SuppressLint("NewApi")
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 

	    super.onCreate(savedInstanceState);

	    // The immersive sticky flags hide the status and navigation bars on KitKat and later;
	    // older versions keep the bars.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	    	
		}
	    
	    Intent intent = getIntent();
	    mVideoID = intent.getStringExtra(EXTRA_VIDEO_ID);
	    String developerKey = intent.getStringExtra(EXTRA_DEVELOPER_KEY);
	    
	    mView = new YouTubePlayerView(this); 

	    setContentView(mView); 
	    
	    // The outcome arrives later, in onInitializationSuccess or onInitializationFailure.
	    mView.initialize(developerKey, this); 
	}

	@Override 
	protected void onDestroy() { 
	    super.onDestroy();
	    // mPlayer is set only on successful initialization, so the null check covers the failure
	    // path.
	    if (mPlayer != null) {
	    	mPlayer.release();
	    	mPlayer = null;
	    } 
	} 

	@Override 
	protected void onStart() { 
	    super.onStart(); 

	}

	private void skipVideo () {
		// finish() does not stop this method, so the skip message is still sent after it.
		this.finish();
		MoviePlayerController.UnitySendMovieSkipped();
	}

	@Override
	public void onBackPressed () {
		// super is not called, so back never closes the activity by default; it leaves only
		// through skipVideo.
		if (mSkipEnabled) {
			skipVideo();
		}
	}
	
	@Override 
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) { // YouTubePlayer Failure
		Log.d("Unity", "YoutubePlayer Failed");
		skipVideo();
	}

	@Override 
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) { 
		mPlayer = player; 
		
		// Edit Player Appearance
		mPlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		
		mPlayer.setPlaybackEventListener(this);
		mPlayer.setPlayerStateChangeListener(this);
		
		mPlayer.setShowFullscreenButton(false);
		mPlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
		
		// Loading starts playback, and the end of the video arrives in onVideoEnded.
		mPlayer.loadVideo(mVideoID);
	}
	
	@Override
	public void onLoading() {
		
	}

	@Override
	public void onLoaded(String videoId) {
		
	}

	@Override
	public void onAdStarted() {
		
	}

	@Override
	public void onVideoStarted() {
		
	}

	@Override
	public void onVideoEnded() {
		// The only path that reports completion rather than a skip.
		this.finish();
		MoviePlayerController.UnitySendMovieCompleted();
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason reason) {
		// Every player error reason is reported to Unity as a skip.
		skipVideo();
	}

	@Override
	public void onPlaying() {
		
	}

	@Override
	public void onPaused() {
		
	}

	@Override
	public void onStopped() {
		
	}

	@Override
	public void onBuffering(boolean isBuffering) {
		
	}

	@Override
	public void onSeekTo(int newPositionMillis) {
		
	}


}
