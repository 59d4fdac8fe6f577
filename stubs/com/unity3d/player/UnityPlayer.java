// Stand-in for the Unity engine's player view, which is not rebuilt here: a plain view that draws
// nothing; resuming it takes the input focus, as the running game would.
package com.unity3d.player;

import android.content.Context;
import android.view.View;

public class UnityPlayer extends View {
    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void resume() {
        requestFocus();
    }
}
