// Stand-in for the Unity engine's player activity, which is not rebuilt here: it only creates the
// player view and shows it, so that the plug-in's activity can run on top of it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unity's own activity also resumes the player in onResume; this stub does not.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
