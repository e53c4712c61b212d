package app.ble.device;

/** Checksum of the 16-byte blocks exchanged with the devices. */
public class Checksum {
    /** The low byte of the sum of the first {@code length} bytes. */
    public static int calculate(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i];
        }
        return sum & 0xff;
    }
}
