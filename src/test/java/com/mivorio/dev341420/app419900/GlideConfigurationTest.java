/*
 * Checks that the application's Glide instance, built with the module the manifest lists, decodes
 * images as ARGB_8888.
 */
package com.mivorio.dev341420.app419900;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFromTheManifestModuleDecodesArgb8888() {
        // Glide's own default is RGB_565: the module listed in the manifest changes it.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Reads Glide's private field by its name through reflection, so this string must match
        // the field inside Glide.
        DecodeFormat format = ReflectionHelpers.getField(glide, "decodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }
}
