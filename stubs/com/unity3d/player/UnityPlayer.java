// Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine is not rebuilt here): only the two
// members the plug-in uses. It is left out of the plug-in's jar; Unity brings its own.
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message sent to the game: game object, method, message and the sending thread's name. */
    public static final BlockingQueue<String[]> messages = new LinkedBlockingQueue<>();

    /**
     * Unity delivers this to the game object; this stub only prints and queues it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String thread = Thread.currentThread().getName();
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ") on " + thread);
        messages.add(new String[] { gameObject, method, message, thread });
    }
}
