/*
 * Answers two device questions: whether the device name carries a cheets marker, and whether night
 * mode applies.
 */
package melbedex;

import android.content.res.Configuration;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public final class FeatureSupport {

	public static boolean isArc() {

		return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
	}
	
	public static boolean isDarkTheme() {
		try {
			return (UnityPlayer.currentActivity.getResources().getConfiguration().uiMode & 
		    		Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO;
		} catch (Exception e) {
			// A failure counts as dark, as does an undefined night mode.
			return true;
		}	
	}
}
