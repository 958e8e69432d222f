public final class ByteUtils {

	/**
	 * Joins four bytes into one int, the first byte highest, as DataInputStream.readInt does.
	 */
	public static int toInt(byte b0, byte b1, byte b2, byte b3) {
		// Masking each byte with 0xFF stops a negative byte from sign-extending over the higher
		// bytes.
		return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
	}
}
