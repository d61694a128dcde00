/*
 * Stand-in for the Unity engine's player (com.unity3d.player, Unity's classes.jar, not served by
 * any registry). UnitySendMessage prints what the game scripts would receive, so a run shows it.
 */
package com.unity3d.player;

public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " \"" + message + "\"");
    }
}
