/*
 * Splits a byte stream into space-separated tokens, keeping one byte of lookahead in next. Callers
 * read a fixed number of tokens per row with nextString, nextLong or nextInt, then call finishLine
 * before the next row. hasMoreData tells whether another row starts.
 */
package info.selmevia.usageanalyzer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * Reads the kernel's stats files token by token. Tokens are split on single spaces and lines end
 * at '\n'; asking for a token past the end of a line throws ProtocolException.
 */
public class StatsTokenReader {

    private final InputStream in;
    private int next;
    private boolean lineFinished = false;

    public StatsTokenReader(InputStream stream) throws IOException {
        in = new BufferedInputStream(stream);
        // Primes the lookahead; an empty stream leaves -1, so hasMoreData is false at once.
        next = in.read();
    }

    public boolean hasMoreData() {
        return next != -1;
    }

    public String nextString() throws IOException {
        if (lineFinished) {
            throw new ProtocolException("Missing token at end of line");
        }
        StringBuilder sb = new StringBuilder();
        while (next != ' ' && next != '\n') {
            if (next == -1) {
                throw new ProtocolException("End of stream inside a token");
            }
            sb.append((char) next);
            next = in.read();
        }
        // Marks that this token closed the line: "a b\n" gives "a", then "b", and a third call
        // throws.
        lineFinished = (next == '\n');
        next = in.read();
        return sb.toString();
    }

    public long nextLong() throws IOException {
        String s = nextString();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ProtocolException("Not a number: " + s);
        }
    }

    public int nextInt() throws IOException {
        // The narrowing cast keeps only the low 32 bits of the parsed long.
        return (int) nextLong();
    }

    public void finishLine() throws IOException {
        // The last token already ended the line, so only the flag is cleared; the lookahead
        // already sits on the next line.
        if (lineFinished) {
            lineFinished = false;
            return;
        }
        while (next != '\n') {
            if (next == -1) {
                throw new ProtocolException("End of stream before end of line");
            }
            next = in.read();
        }
        next = in.read();
    }

    public void close() throws IOException {
        in.close();
    }
}
