package com.brilabex.aura.utils;

public final class BrilabexTextUtils {

    private BrilabexTextUtils() {
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and leaves the other letters
     * as they are, e.g. "monday, 3 february" becomes "Monday, 3 February". Null stays null.
     */
    public static String capitalizeEachWord(String text) {
        if (text == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Title case rather than upper case, for characters whose two forms differ;
            // non-letters pass unchanged.
            builder.append(wordStart ? Character.toTitleCase(c) : c);
            // Only whitespace starts a word, so "mid-week" becomes "Mid-week" and "(monday" keeps
            // its lower-case m.
            wordStart = Character.isWhitespace(c);
        }

        return builder.toString();
    }
}
