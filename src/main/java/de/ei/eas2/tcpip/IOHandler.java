package de.ei.eas2.tcpip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class manages a Socket's raw data transmission between client and server after the socket has been established.
 */
public class IOHandler implements AutoCloseable {

    final static byte   CR         = 13;
    final static byte   LF         = 10;

    final static int    BUFLEN     = 256;

    private Socket      sock       = null;

    private InputStream in         = null;
    private OutputStream out         = null;

    private boolean     ssl        = false;

    private boolean     readEmptyStringAllowed = true;

    /**
     * The classes a peer may send: certificates and the exceptions of a connection test (JDK, mail
     * and own classes); any other class is refused before it is created.
     */
    private static final ObjectInputFilter SERIAL_FILTER =
            ObjectInputFilter.Config.createFilter("java.**;javax.**;sun.security.**;com.sun.mail.**;de.ei.**;!*");

    /**
     * create instance with connected (client) socket
     *
     * @param conn
     * @throws IOException
     */
    public IOHandler(final Socket conn) throws IOException {
        sock = conn;

        in = sock.getInputStream();
        out = sock.getOutputStream();

        ssl = conn instanceof ClientConnectionHttps;
    }

    /**
     * create instance with TCP Server Socket
     *
     * @param conn
     * @throws IOException
     */
    public IOHandler(final ServerSocket conn) throws IOException {
        sock = conn.accept();

        in = sock.getInputStream();
        out = sock.getOutputStream();

        ssl = conn instanceof ServerConnectionHttps;
    }

    /**
     * close socket and streams
     */
    @Override
    public void close() {
        if (sock == null) {
            return;
        }

        try {
            in.close();
        } catch (final IOException e) {
        } finally {
            in = null;
        }

        try {
            out.close();
        } catch (final IOException e) {
        } finally {
            out = null;
        }

        try {
            sock.close();
        } catch (final IOException e) {
        } finally {
            sock = null;
        }
    }

    public void setReadEmptyStringAllowed(final boolean value) {
        this.readEmptyStringAllowed = value;
    }

    /**
     * is this socket an SSL socket?
     *
     * @return
     */
    public boolean isSsl() {
        return ssl;
    }

    /**
     * return name or address of remote computer
     *
     * @return
     */
    public String getRemoteAddress() {
        final InetAddress address = sock.getInetAddress();
        if (address == null) {
            return "";
        }

        return address.getHostAddress();
    }

    /**
     * get local port
     *
     * @return
     */
    public int getLocalPort() {
        return sock.getLocalPort();
    }

    /**
     * read a string from socket, i.e. reading characters until line end (LF). CR characters are not returned, only LF as line terminator.
     *
     * @return
     * @throws IOException
     */
    public String readString() throws IOException {
        final StringBuffer s = new StringBuffer();

        int b;
        while ((b = in.read()) != -1) {
            if (b == CR) {
                continue;
            }
            if (b == LF) {
                break;
            }

            s.append((char) b);
        }

        if (s.length() == 0 && !readEmptyStringAllowed) {
            throw new IOException("unexpected C/S protocol failure");
        }

        return s.toString();
    }

    /**
     * Read an integer from socket, i.e. reading characters until line end (LF), converting characters into an integer (radix 10).
     * CR characters are not returned, only LF as line terminator.
     *
     * @return
     * @throws IOException
     */
    public int readInteger() throws IOException {
        try {
            return Integer.parseInt(readString());
        } catch (final NumberFormatException e) {
            throw new IOException(e);
        }
    }

    /**
     * Write a string to socket. The string is finished with LF.
     *
     * @param s
     * @throws IOException
     */
    public void writeString(final String s) throws IOException {
        String str = s;
        if (str == null) {
            str = "null";
        }
        out.write(str.getBytes("ISO-8859-1"));
        out.write(LF);
    }

    /**
     * Read a binary file of fillen bytes.
     *
     * @param fillen
     * @return byte array
     * @throws IOException
     */
    public byte[] readFile(final int fillen) throws IOException {
        int count = 0, len;
        byte[] bb = null;
        try {
            bb = new byte[fillen];
        } catch (final OutOfMemoryError e) {
            throw new IOException("OutOfMemoryError");
        }
        if (fillen <= 0) {
            return bb;
        }

        final byte[] b = new byte[BUFLEN];

        ByteArrayOutputStream overflowBuffer = null;

        while ((len = in.read(b)) != -1) {

            if (count + len > fillen) {
                overflowBuffer = new ByteArrayOutputStream();

                final int overflowStart = fillen - count;
                final int overflowSize = len - overflowStart;
                overflowBuffer.write(b, overflowStart, overflowSize);
                len = overflowStart;
            }

            System.arraycopy(b, 0, bb, count, len);
            count += len;

            if (count >= fillen) {
                break;
            }
        }

        if (overflowBuffer != null) { // fillen already reached
            // consume all remaining bytes
            while ((in.available() > 0) && ((len = in.read(b)) != -1)) {
                overflowBuffer.write(b, 0, len);
            }

            throw new ReadOverflowException(bb, overflowBuffer.toByteArray());
        }

        if (count < fillen) {
            throw new IOException("unexpected end of stream");
        }

        return bb;
    }

    /**
     * Read a binary file of chunks until no more chunks available
     *
     * @return byte array
     * @throws IOException
     */
    public byte[] readFileChunked() throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        String hexLen = readString();
        int chunkLen = Integer.parseInt(hexLen.trim(), 16);
        while (chunkLen > 0) {

            int count = 0, len;
            final byte[] b = new byte[BUFLEN];

            int buflen = BUFLEN;
            if (chunkLen < buflen) {
                buflen = chunkLen;
            }

            while ((len = in.read(b, 0, buflen)) != -1) {
                buffer.write(b, 0, len);

                count += len;

                if ((chunkLen - count) < buflen) {
                    buflen = chunkLen - count;
                }

                if (count >= chunkLen) {
                    break;
                }
            }

            readString(); // discard intermediate empty line
            hexLen = readString();
            chunkLen = Integer.parseInt(hexLen.trim(), 16);
        }

        return buffer.toByteArray();
    }

    /**
     * Read a binary file of unkown length until EOF or no more bytes available.
     *
     * @return byte array
     * @throws IOException
     */
    public byte[] readFileUntilEOF() throws IOException {
        int len;

        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final byte[] b = new byte[BUFLEN];

        while ((in.available() > 0) && ((len = in.read(b)) != -1)) {
            bout.write(b, 0, len);
        }

        return bout.toByteArray();
    }

    /**
     * Writes a byte array as raw data to socket.
     *
     * @param bb
     * @throws IOException
     */
    public void writeFile(final byte[] bb) throws IOException {
        out.write(bb);
    }

    /**
     * Serializes the given java object o and send it to outputstream of the socket.
     *
     * @param o
     * @throws IOException
     */
    public void writeSerializedObject(final Object o) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try (ObjectOutputStream oos = new ObjectOutputStream(baos);) {
            oos.writeObject(o);
        }

        final byte[] bb = baos.toByteArray();
        writeString(String.valueOf(bb.length));
        writeFile(bb);
    }

    /**
     * Reads and returns a deserialized JAVA object from socket data.
     *
     * @return object deserialized from data read from socket
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Object readSerializedObject() throws IOException, ClassNotFoundException {
        final int len = Integer.parseInt(readString());

        final byte[] bb = readFileExactLen(len);

        final ByteArrayInputStream bais = new ByteArrayInputStream(bb);

        try (ObjectInputStream ois = new ObjectInputStream(bais);) {
            ois.setObjectInputFilter(SERIAL_FILTER);
            return ois.readObject();
        }
    }

    /**
     * Read a binary file of fillen bytes. This method reads the file byte by byte.
     *
     * @param fillen
     * @return byte array
     * @throws IOException
     */
    private byte[] readFileExactLen(final int fillen) throws IOException {

        int count = 0;
        byte[] bb = null;
        try {
            bb = new byte[fillen];
        } catch (final OutOfMemoryError e) {
            throw new IOException("OutOfMemoryError");
        }
        if (fillen <= 0) {
            return bb;
        }

        final byte[] b = new byte[1];

        while (in.read(b) != -1) {
            bb[count] = b[0];
            count++;

            if (count >= fillen) {
                break;
            }

        }

        return bb;
    }

    public static class ReadOverflowException extends IOException {

        private byte[] buffer1 = null;
        private byte[] buffer2 = null;

        public ReadOverflowException(final byte[] expected) {
            buffer1 = expected;
        }

        public ReadOverflowException(final byte[] expected, final byte[] overflow) {
            buffer1 = expected;
            buffer2 = overflow;
        }

        public byte[] getBuffer1() {
            return buffer1;
        }

        public byte[] getBuffer2() {
            return buffer2;
        }
    }}
