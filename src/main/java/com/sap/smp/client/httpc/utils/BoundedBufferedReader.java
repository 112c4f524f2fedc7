package com.sap.smp.client.httpc.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A BufferedReader whose readLine ends (gives null) once a fixed maximum of characters has been
 * read, so that a huge body cannot exhaust memory.
 */
public class BoundedBufferedReader extends BufferedReader {

    private static final int MAX_CHARS = 1024 * 1024;

    private int remaining = MAX_CHARS;

    public BoundedBufferedReader(final Reader reader) {
        super(reader);
    }

    @Override
    public String readLine() throws IOException {
        final StringBuilder line = new StringBuilder();
        int c = -1;
        while (remaining > 0 && (c = read()) != -1) {
            remaining--;
            if (c == '\n') {
                return line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.length() > 0 ? line.toString() : null;
    }
}
