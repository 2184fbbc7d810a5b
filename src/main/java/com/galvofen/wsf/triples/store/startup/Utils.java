/*
 * Static helpers for the start-up checks: one reads a resource next to a class into a string, and
 * the other wraps text as a string-typed value.
 */
package com.galvofen.wsf.triples.store.startup;

import com.galvofen.wsf.support.types.TypedLexicalValue;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers of the start-up checks.
 */
final class Utils {

    private Utils() {
    }

    /** Reads a resource that lies beside the class. */
    static String loadResourceAsString(String name, String encoding, Class beside) {
        // The name resolves relative to the class's package unless it starts with a slash. A
        // missing resource or a read error becomes an IllegalStateException, and
        // try-with-resources closes the stream.
        try (InputStream in = beside.getResourceAsStream(name)) {
            if (null == in) {
                throw new IllegalStateException("Missing resource " + name + " beside " + beside.getName());
            }
            return new String(in.readAllBytes(), encoding);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static TypedLexicalValue tlv(String text) {
        return TypedLexicalValue.forString(text);
    }
}
