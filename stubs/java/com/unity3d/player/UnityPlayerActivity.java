/*
 * Stand-in for the Unity engine's player activity (com.unity3d.player, Unity's classes.jar, not
 * served by any registry). It is a plain Activity so that MainActivity can extend it; the engine
 * itself is not rebuilt here.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
