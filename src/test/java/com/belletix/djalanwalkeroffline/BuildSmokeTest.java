package com.belletix.djalanwalkeroffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void packageIsTheApp() {
        assertEquals("com.belletix.djalanwalkeroffline", RuntimeEnvironment.getApplication().getPackageName());
    }
}
