package com.solsarex.port;

import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GameReturnTest {
    @Test
    public void noGameRunningStartsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameReturn.check(activity);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
