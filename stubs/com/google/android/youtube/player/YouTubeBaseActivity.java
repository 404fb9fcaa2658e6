package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API, whose player service is not served: the activity
 * that hosts a YouTubePlayerView.
 */
public class YouTubeBaseActivity extends Activity
{
}
