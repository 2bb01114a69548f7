/*
 * Reads a source stream to its end in the constructor, then serves every read, skip, mark and
 * reset from an in-memory copy. Mark and reset therefore work even when the source could not
 * support them. The constructor blocks until the source reports end of stream, and it does not
 * close that source.
 */
package de.ei.eas2.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayBackedStream extends InputStream {
    private ByteArrayInputStream backedStream = null;

    /**
     * Copies in 1024-byte chunks, writing only the len bytes each read actually returned, so a
     * short final read adds no stale bytes.
     */
    public ByteArrayBackedStream(InputStream in) throws IOException {
        // 1) READ INCOMING STREAM (BLOCKING!)
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        byte[] b = new byte[1024];
        while ((len = in.read(b)) != -1) {
            out.write(b, 0, len);
        }
        
        // 2) FREEZE CONTENT
        backedStream = new ByteArrayInputStream(out.toByteArray());
    }
    
    @Override
    public int available() throws IOException {
        return backedStream.available();
    }

    @Override
    public void close() throws IOException {
        backedStream.close();
    }

    @Override
    public synchronized void mark(int readLimit) {
        backedStream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return backedStream.markSupported();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return backedStream.read(b, off, len);
    }

    @Override
    public int read(byte[] b) throws IOException {
        return backedStream.read(b);
    }

    @Override
    public int read() throws IOException {
        return backedStream.read();
    }

    @Override
    public synchronized void reset() throws IOException {
        backedStream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return backedStream.skip(n);
    }
}
