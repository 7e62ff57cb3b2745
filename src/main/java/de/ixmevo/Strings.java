package de.ixmevo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The texts of one locale, read from the resource /texts/&lt;locale&gt;.txt (UTF-8).
 * Each line holds key=value; "\n" in a value stands for a line break.
 */
public class Strings {

	/**
	 * Maps String keys to String values. It is replaced as a whole by loadLocale and never changed
	 * in place.
	 */
	private static Hashtable texts = new Hashtable();

	/**
	 * Loads the texts of the given locale (e.g. "en_GB"). Returns false, keeping the texts
	 * loaded before, when the locale has no texts.
	 */
	public static boolean loadLocale(String locale) {
		InputStream in = Strings.class.getResourceAsStream("/texts/" + locale + ".txt");
		if (in == null) {
			return false;
		}
		Hashtable loaded = new Hashtable();
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				// End of stream also completes the last line, so a file without a final newline
				// keeps its last entry.
				if (c == '\n' || c == -1) {
					String s = line.toString();
					int eq = s.indexOf('=');
					// eq > 0 skips lines with no '=' or with an empty key. Lines starting with '#'
					// are skipped even when they hold '='.
					if (eq > 0 && s.charAt(0) != '#') {
						loaded.put(s.substring(0, eq).trim(), unescape(s.substring(eq + 1)));
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (Exception e) {
			return false;
		}
		// Swapped only after the whole file has been read, so a failed read leaves the previous
		// texts in force.
		texts = loaded;
		return true;
	}

	/** Returns the text for the key, or the key itself when the locale has none. */
	public static String get(String key) {
		String text = (String) texts.get(key);
		return text == null ? key : text;
	}

	private static String unescape(String value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			// Only a backslash followed by 'n' is an escape. Any other backslash is kept as
			// written.
			if (ch == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
				sb.append('\n');
				i++;
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
