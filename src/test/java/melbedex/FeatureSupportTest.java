/*
 * Checks FeatureSupport's two static queries under Robolectric: isArc against device names set
 * through ShadowBuild, and isDarkTheme against the UI mode of the activity held in
 * UnityPlayer.currentActivity. Each dark-theme test puts a fresh activity, or null, in that static
 * field first, because FeatureSupport reads it from there. Together the last four tests pin the
 * rule that isDarkTheme is false only for an explicit not-night mode and true in every other case,
 * including when no mode can be read.
 */
package melbedex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class FeatureSupportTest {

    @Test
    public void isArcKnowsChromebookDeviceNames() {
        // The two ARC names put "cheets" at the end and at the start, so both forms are covered,
        // while a plain emulator name must not match.
        ShadowBuild.setDevice("eve_cheets");
        assertTrue(FeatureSupport.isArc());
        ShadowBuild.setDevice("cheets_arm");
        assertTrue(FeatureSupport.isArc());
        ShadowBuild.setDevice("generic_x86");
        assertFalse(FeatureSupport.isArc());
    }

    @Test
    @Config(qualifiers = "night")
    public void isDarkThemeInNightMode() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(FeatureSupport.isDarkTheme());
    }

    @Test
    @Config(qualifiers = "notnight")
    public void isDarkThemeFalseOnlyForExplicitNotNight() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(FeatureSupport.isDarkTheme());
    }

    @Test
    public void isDarkThemeWhenNightIsUndefined() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting uiMode to the bare type clears the night bits: 0x01 & UI_MODE_NIGHT_MASK (0x30)
        // is 0, which is UI_MODE_NIGHT_UNDEFINED.
        UnityPlayer.currentActivity.getResources().getConfiguration().uiMode = Configuration.UI_MODE_TYPE_NORMAL;
        assertTrue(FeatureSupport.isDarkTheme());
    }

    @Test
    public void isDarkThemeWhenTheModeCannotBeRead() {
        // With no activity, isDarkTheme must not throw and falls back to true.
        UnityPlayer.currentActivity = null;
        assertTrue(FeatureSupport.isDarkTheme());
    }
}
