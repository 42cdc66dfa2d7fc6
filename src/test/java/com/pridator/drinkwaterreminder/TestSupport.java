package com.pridator.drinkwaterreminder;

import android.Manifest;
import android.app.Activity;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a fresh application, while the app's singletons are static: this
 * drops them so every test starts on a new install.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void newInstall() {
        // The main screen's wave loops for as long as it is shown: frames come with the clock, so
        // idling the looper ends.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(15));
        // The notification permission is granted, so starting a screen asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try {
            Field f = DataController.class.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
