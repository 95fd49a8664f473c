/*
 * Encodes bytes as unwrapped Base64 text, and a null array gives an empty string.
 */
package uk.co.torderex;

public class Base64 {
	public static String encodeBytes(byte[] bytes) {
		return bytes == null ? "" : android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
}
