/*
 * Checks the decode format Glide is built with for the test application: the Glide singleton's
 * private decodeFormat field is read by reflection and must be PREFER_ARGB_8888.
 */
package com.mivorio.dev341420.app387170;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideBuildsItsInstanceWithTheModulesDecodeFormat() throws Exception {
        // Glide offers no getter for this field, so it is made accessible before Glide.get builds
        // or returns the instance.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        // Glide's own default is PREFER_RGB_565: the manifest's module changes it.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
