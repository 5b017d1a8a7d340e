/*
 * Checks that Glide, once got for the test application, is configured to prefer ARGB_8888
 * decoding.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

  @Test
  public void glideFindsTheModuleAndDecodesArgb8888() throws Exception {
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());
    // getDecodeFormat is called by reflection, and setAccessible lets the call through whatever
    // its access level.
    Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
    decodeFormat.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
  }
}
