/*
 * Checks under Robolectric that the package's launch intent resolves to AppActivity and that
 * creating it fills both of its static fields.
 */
package com.synelia.guanx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startsFromTheLauncher() {
        // The fields are static and can keep values from earlier tests, so they are cleared first
        // to keep the asserts from passing on old state.
        AppActivity.api = null;
        AppActivity.myHandler = null;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume, so onCreate has run by the next line.
        Robolectric.buildActivity(AppActivity.class, launch).setup();

        assertNotNull(AppActivity.api);
        assertSame(Looper.getMainLooper(), AppActivity.myHandler.getLooper());
    }
}
