package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity engine supplies in a real build (so it stays
 * out of the plug-in jar). It keeps every message sent, as {gameObject, method, message}, for the
 * example and the tests to read.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static final BlockingQueue<String[]> sentMessages = new LinkedBlockingQueue<>();

    /**
     * Only queues the message, unlike Unity, which calls the method on that game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }
}
