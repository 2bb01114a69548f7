package de.ei.eas2.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File output stream that writes text with the line breaks of this system: CRLF, a lone LF and a
 * lone CR written through it all become System.lineSeparator(). A CR at the end of one write call
 * is held back until the next byte shows whether an LF follows, and is flushed on close.
 */
public class NativeLineBreakingOutputStream extends FileOutputStream {

    private static final byte CR = 0x0d;
    private static final byte LF = 0x0a;

    /**
     * Converted once. CR and LF are ASCII, so the default charset yields the plain bytes.
     */
    private final byte[] lineSeparator = System.lineSeparator().getBytes();
    private boolean pendingCR = false;
    private boolean closed = false;

    public NativeLineBreakingOutputStream(File file) throws FileNotFoundException {
        super(file);
    }

    @Override
    public void write(int b) throws IOException {
        // Goes through the array path so a held-back CR is handled the same way;
        // FileOutputStream.write(int) would skip the conversion.
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        // Goes through the array path because FileOutputStream.write(byte[]) would skip the
        // conversion.
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }

        // len + 16 is only a first guess, since each line end can grow to the separator's length.
        // The buffer grows as needed.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(len + 16);
        for (int i = off; i < off + len; i++) {
            byte c = b[i];
            if (pendingCR) {
                // a CR is always a line end; an LF right after it belongs to the same line end
                pendingCR = false;
                buf.write(lineSeparator);
                if (c == LF) {
                    continue;
                }
            }
            if (c == CR) {
                // Held back even in mid-buffer so an LF that follows is folded in. Example on
                // Windows: "a\rb" becomes "a\r\nb", and "a\r\nb" stays a single "\r\n".
                pendingCR = true;
            }
            else if (c == LF) {
                buf.write(lineSeparator);
            }
            else {
                buf.write(c);
            }
        }
        // One write per call, also when len is 0. A trailing CR is not in buf: "ab\r" writes "ab",
        // and a following "\nc" writes the separator then "c".
        super.write(buf.toByteArray(), 0, buf.size());
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before writing, so a second close does nothing even if the first one failed.
        closed = true;
        try {
            if (pendingCR) {
                pendingCR = false;
                super.write(lineSeparator, 0, lineSeparator.length);
            }
        }
        finally {
            // In finally, so the file is closed even when writing the held-back CR throws.
            super.close();
        }
    }
}
