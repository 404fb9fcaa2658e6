package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the YouTube Android Player API, whose player service is not served. initialize
 * hands the listener a player that plays no video: loadVideo posts on the main looper, in order,
 * onLoading, onLoaded and onVideoStarted to the state listener, and onVideoEnded a video's length
 * (one second) later.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider
{
	public YouTubePlayerView(Context context)
	{
		super(context);
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener)
	{
		// Reports success before returning; the library calls back later.
		listener.onInitializationSuccess(this, new StandInPlayer(), false);
	}

	private static class StandInPlayer implements YouTubePlayer
	{
		private static final long VIDEO_LENGTH_MILLIS = 1000;

		private final Handler m_Handler = new Handler(Looper.getMainLooper());
		private PlayerStateChangeListener m_StateListener;

		public void setFullscreenControlFlags(int flags)
		{
		}

		/**
		 * Ignored, so no playback event is ever reported.
		 */
		public void setPlaybackEventListener(PlaybackEventListener listener)
		{
		}

		public void setPlayerStateChangeListener(PlayerStateChangeListener listener)
		{
			m_StateListener = listener;
		}

		public void setShowFullscreenButton(boolean show)
		{
		}

		public void setPlayerStyle(PlayerStyle style)
		{
		}

		public void loadVideo(final String videoId)
		{
			m_Handler.post(new Runnable()
			{
				public void run()
				{
					m_StateListener.onLoading();
					m_StateListener.onLoaded(videoId);
					m_StateListener.onVideoStarted();
				}
			});
			m_Handler.postDelayed(new Runnable()
			{
				public void run()
				{
					m_StateListener.onVideoEnded();
				}
			}, VIDEO_LENGTH_MILLIS);
		}

		public void release()
		{
			m_Handler.removeCallbacksAndMessages(null);
		}
	}
}
