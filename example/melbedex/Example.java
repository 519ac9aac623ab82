// The example that plays Unity's part (not a test): it makes a Robolectric activity the game's
// UnityPlayer.currentActivity and calls the plug-in's static methods as a Unity script would.
// Arguments: [--below-10] image paths. --below-10 plays a device below Android 10 (SDK_INT 28 with
// the old media provider stand-in from stubs/); without it, Android 10+ (SDK 35, Robolectric's MediaStore).
package melbedex;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.FileUtils;
import android.os.Process;
import android.os.UserHandle;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import media.LegacyMediaProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Runs playUnity through JUnitCore so that RobolectricTestRunner builds the Android sandbox;
     * the exit code is 0 only when the test passed.
     */
    public static void main(String[] args) {
        // Only the first argument is checked for the flag: {"--below-10", "a.jpg"} gives old =
        // true and one path, a.jpg, while a flag in any later place is taken as a path.
        boolean old = args.length > 0 && args[0].equals("--below-10");
        // Values reach Robolectric's sandbox as system properties.
        System.setProperty("example.old", String.valueOf(old));
        // Paths are joined with newlines and split again in playUnity, so a path holding a newline
        // would become two.
        System.setProperty("example.paths", String.join("\n", Arrays.copyOfRange(args, old ? 1 : 0, args.length)));
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            // runClasses prints nothing itself, so each failure's trace is shown here.
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void playUnity() throws Exception {
        if (Boolean.getBoolean("example.old")) {
            // Robolectric's Build.VERSION.SDK_INT is a plain static field, so overwriting it makes
            // the code under test see SDK 28.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
        } else {
            // Robolectric's MediaStore answers the original-format file request that ExifInterface
            // makes with the file of its only row, when it holds one; a device's answers with the
            // file asked for. Skip the request, as the media provider's own process does.
            ReflectionHelpers.setStaticField(FileUtils.class, "sMediaProviderAppId", UserHandle.getAppId(Process.myUid()));
        }
        System.out.println("Playing a device with SDK_INT " + Build.VERSION.SDK_INT);
        // setup() takes the activity through create, start and resume; it is stored before any
        // plug-in call, as Unity would have it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("FeatureSupport.isArc() = " + FeatureSupport.isArc());
        System.out.println("FeatureSupport.isDarkTheme() = " + FeatureSupport.isDarkTheme());
        for (String path : System.getProperty("example.paths").split("\n")) {
            // Empty entries, as when no path was given, are skipped.
            if (!path.isEmpty()) {
                // Each path goes through both ways of saving; the tests show 1 for success and 2
                // for failure.
                System.out.println("SaveImageGalleryUtils.SaveMedia(" + path + ") = " + SaveImageGalleryUtils.SaveMedia(path));
                System.out.println("SaveImageGalleryUtils.Save(" + path + ") = " + SaveImageGalleryUtils.Save(path));
            }
        }
        System.out.println("The gallery holds:");
        try (Cursor c = UnityPlayer.currentActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_display_name", "_data", "orientation", "date_added" }, null, null, null)) {
            while (c.moveToNext()) {
                // The size is read from the file named in _data; File.length gives 0 when that
                // file does not exist.
                System.out.println("  " + c.getString(0) + " at " + c.getString(1) + ", orientation " + c.getInt(2)
                        + ", " + new File(c.getString(1)).length() + " bytes, added " + c.getLong(3));
            }
        }
        // Printed before the call because the call returns at once and the answer comes later from
        // another thread.
        System.out.println("InternetConnectionChecker.IsInternetConnected() returned; waiting for the game's message");
        InternetConnectionChecker.IsInternetConnected();
        // Waits up to 20 s for the message the stub queues; poll gives null on timeout, and
        // element 2 is the result, "success" or "failed".
        String[] message = UnityPlayer.messages.poll(20, TimeUnit.SECONDS);
        System.out.println(message == null ? "No message within 20 s" : "The game got " + message[2]);
    }
}
