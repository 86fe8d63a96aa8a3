// Stand-in for Unity's player, which is the host engine and is not rebuilt here: a plain Activity
// that PBFFActivity can extend.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
