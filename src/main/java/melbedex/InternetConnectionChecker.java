/*
 * Reports connectivity to Unity by message rather than by return value. It first checks the active
 * network and then, only when one is connected, looks up a public host's address on a background
 * thread. Either way the verdict "success" or "failed" goes to the IsInternetCheckingResult method
 * of the LSAndroidPermission object, so the Unity side must wait for that callback.
 */
package melbedex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InternetConnectionChecker {

    private static boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();

    }

    public static void IsInternetConnected() {
        if (!isNetworkConnected()) {
            SendRequestResultToUnity("failed");
        } else {
            // The DNS lookup can block, so it runs off the calling thread.
            AsyncTask.execute(new Runnable() {
                public void run() {
                    try {
                        String host = "www.google.com";
                        if(!InetAddress.getByName(host).equals(""))
                        {
                            SendRequestResultToUnity("success");
                        }
                        else
                        {
                            SendRequestResultToUnity("failed");
                        }
                        
                    } catch (UnknownHostException e) {
                        // A host that cannot be resolved is reported as offline.
                        SendRequestResultToUnity("failed");
                    }
                }
            });
        }
    }

    private static void SendRequestResultToUnity(String result) {
        UnityPlayer.UnitySendMessage("LSAndroidPermission", "IsInternetCheckingResult", result);
    }
}
