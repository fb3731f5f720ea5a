// Stand-in for Unity's activity: Unity is an engine and is not rebuilt. It is a plain Activity here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
