package com.veldaren.rocketl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        assertEquals("Theme Launcher", RuntimeEnvironment.getApplication().getString(com.myhomescreen.theme.R.string.app_name));
    }
}
