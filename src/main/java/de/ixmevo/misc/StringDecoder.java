package de.ixmevo.misc;

/**
 * URL-encodes a value for a query string: letters, digits and "-_.*" stay, every other
 * character becomes %XX of its UTF-8 bytes. Null stays null.
 */
public class StringDecoder {

	public static String urlEncode(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// This falls back to the platform charset, so the %XX codes then show those bytes, not
			// UTF-8.
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns negative bytes into 0..255. For example, byte -61 gives 195, written
			// as %C3.
			int b = bytes[i] & 0xFF;
			// A space is not in this set, so it becomes %20, not '+'.
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*') {
				sb.append((char) b);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return sb.toString();
	}
}
