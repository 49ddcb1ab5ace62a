/*
 * Checks that SecurityDetector.analyze does not flag the default Robolectric device. Once the
 * build fingerprint and hardware are set to emulator values, it must flag an emulator. In that
 * case compromised must follow from the emulator finding alone, with rooted and cloned both false.
 */
package app.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SecurityDetectorTest {

    @Test
    public void anEmulatorIsCompromisedAndARealDeviceIsNot() {
        Application app = RuntimeEnvironment.getApplication();
        SecurityDetector.SecurityDetails device = SecurityDetector.analyze(app);
        // details is passed as the assertion message, so a failure shows why the device was judged
        // compromised.
        assertFalse(device.details, device.compromised);

        ShadowBuild.setFingerprint("generic_x86/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/1:userdebug/dev-keys");
        ShadowBuild.setHardware("ranchu");
        SecurityDetector.SecurityDetails emulator = SecurityDetector.analyze(app);
        assertTrue(emulator.emulator);
        assertTrue(emulator.compromised);
        assertFalse(emulator.rooted || emulator.cloned);
    }
}
