/*
 * Bridges Unity calls to native movie playback. Setters called from Unity store playback options
 * on the instance, and PlayFromAsset copies them into a MoviePlayer built and run on the UI
 * thread; YouTube ids instead go to YouTubePlayerActivity through an Intent. The constructor lists
 * the bundled APK assets and the entries of the APK expansion zip into static arrays, and
 * AssetExists and getAssetFileDescriptor read that static state, so a controller must have been
 * constructed before they give useful answers. The static completion and skip callbacks send a
 * message to the Unity object registered through SetUnityObjectName and clear MoviePlayer's stored
 * seek values.
 */
package com.CaltaTec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MoviePlayerController {

    /**
     * Passed to the MoviePlayer builder unchanged, with no range check here.
     */
    private int mScaleType;
    private boolean mSkipEnabled;
    private boolean mSkipToggleEnabled;
    private boolean mSkipVisible;
    private boolean mSkipOnException;
    private boolean mUseFullscreenTransparentSkipButton;
    private boolean mActionEnabled;
    private boolean mActionToggleEnabled;
    private boolean mActionVisible;
    private boolean mNativeControlsEnabled;
    private boolean mNativeControlsToggleEnabled;
    private boolean mLoadFromDocuments;
    private boolean mUseSeparateAudioFile;
    /**
     * Stays 0 until SetDelayValue is called, and is passed to the builder as is.
     */
    private int mSkipDelay = 0;
    private String mActionKey;

    /**
     * Static so that the static callbacks can reach it; while it is null, those callbacks send
     * nothing but still clear the seek values.
     */
    private static String mUnityObjectName;
    private static final String TAG = "Unity";

    private MoviePlayer mMoviePlayer;

    /**
     * Stays null when no expansion zip was opened, and getAssetFileDescriptor then reads from the
     * APK assets instead.
     */
    private static ZipResourceFile mExpansionFile;
    /**
     * Both arrays start empty, so the loops in AssetExists simply find nothing before listing runs
     * or when listing fails.
     */
    private static String[] mAssets = new String[0];
    private static String[] mExpansionAssets = new String[0];

    private Activity mContext;

    public MoviePlayerController () {

        mContext = UnityPlayer.currentActivity;

        // Entries are stored as "CaltaTec/<name>", which is the form AssetExists compares
        // against.
        ListAssets("CaltaTec");

        try {
            // The version code comes from getVersionCode. If this throws, the static field keeps
            // whatever value it already had, which is null on first construction.
            mExpansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, getVersionCode(), -1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mExpansionFile != null) {
            // The prefix includes "assets/", matching the path that AssetExists builds for its
            // expansion lookup.
            ListExpansionAssets("assets/CaltaTec");
        }

    }

    private void ListAssets(String dir) {

        try {
            // A null directory is treated as the asset root.
            if(dir==null)
                dir = "";
            String[] dirfiles = mContext.getAssets().list(dir);
            // The array is replaced only after list() succeeds; on IOException the previous
            // listing stays.
            mAssets = new String[dirfiles.length];
            for(int i=0;i<dirfiles.length;i++)
                mAssets[i] = dir+File.separator+dirfiles[i];
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void ListExpansionAssets(String dir)
    {
        List<String> expansionFileList = new ArrayList<String>();
        ZipResourceFile.ZipEntryRO[] entries = mExpansionFile.getAllEntries();
        for (int i = 0; i < entries.length; i++) {
            ZipResourceFile.ZipEntryRO zipEntry = entries[i];
            // This is a plain prefix test, so entries in subfolders under the prefix are also
            // kept.
            if(zipEntry.mFileName.startsWith(dir))
                expansionFileList.add(zipEntry.mFileName);
        }

        mExpansionAssets = expansionFileList.toArray(new String[0]);
    }

    /**
     * Static, so it works without a controller instance; it only forwards to MoviePlayer's static
     * pause and resume.
     */
    public static void Pause(boolean pause) {
        if (pause) {
            MoviePlayer.onPause();
        }else {
            MoviePlayer.onResume();
        }
    }

    public void SetYouTubeVideoParameters (String param) {

    }

    public void SetScale (int scale) {
        mScaleType = scale;
    }

    /**
     * Indexes 0 to 9, 11 and 12 map to flags; 10 and any other index fall to default and change
     * nothing.
     */
    public void SetBooleanVariable (int var, boolean value) {
        switch (var) {
            case 0:
                this.mSkipEnabled = value;
                break;
            case 1:
                this.mSkipToggleEnabled = value;
                break;
            case 2:
                this.mSkipVisible = value;
                break;
            case 3:
                this.mSkipOnException = value;
                break;
            case 4:
                this.mUseFullscreenTransparentSkipButton = value;
                break;
            case 5:
                this.mActionEnabled = value;
                break;
            case 6:
                this.mActionToggleEnabled = value;
                break;
            case 7:
                this.mActionVisible = value;
                break;
            case 8:
                this.mNativeControlsEnabled = value;
                break;
            case 9:
                this.mNativeControlsToggleEnabled = value;
                break;
            case 11:
                this.mLoadFromDocuments = value;
                break;
            case 12:
                this.mUseSeparateAudioFile = value;
                break;
            default:
                break;
        }
    }

    public void SetDelayValue (int value) {
        mSkipDelay = value;
    }

    /**
     * The expansion listing is checked first, then the APK listing, both by exact string equality.
     * For example, "CaltaTec/intro.mp4" is looked up as "assets/CaltaTec/intro.mp4" in the zip,
     * and as is in the APK list, so the caller must include the folder.
     */
    public boolean AssetExists (String asset_path) {
        String expansion_path = "assets"+File.separator+asset_path;
        for(int i = 0; i<mExpansionAssets.length; i++) {
            if(expansion_path.equals(mExpansionAssets[i]))
                return true;
        }
        for(int i = 0; i<mAssets.length; i++) {
            if(asset_path.equals(mAssets[i]))
                return true;
        }
        return false;
    }

    public void SetActionKey (String key) {
        mActionKey = key;
    }

    public static void UnitySendMovieCompleted () {
        if (mUnityObjectName != null) {
            UnityPlayer.UnitySendMessage(mUnityObjectName, "OnMovieCompleted", "");
        }
        // The seek values are cleared whether or not a Unity object is registered.
        MoviePlayer.LastVideoSeek = 0;
        MoviePlayer.LastAudioSeek = 0;
    }

    public static void UnitySendMovieSkipped () {
        if (mUnityObjectName != null) {
            UnityPlayer.UnitySendMessage(mUnityObjectName, "OnMovieSkipped", "");
        }
        MoviePlayer.LastVideoSeek = 0;
        MoviePlayer.LastAudioSeek = 0;
    }

    public void PlayYouTubeVideo (String path, String device_key) {
        // YouTubePlayerActivity reads these two extras in onCreate, and its completion or skip
        // comes back through the static callbacks.
        Intent i = new Intent(mContext, YouTubePlayerActivity.class);
        i.putExtra(YouTubePlayerActivity.EXTRA_VIDEO_ID, path);
        i.putExtra(YouTubePlayerActivity.EXTRA_DEVELOPER_KEY, device_key);
        UnityPlayer.currentActivity.startActivity(i);
    }

    public void PlayURL (String url) {
        Log.d("Unity", "Not Implemented");
    }

    public void SetUnityObjectName (String name) {
        mUnityObjectName = name;
    }

    /**
     * The zip is used whenever it is open, with no fallback to the APK assets when the entry is
     * missing there. Any exception is printed and null is returned.
     */
    public static AssetFileDescriptor getAssetFileDescriptor(String path) {
        AssetFileDescriptor result = null;
        try {
            if(mExpansionFile != null)
                result = mExpansionFile.getAssetFileDescriptor("assets" + File.separator + path);
            else
                result = UnityPlayer.currentActivity.getAssets().openFd(path);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns -1 when the package lookup fails.
     */
    private int getVersionCode() {
        int result = -1;
        try {
            result = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void startMovieActivity(String filename, String audio_filename) {

        mMoviePlayer = new MoviePlayer.Builder(filename)
                .AudioPath(audio_filename)
                .ScaleType(mScaleType)
                .SkipEnabled(mSkipEnabled)
                .SkipToggleEnabled(mSkipToggleEnabled)
                .SkipVisible((mSkipEnabled && !mSkipToggleEnabled) | mSkipVisible)
                .UseFullscreenTransparentSkipButton(mUseFullscreenTransparentSkipButton)
                .ActionEnabled(mActionEnabled)
                .ActionToggleEnabled(mActionToggleEnabled)
                .ActionVisible(mActionVisible)
                .LoadFromDocuments(mLoadFromDocuments)
                .UseSeparateAudioFile(mUseSeparateAudioFile)
                .NativeControlsEnabled(mNativeControlsEnabled)
                .NativeControlsToggleEnabled(mNativeControlsToggleEnabled)
                .SkipDelay(mSkipDelay)
                .Build();

        // MoviePlayer is a Runnable posted to the UI thread, so this returns before playback
        // begins.
        UnityPlayer.currentActivity.runOnUiThread(mMoviePlayer);
    }

    public void PlayFromAsset (String filename, String audio_filename) {
        startMovieActivity(filename, audio_filename);
    }

}
