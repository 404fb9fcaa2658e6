package com.CaltaTec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.Core.CustomUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

public class MoviePlayer implements Runnable, SurfaceHolder.Callback, MediaController.MediaPlayerControl {
	
	private static String TAG = "MoviePlayer";
	
	private boolean mPlayPauseToggle = true;
	private boolean mInitialized = false;
	private boolean mCanSkip = false;
	private String mVideoPath;
	private String mAudioPath;
	private int mScaleType;
	private int mOrientation;
	private boolean mSkipEnabled;
	private boolean mSkipToggleEnabled;
	private boolean mSkipVisible;
	private boolean mUseFullscreenTransparentSkipButton;
	private boolean mActionEnabled;
	private boolean mActionToggleEnabled;
	private boolean mActionVisible;
	private String mActionKey;
	private boolean mNativeControlsEnabled;
	private boolean mNativeControlsToggleEnabled;
	private boolean mLoadFromDocuments;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mSkipDelay;
	private Activity mContext;
	private View mView;
	private Dialog mDialog;
	private static MediaPlayer mVideoPlayer;
	private static MediaPlayer mAudioPlayer;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurface;
	public static int mState = MoviePlayer.STATE_NONE;
	private CountDownTimer timer;
	
	private static boolean mUseSeparateAudioFile;
	private static MoviePlayer Instance = null;
	
	public static int LastVideoSeek = 0;
	public static int LastAudioSeek = 0;
	
    public static final int STATE_ERROR               = -1;
    public static final int STATE_NONE                = 0;
    public static final int STATE_DO_PREPARE          = 1;
    public static final int STATE_PREPARING           = 2;
    public static final int STATE_STAGE_ONE_PREPARED  = 3;
    public static final int STATE_PREPARED            = 4;
    public static final int STATE_PLAYING             = 5;
    public static final int STATE_PAUSED              = 6;
    public static final int STATE_WINDOW_CLOSED       = 7;
    public static final int STATE_PLAYBACK_COMPLETED  = 8;
    
    private static final int SCALE_TYPE_NONE        = 0;
    private static final int SCALE_TYPE_FIT_BEST    = 1;
    private static final int SCALE_TYPE_FIT_HEIGHT  = 2;
    private static final int SCALE_TYPE_FIT_WIDTH   = 3;
    private static final int SCALE_TYPE_FULLSCREEN  = 4;
	
	private MoviePlayer(Builder bld) {
		mVideoPath = bld.mVideoPath;
		mAudioPath = bld.mAudioPath;
		mScaleType = bld.mScaleType;
		mOrientation = bld.mOrientation;
		mSkipEnabled = bld.mSkipEnabled;
		mSkipToggleEnabled = bld.mSkipToggleEnabled;
		mSkipVisible = bld.mSkipVisible;
		mUseFullscreenTransparentSkipButton = bld.mUseFullscreenTransparentSkipButton;
		mActionEnabled = bld.mActionEnabled;
		mActionToggleEnabled = bld.mActionToggleEnabled;
		mActionVisible = bld.mActionVisible;
		mActionKey = bld.mActionKey;
		mNativeControlsEnabled = bld.mNativeControlsEnabled;
		mNativeControlsToggleEnabled = bld.mNativeControlsToggleEnabled;
		mLoadFromDocuments = bld.mLoadFromDocuments;
		mUseSeparateAudioFile = bld.mUseSeparateAudioFile;
		mSkipDelay = bld.mSkipDelay;
	}

	public static class Builder {
		private String mVideoPath;
		private String mAudioPath;
		private int mScaleType;
		private int mOrientation;
		private boolean mSkipEnabled;
		private boolean mSkipToggleEnabled;
		private boolean mSkipVisible;
		private boolean mActionEnabled;
		private boolean mActionToggleEnabled;
		private boolean mActionVisible;
		private String mActionKey;
		private boolean mNativeControlsEnabled;
		private boolean mNativeControlsToggleEnabled;
		private boolean mUseSeparateAudioFile;
		private boolean mUseFullscreenTransparentSkipButton;
		private boolean mLoadFromDocuments;
		private int mSkipDelay;
		
		public Builder(String videoFilePath) {
			mVideoPath = videoFilePath;
			mScaleType = SCALE_TYPE_NONE;
			// Default orientation value 3 is passed through unchanged.
			mOrientation = 3;
			mSkipEnabled = true;
			mSkipToggleEnabled = false;
			mSkipVisible = true;
			mActionEnabled = false;
			mActionToggleEnabled = false;
			mActionVisible = true;
			mNativeControlsEnabled = false;
			mNativeControlsToggleEnabled = false;
			mUseFullscreenTransparentSkipButton = true;
			mLoadFromDocuments = false;
			// A separate audio file is used by default, so AudioPath must be set unless this is
			// turned off.
			mUseSeparateAudioFile = true;
			mSkipDelay = 0;
		}
		
		public Builder AudioPath(String audioFilePath) {
			mAudioPath = audioFilePath;
			return this;
		}
		
		public Builder ScaleType(int scaleType) {
			mScaleType = scaleType;
			return this;
		}
		
		public Builder Orientation(int orientation) {
			mOrientation = orientation;
			return this;
		}
		
		public Builder SkipEnabled(boolean val) {
			mSkipEnabled = val;
			return this;
		}
		
		public Builder SkipToggleEnabled(boolean val) {
			mSkipToggleEnabled = val;
			return this;
		}
		
		public Builder SkipVisible(boolean val) {
			mSkipVisible = val;
			return this;
		}
		
		public Builder ActionEnabled(boolean val) {
			mActionEnabled = val;
			return this;
		}
		
		public Builder ActionToggleEnabled(boolean val) {
			mActionToggleEnabled = val;
			return this;
		}
		
		public Builder ActionVisible(boolean val) {
			mActionVisible = val;
			return this;
		}
		
		public Builder ActionKey(String val) {
			mActionKey = val;
			return this;
		}
		
		public Builder NativeControlsEnabled(boolean val) {
			mNativeControlsEnabled = val;
			return this;
		}
		
		public Builder NativeControlsToggleEnabled(boolean val) {
			mNativeControlsToggleEnabled = val;
			return this;
		}
		
		public Builder UseFullscreenTransparentSkipButton(boolean val) {
			mUseFullscreenTransparentSkipButton = val;
			return this;
		}
		
		public Builder LoadFromDocuments(boolean val) {
			mLoadFromDocuments = val;
			return this;
		}
		
		public Builder UseSeparateAudioFile(boolean val) {
			mUseSeparateAudioFile = val;
			return this;
		}
		
		public Builder SkipDelay(int skipDelay) {
			mSkipDelay = skipDelay;
			return this;
		}
		
		public MoviePlayer Build() {
			return new MoviePlayer(this);
		}
	}
	
	@Override
	public boolean canPause() {
		return false;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}


	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		return 0;
	}

	@Override
	public int getDuration() {
		return 0;
	}

	@Override
	public boolean isPlaying() {
		return mVideoPlayer.isPlaying();
	}

	@Override
	public void pause() {
		mVideoPlayer.pause();
		mAudioPlayer.pause();
	}
	
	@Override
	public void seekTo(int pos) {
		mVideoPlayer.seekTo(pos);
		mAudioPlayer.seekTo(pos);
	}

	@Override
	public void start() {
		mVideoPlayer.start();
		mAudioPlayer.start();
	}
	
	/**
	 * Leaving the activity always frees native players; STATE_WINDOW_CLOSED is set afterwards so
	 * onResume can tell that a movie was interrupted. release() keeps Instance, so a later
	 * onResume can rebuild the movie.
	 */
	public static void onPause()
	{
		if(mState != STATE_NONE && Instance != null)
		{
			Instance.release();
		}
		
		mState = STATE_WINDOW_CLOSED;
	}
	
	public static void onResume()
	{
		// A movie is rebuilt only when the window regains focus and a movie was closed by onPause;
		// without focus any live player is freed instead.
		if(CustomUnityPlayerActivity.HasFocus)
		{
			if(MoviePlayer.mState == STATE_WINDOW_CLOSED && Instance != null)
			{
				Instance.initialize();
			}
		}
		else if(Instance != null)
		{
			Instance.release();
		}
	}
	
	private static void pauseVideo() {
		mState = STATE_PAUSED;
		mVideoPlayer.pause();
		if(mUseSeparateAudioFile) {
			mAudioPlayer.pause();
		}
	}
	
	/**
	 * Starts both players and then the skip timer, so the skip delay counts from the start of
	 * playback, not from dialog creation. The audio player is started whenever it exists, even
	 * when no separate audio file was configured, because initialize() always creates it.
	 */
	public void prepared() {
		
		mState = STATE_PREPARED;
		mVideoPlayer.start();
		if(mAudioPlayer != null)
			mAudioPlayer.start();
		mState = STATE_PLAYING;
		setUpSkipTimer();
	}
	
	/**
	 * Dismisses the dialog and frees both static players; callers that drop the movie clear
	 * Instance. Safe to call with either player already null, but mDialog must be set, so it must
	 * only run after initialize().
	 */
	private void release() {
		mDialog.dismiss();
		if (mVideoPlayer != null) {
			mVideoPlayer.reset();
			mVideoPlayer.release();
			mVideoPlayer = null;
		}
		if(mAudioPlayer != null) {
			mAudioPlayer.reset();
			mAudioPlayer.release();
			mAudioPlayer = null;
		}
		mState = STATE_NONE;
		mSurfaceHolder = null;
		mVideoWidth = 0;
		mVideoHeight = 0;
	}
	
	private static void resumeVideo() {
		
		mState = STATE_PLAYING;
		mVideoPlayer.start();
		if(mUseSeparateAudioFile) {
			mAudioPlayer.start();
		}
	}
	
	@SuppressLint("NewApi")
	private void updateContentView() {
		
	}
	
	@Override
	public void run() {
		
		// The previous movie is released before this one builds, since the players are static
		// fields shared by every instance; building first would let the old release() free the new
		// players.
		if (!mInitialized) {
			if(Instance != null)
			{
				Instance.release();
			}
			initialize();
			Instance = this;
			mInitialized = true;
		} 
	}
	
	@SuppressLint("NewApi")
	private void initialize() {
		
		mContext = UnityPlayer.currentActivity;
	    mDialog = new Dialog(mContext);
	    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

	    SkipOnBackOnKeyListener listener = new SkipOnBackOnKeyListener();
	    mDialog.setOnKeyListener(listener);
	    
	    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	    params.copyFrom(mDialog.getWindow().getAttributes());
	    params.width = WindowManager.LayoutParams.MATCH_PARENT;
	    params.height = WindowManager.LayoutParams.MATCH_PARENT;
	    
	    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    mView = inflater.inflate(mContext.getResources().getIdentifier("mobile_movie_player_layout", "layout", mContext.getPackageName()), null);
	    
	    String packageName = mContext.getPackageName();
	    
	    RelativeLayout controlView = (RelativeLayout) mView.findViewById(mContext.getResources().getIdentifier("ControlView", "id", packageName));

	    // Immersive sticky flags hide the status and navigation bars on API 19 and later; older
	    // versions rely on FLAG_FULLSCREEN only.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	    		    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	    		    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	    		    | View.SYSTEM_UI_FLAG_FULLSCREEN
	    		    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	    		    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	    }

	    
	    mDialog.getWindow().setAttributes(params);
	    mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    
	    updateContentView();
	    
	    mSurface = (SurfaceView) mView.findViewById(mContext.getResources().getIdentifier("RenderScreen", "id", packageName));
	    mSurfaceHolder = mSurface.getHolder();

		mSurface.setOnClickListener(listener);
		
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		mState = STATE_PREPARING;
		
		// Both players are always created, even without a separate audio file, so start(), pause()
		// and seekTo() can use mAudioPlayer without a null check until release().
		mVideoPlayer = new MediaPlayer();
		mAudioPlayer = new MediaPlayer();
		
		mVideoPlayer.reset();
		mAudioPlayer.reset();
		
		mDialog.addContentView(mView, params);
		// Show without taking focus, then make the dialog focusable again
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		mDialog.show();
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
	}
	
	private void resize(int width, int height) {
		if (mDialog != null) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurface.getLayoutParams();
			params.width = width;
			params.height = height;
			params.gravity = Gravity.CENTER;
			mSurface.setLayoutParams(params);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@SuppressLint("NewApi")
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		// Only the first surface creation after initialize() sets data sources; a surface
		// recreated later finds a different state and leaves the players alone, so a data source
		// is never set twice.
		if (mState == STATE_PREPARING) {
			try {
				AssetFileDescriptor videoAsset = MoviePlayerController.getAssetFileDescriptor(mVideoPath);
				mVideoPlayer.setDataSource(videoAsset.getFileDescriptor(), videoAsset.getStartOffset(), videoAsset.getLength());
				videoAsset.close();
				
				mVideoPlayer.setDisplay(mSurfaceHolder);
				mVideoPlayer.setScreenOnWhilePlaying(true);
				
				MediaPlayerCallbackListener listener = new MediaPlayerCallbackListener();
				mVideoPlayer.setOnPreparedListener(listener);
				mVideoPlayer.setOnCompletionListener(listener);
				mVideoPlayer.setOnErrorListener(listener);
				mVideoPlayer.setOnVideoSizeChangedListener(listener);
				
				if (mUseSeparateAudioFile) {
					AssetFileDescriptor audioAsset = MoviePlayerController.getAssetFileDescriptor(mAudioPath);
					mAudioPlayer.setDataSource(audioAsset.getFileDescriptor(), audioAsset.getStartOffset(), audioAsset.getLength());
					audioAsset.close();
					
					mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					
					mAudioPlayer.setOnPreparedListener(listener);
					mAudioPlayer.setOnErrorListener(listener);
					mAudioPlayer.prepareAsync();
				}
	
				// Video is prepared after audio is queued; with a separate audio file, either may
				// finish first, and onPrepared counts the two callbacks regardless of order.
				mVideoPlayer.prepareAsync();
			} catch (Exception e) {
				release();
				Instance = null;
				MoviePlayerController.UnitySendMovieSkipped();
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
	@SuppressLint("NewApi")
	private void scale() {
		
		Display display = mContext.getWindowManager().getDefaultDisplay();
		float width;
		float height;
		// getRealSize includes system bar areas, matching the immersive full-screen dialog; below
		// API 17 the older size calls are used.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point point = new Point();
			display.getRealSize(point);
			width = point.x;
			height = point.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}

		// Aspect ratios are width divided by height, e.g. 1920x1080 gives about 1.78. mVideoHeight
		// is zero until a size callback arrives, which would make videoAspect infinite or NaN.
		float screenAspect = width / height;
		float videoAspect = (float) mVideoWidth / mVideoHeight;
		float newWidth = 0.0f;
		float newHeight = 0.0f;
		
		switch (mScaleType) {
		
		// With no scaling, the video keeps its own size.
		case SCALE_TYPE_NONE:
			newWidth = mVideoWidth;
			newHeight = mVideoHeight;
			break;
		
		// The whole video fits: a video wider than the screen fills its width, any other its
		// height, e.g. screen 1.78 and video 1.33 on 1080 rows gives 1440x1080.
		case SCALE_TYPE_FIT_BEST:
			if (videoAspect >= screenAspect) {
				newWidth = width;
				newHeight = newWidth / videoAspect;
			}
			else {
				newHeight = height;
				newWidth = videoAspect * newHeight;
			}
			break;
		case SCALE_TYPE_FIT_HEIGHT:
			newHeight = height;
			newWidth = videoAspect * newHeight;
			break;
		case SCALE_TYPE_FIT_WIDTH:
			newWidth = width;
			newHeight = newWidth / videoAspect;
			break;
		// Both branches fill the screen on the short side and let the long side overflow, cropping
		// rather than letterboxing.
		case SCALE_TYPE_FULLSCREEN:
			if (videoAspect >= screenAspect) {
				newHeight = height;
				newWidth = videoAspect * newHeight;
			}
			else {
				newWidth = screenAspect * height;
				newHeight = newWidth / videoAspect;
			}
			break;
		}
		
		resize((int) newWidth, (int) newHeight);
		
	}
	
	private void setUpSkipTimer() {
		
		// CountDownTimer takes milliseconds; interval equals duration so only onFinish matters. A
		// zero or negative delay allows skipping at once.
		if(mSkipDelay > 0) {
			timer = new CountDownTimer(mSkipDelay, mSkipDelay) {
	
				@Override
				public void onFinish() {
					mCanSkip = true;
				}
	
				@Override
				public void onTick(long millisUntilFinished) {}
			};
			
			timer.start();
		}
		else {
			mCanSkip = true;
		}
	}
	
	/**
	 * Skipping is ignored until the skip delay has passed.
	 */
	private void skipVideo() {
		if (mCanSkip) {
			MoviePlayerController.UnitySendMovieSkipped();
			release();
			Instance = null;
		}
	}
	
	private void togglePlay(boolean active) {
		mPlayPauseToggle = active;
		if (mPlayPauseToggle)
			resumeVideo();
		else
			pauseVideo();
	}
	
	public class MediaPlayerCallbackListener implements MediaPlayer.OnCompletionListener, 
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			mState = STATE_PLAYBACK_COMPLETED;
			release();
			Instance = null;
			MoviePlayerController.UnitySendMovieCompleted();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mState = STATE_ERROR;
			release();
			Instance = null;
			MoviePlayerController.UnitySendMovieSkipped();
			
			return true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			
			// With a separate audio file, playback starts once both players are prepared
			switch(mState)
			{
				case STATE_PREPARING:
					mState = STATE_STAGE_ONE_PREPARED;
					if(!mUseSeparateAudioFile){prepared();}
					break;
				// Reached only when a separate audio file is used, since otherwise prepared()
				// already moved the state past STATE_STAGE_ONE_PREPARED and later callbacks fall
				// to the default branch.
				case STATE_STAGE_ONE_PREPARED:
					mState = STATE_PREPARED;
					prepared();
					break;
				default:
					break;
			}
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			mVideoWidth = width;
			mVideoHeight = height;
			scale();
		}
	}
	
	public class SkipOnBackOnKeyListener implements OnKeyListener, OnClickListener {

		@Override
		public void onClick(View view) {
			if (mSkipEnabled) {
				// Tapping the surface skips only when the whole screen acts as a transparent skip
				// button.
				if (mUseFullscreenTransparentSkipButton) {
					skipVideo();
				}
				else if(mSkipToggleEnabled) {
				}
			}
			
		}
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			AudioManager manager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
			
			// A key press arrives as a down and an up event; only the down event acts.
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
			
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;
				
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				break;
				
			// Back is ignored when skipping is disabled; unlike skipVideo() it does not wait for
			// the skip delay.
			case KeyEvent.KEYCODE_BACK:
				if (mSkipEnabled) {
					release();
					Instance = null;
					MoviePlayerController.UnitySendMovieSkipped();
				}
				break;
				
			default:
				break;
			}
			
			return true;
		}
		
	}
}
