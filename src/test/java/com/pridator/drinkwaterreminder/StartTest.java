/*
 * Runs the app's first start under Robolectric by following each started intent by hand.
 * LaunchActivity's intent builds MainActivity, whose texts show an empty day and a goal, and
 * MainActivity's own intent builds GuideActivity. A second MainActivity, built after the guide has
 * gone through setup, must start nothing, so the test depends on the order launch, main, guide,
 * main again.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: LaunchActivity opens the main screen, which opens the guide on the first run only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        TestSupport.newInstall();
    }

    @Test
    public void launchShowsMainScreenThenGuideOnce() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // getNextStartedActivity hands back the intent the shadow recorded, so each screen is
        // built from what the one before it actually sent.
        Intent toMain = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertEquals("0ml", TestSupport.text(main, R.id.tv_main_current));
        // Height 160 and weight 50 recommend (160 + 50) * 10 = 2100 ml.
        assertEquals("Goal: 2100ml", TestSupport.text(main, R.id.tv_main_goal));
        Intent toGuide = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), toGuide.getComponent().getClassName());

        Robolectric.buildActivity(GuideActivity.class, toGuide).setup();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null means the shadow recorded no started activity for the second main screen.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
