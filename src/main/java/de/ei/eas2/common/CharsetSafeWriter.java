/*
 * Buffers writes to another writer. For write(String), it first round-trips the text through the
 * given charset, so characters the charset cannot encode arrive replaced; other write overloads
 * pass through unchanged.
 */
package de.ei.eas2.common;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;

public class CharsetSafeWriter extends BufferedWriter {
    private Charset charset;
    
    public CharsetSafeWriter(BufferedWriter out, Charset charset) {
        super(out);
        this.charset = charset;
    }
    
    @Override
    public void write(String str) throws IOException {
        String encoded = new String(str.getBytes(charset), charset);
        super.write(encoded);
    }
}
