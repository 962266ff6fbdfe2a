/*
 * Cuts text to its first numWords words after collapsing whitespace runs to single spaces. It
 * returns null for null input, and the trimmed text unchanged when it is empty, has no space, or
 * numWords is below 1.
 */
package com.dc.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordExtractor {

	public static String extractWords( String text, int numWords ) {
		String s = null;
		if (text != null) {
			s = text.trim();

			// check for quick out
			if (s.length() < 1) return s;
			if (numWords < 1) return s;
			if (s.indexOf(" ") < 0) {
				return s;
			}

			Pattern pat = Pattern.compile("\\s+");
			Matcher mat = pat.matcher(s);
			String result = mat.replaceAll(" ");
			// ok, we have some words, walk through and find the starting
			// indexes
			int index = 0, charCount = 0, wordCount = 0;
			s = result;
			while (wordCount < numWords) {
				int newIndex = s.indexOf(" ");
				if (newIndex >= 0) {
					wordCount++;
					index = charCount + newIndex + 1;
					charCount += (newIndex + 1);
					s = result.substring(charCount).trim();
				} else {
					if (wordCount < numWords) index = result.length();
					break;
				}
			}
			// Example: "a b c" with numWords 2 gives "a b ", keeping the space after the last
			// word; with numWords 5 it gives the whole "a b c".
			return result.substring(0, index);
		}
		return s;
	}
}
