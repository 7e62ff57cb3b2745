package de.dranorex.misc;

/**
 * Splits a text at every occurrence of a delimiter string. Empty tokens between two delimiters
 * are returned, but a delimiter at the very end yields no final empty token.
 */
public class Tokenizer {

    /** The delimiter, public so that callers can put it back onto a token. */
    public String delimiter;

    private String text;
    private int position = 0;

    public Tokenizer(String text, String delimiter) {
        this.text = text;
        this.delimiter = delimiter;
    }

    public boolean hasMoreTokens() {
        // An empty text has no tokens at all, not one empty token.
        return position < text.length();
    }

    public String nextToken() {
        int end = text.indexOf(delimiter, position);
        if (end == -1) {
            end = text.length();
        }
        String token = text.substring(position, end);
        // Skipping the delimiter can move position past the end. hasMoreTokens then returns false,
        // so a trailing delimiter adds no empty token.
        position = end + delimiter.length();
        return token;
    }
}
