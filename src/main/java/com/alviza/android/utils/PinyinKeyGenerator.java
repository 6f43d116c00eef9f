package com.alviza.android.utils;

import com.android.internal.util.HanziToPinyin;

import java.util.ArrayList;

public class PinyinKeyGenerator {
    private static HanziToPinyin converter = HanziToPinyin.getInstance();

    /**
     * Pinyin tokens add the full syllable, or only its first character when abbreviating. Latin
     * tokens add their text followed by a space. Other tokens add their source as is. Null or
     * empty conversion yields "".
     */
    public static String toPinyinKey(String s, boolean abbreviateChineseCharacters) {
        ArrayList<HanziToPinyin.Token> tokens = converter.get(s);
        final StringBuilder key = new StringBuilder();
        if (tokens != null && tokens.size() > 0) {
            for (HanziToPinyin.Token token : tokens) {
                if (HanziToPinyin.Token.PINYIN == token.type) {
                    String pinyin = PinyinKeyGenerator.stripLeadingLatin(token.target);
                    // Skipping empty syllables keeps charAt(0) from throwing.
                    if (pinyin.length() == 0) continue;
                    if (abbreviateChineseCharacters) {
                        // only the first letter of the pinyin goes into the key
                        key.append(pinyin.charAt(0));
                    } else {
                        key.append(pinyin);
                    }
                } else if (HanziToPinyin.Token.LATIN == token.type) {
                    // Latin string: strip leading non-latin characters and
                    // separate it from what follows with a space
                    String str = stripLeadingLatin(token.source);
                    key.append(str).append(' ');

                } else {
                    // Unknown type: keep the source as is.
                    key.append(token.source);
                }
            }
        }

        return key.toString();
    }

    /**
     * Trims, then drops leading characters above 'z', such as non-ASCII letters: "  éclair"
     * becomes "clair". A surrogate pair is removed one unit per pass.
     */
    private static String stripLeadingLatin(String str) {
        String result = str.trim();
        while (result.length() > 0 &&
                result.codePointAt(0) > 'z') {
            result = result.substring(1);
        }
        return result;
    }

}
