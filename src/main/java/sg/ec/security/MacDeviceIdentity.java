/*
 * Turns the macOS platform UUID into a short hashed device identifier. read runs ioreg, waits for
 * it to exit and passes its output to fromRegistry. fromRegistry extracts the UUID, normalizes it,
 * hashes it with SHA-256 and formats the first 16 hex digits as four dash-separated groups.
 */
package sg.ec.security;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Derives a hashed device identity from the macOS IOPlatformUUID. */
public final class MacDeviceIdentity {
    /**
     * Captures only hex digits in the 8-4-4-4-12 layout of a UUID.
     */
    private static final Pattern PLATFORM_UUID =
            Pattern.compile("\"IOPlatformUUID\"\\s*=\\s*\"([0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12})\"");

    private MacDeviceIdentity() {}

    public static String read() throws Exception {
        Process process = new ProcessBuilder(
                "/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // After 10 seconds the process is killed and its output is never read.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("macOS device identity lookup timed out");
        }
        if (process.exitValue() != 0) {
            throw new IllegalStateException("macOS device identity lookup failed");
        }
        try (InputStream input = process.getInputStream()) {
            String registry = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            return fromRegistry(registry);
        }
    }

    public static String fromRegistry(String registry) throws Exception {
        Matcher matcher = PLATFORM_UUID.matcher(registry);
        if (!matcher.find()) {
            throw new IllegalArgumentException("IOPlatformUUID is unavailable");
        }
        // Uppercasing makes lower- and upper-case registry values give the same fingerprint.
        String uuid = UUID.fromString(matcher.group(1)).toString().toUpperCase(Locale.ROOT);
        String identity = "MAC:" + uuid + ":SALT_PLACEHOLDER";
        String fingerprint = HexFormat.of().withUpperCase().formatHex(
                MessageDigest.getInstance("SHA-256").digest(
                        identity.getBytes(StandardCharsets.UTF_8)));
        // Keeps 16 of the 64 hex digits, so ABCD1234EF567890 becomes ABCD-1234-EF56-7890.
        return fingerprint.substring(0, 4) + "-"
                + fingerprint.substring(4, 8) + "-"
                + fingerprint.substring(8, 12) + "-"
                + fingerprint.substring(12, 16);
    }
}
