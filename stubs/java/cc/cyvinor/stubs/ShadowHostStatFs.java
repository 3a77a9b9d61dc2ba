/*
 * Stand-in for the device's file-system figures (stubs/): Robolectric's StatFs reports no free
 * space at all unless a test registers some; this shadow reports the host's real free space,
 * as a device reports its own. Registered in src/test/resources/robolectric.properties.
 */
package cc.cyvinor.stubs;

import android.os.StatFs;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StatFs.class)
public class ShadowHostStatFs {
    private File path;

    @Implementation
    protected void __constructor__(String p) {
        path = new File(p);
    }

    @Implementation
    protected long getAvailableBytes() {
        // A missing path gives 0 here; Android's StatFs throws.
        return path.getUsableSpace();
    }
}
