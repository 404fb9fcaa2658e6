package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API: the player and the listeners that it reports to.
 */
public interface YouTubePlayer
{
	int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;

	enum PlayerStyle
	{
		DEFAULT,
		MINIMAL,
		CHROMELESS
	}

	/**
	 * This stub has only two error reasons, while the public API's ErrorReason has more, such as
	 * NOT_PLAYABLE and EMBEDDING_DISABLED.
	 */
	enum ErrorReason
	{
		NETWORK_ERROR,
		UNKNOWN
	}

	interface Provider
	{
	}

	interface OnInitializedListener
	{
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlaybackEventListener
	{
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener
	{
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	void setFullscreenControlFlags(int flags);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setShowFullscreenButton(boolean show);

	void setPlayerStyle(PlayerStyle style);

	void loadVideo(String videoId);

	void release();
}
