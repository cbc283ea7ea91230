import java.nio.file.Files;
import java.nio.file.Path;
import sg.ec.security.MacDeviceIdentity;

/** Prints this Mac's device identity, or that of a file of saved ioreg output. */
public class DeviceId {
    public static void main(String[] args) throws Exception {
        System.out.println(args.length == 0
                ? MacDeviceIdentity.read()
                : MacDeviceIdentity.fromRegistry(Files.readString(Path.of(args[0]))));
    }
}
