/*
 * Checks that the identity built from ioreg text ignores the UUID's case and surrounding
 * whitespace, rejects text without a well-formed UUID, and matches what reading the live machine
 * gives.
 */
package sg.ec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class MacDeviceIdentityTest {
    @Test
    public void fromRegistryHashesTheNormalizedUuid() throws Exception {
        assertEquals("1C1B-819A-EA0B-01A2", MacDeviceIdentity.fromRegistry(
                "  \"IOPlatformUUID\" = \"01234567-89AB-CDEF-0123-456789ABCDEF\"\n"));
        // The same UUID in lowercase and without indentation must give the identical identity.
        assertEquals("1C1B-819A-EA0B-01A2", MacDeviceIdentity.fromRegistry(
                "\"IOPlatformUUID\" = \"01234567-89ab-cdef-0123-456789abcdef\""));
    }

    @Test
    public void fromRegistryRejectsAMissingOrMalformedUuid() {
        assertThrows(IllegalArgumentException.class,
                () -> MacDeviceIdentity.fromRegistry("\"IOPlatformSerialNumber\" = \"C02X\""));
        // The hex digits are grouped 10-6-4-4-8 instead of 8-4-4-4-12, so this must be rejected
        // even though it has 32 digits.
        assertThrows(IllegalArgumentException.class, () -> MacDeviceIdentity.fromRegistry(
                "\"IOPlatformUUID\" = \"0123456789-ABCDEF-0123-4567-89ABCDEF\""));
    }

    @Test
    public void readHashesWhatIoregPrints() throws Exception {
        Process ioreg = new ProcessBuilder(
                "/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice").start();
        // The output is read in full before waitFor, so ioreg cannot block on a full pipe.
        String registry = new String(ioreg.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, ioreg.waitFor());
        assertEquals(MacDeviceIdentity.fromRegistry(registry), MacDeviceIdentity.read());
    }
}
