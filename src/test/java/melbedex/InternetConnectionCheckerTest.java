/*
 * Checks that InternetConnectionChecker.IsInternetConnected answers the game through
 * UnityPlayer.UnitySendMessage, which the stub records in UnityPlayer.messages together with the
 * sending thread's name. setUp gives each test a fresh activity and empties the queue, so a
 * message left by an earlier test cannot be taken for this one's. The answer arrives
 * asynchronously, so each test blocks on the queue for up to 20 s instead of checking right after
 * the call.
 */
package melbedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionCheckerTest {

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
    }

    @Test
    public void sendsSuccessFromAnotherThreadWhenTheLookUpAnswers() throws Exception {
        InternetConnectionChecker.IsInternetConnected();
        String[] message = UnityPlayer.messages.poll(20, TimeUnit.SECONDS);
        // copyOf keeps only game object, method and result, leaving out the thread name, which
        // differs between runs.
        assertArrayEquals(new String[] { "LSAndroidPermission", "IsInternetCheckingResult", "success" },
                Arrays.copyOf(message, 3));
        // A thread name other than the caller's shows the answer was sent from a different thread,
        // not inside the call.
        assertNotEquals(Thread.currentThread().getName(), message[3]);
    }

    @Test
    public void sendsFailedWithoutANetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plays a device with no connection, for which the expected answer
        // is "failed".
        shadowOf(cm).setActiveNetworkInfo(null);
        InternetConnectionChecker.IsInternetConnected();
        String[] message = UnityPlayer.messages.poll(20, TimeUnit.SECONDS);
        assertArrayEquals(new String[] { "LSAndroidPermission", "IsInternetCheckingResult", "failed" },
                Arrays.copyOf(message, 3));
    }
}
