/*
 * Folds text for accent-insensitive matching. stripAccents decomposes a string to NFD and removes
 * combining marks along with format, private-use and unassigned characters. foldToAscii applies
 * that, uppercases the result in the default locale, then maps a fixed set of remaining accented
 * letters to plain ones. A shared Collator is exposed for locale-aware ordering.
 */
package com.alviza.android.utils;

import java.text.Collator;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public class LangUtils {
	public static final Collator collator = Collator.getInstance();
	
	/**
	 * Built once and reused. Removing these classes after NFD decomposition leaves the base
	 * letters of accented characters.
	 */
	private static Pattern diacriticPattern = Pattern.compile("[\\p{InCombiningDiacriticalMarks}\\p{Cf}\\p{Co}\\p{Cn}]+");
	
	public static String stripAccents(final String accentedStr) {
		final String decomposed = Normalizer.normalize(accentedStr, Normalizer.Form.NFD);
		final String stripped = diacriticPattern.matcher(decomposed).replaceAll("");
		return stripped;
	}
	
	// return null if input is null
	public static String foldToAscii(String str) {
		if (str == null) return null;
		
		// Everything after this point works on the stripped, uppercased copy, so even an
		// unmodified result differs from the input.
		str = stripAccents(str).toUpperCase(Locale.getDefault());
		
		// tweak the accents since not all supported by strip

		// Accented input characters
		final String from = "\u00C0\u00E0\u00C8\u00E8\u00CC\u00EC\u00D2\u00F2\u00D9\u00F9\u00C1\u00E1\u00C9\u00E9\u00CD\u00ED\u00D3\u00F3\u00DA\u00FA\u00DD\u00FD\u0106\u0107\u0143" +
				"\u0144\u015A\u015B\u0179\u017A\u00C2\u00E2\u00CA\u00EA\u00CE\u00EE\u00D4\u00F4\u00DB\u00FB\u0176\u0177\u00C3\u00E3\u00D5\u00F5\u00D1\u00F1\u00C4\u00E4\u00CB\u00EB\u00CF\u00EF\u00D6\u00F6\u00DC\u00FC\u0178\u00FF\u00C5\u00E5" +
				"\u016E\u016F\u00C7\u00E7\u015E\u015F\u0162\u0163\u0150\u0151\u0170\u0171\u010C\u010D\u010E\u010F\u011A\u011B\u0147\u0148\u0158\u0159\u0160\u0161\u0164\u0165\u017D\u017E\u0141\u0142\u017B\u017C\u0104\u0105\u0118\u0119\u0102\u0103\u0218" +
				"\u0219\u021A\u021B\u011E\u011F\u0130\u0131";
		
		// Output accents for 'from' string
		final String to = "AaEeIiOoUuAaEeIiOoUuYyCcNnSsZzAaEeIiOoUuYyAaOoNnAaEeIiOoUuYyAaUuCcSsTtOoUuCcDdEeNnRrSsTtZzLlZzAaEeAaSsTtGgIi";
		
		final int length = str.length();
		boolean modified = false;
		final StringBuilder sb = new StringBuilder(length);
		
		for (int i=0; i<length; ++i) {
			char c = str.charAt(i);
			
			int pos;
			
			// from and to are parallel strings: the character at pos in from becomes the one at
			// the same pos in to. Characters up to '~' skip the lookup.
			if (c > '~' && (pos = from.indexOf(c)) > -1) {
				modified = true;
				c = to.charAt(pos);
			}
			
			sb.append(c);
		}

		// When no character was mapped, the existing string is returned instead of the builder's
		// copy.
		return modified ? sb.toString() : str;
	}
}
