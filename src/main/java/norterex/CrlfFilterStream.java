/*
 * Replaces each occurrence of the from sequence with the to sequence as bytes are read one at a
 * time. The input is wrapped in a pushback stream sized to from. A first byte that starts a
 * candidate match triggers a lookahead of the rest. A full match switches to emitting to byte by
 * byte through next. A partial match pushes the lookahead back so it is read again. Example: from
 * CR LF and to LF turn "a\r\nb" into "a\nb".
 */
package norterex;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * Replaces every occurrence of one byte sequence by another.
 */
final class CrlfFilterStream extends FilterInputStream
{
    private final byte[] from;
    private final byte[] to;
    /**
     * The index of the next byte of to to emit, or -1 when no replacement is pending.
     */
    private int next = -1;

    CrlfFilterStream(InputStream in, byte[] from, byte[] to)
    {
        // The pushback capacity of from.length holds the from.length-1 lookahead bytes that may be
        // unread.
        super(new PushbackInputStream(in, from.length));
        this.from = from;
        this.to = to;
    }

    @Override
    public int read() throws IOException
    {
        if (next >= 0) {
            int b = to[next++] & 0xff;
            // After the last byte of to, next goes back to -1.
            next = next < to.length ? next : -1;
            return b;
        }
        int b = in.read();
        if (b != (from[0] & 0xff)) {
            return b;
        }
        // At end of stream readNBytes can return fewer bytes. The range compare then has unequal
        // lengths and fails, so a cut-off match is pushed back instead.
        byte[] rest = in.readNBytes(from.length - 1);
        if (Arrays.equals(rest, 0, rest.length, from, 1, from.length)) {
            // An empty to simply drops the match, and the recursive call reads the next input
            // byte.
            next = to.length > 0 ? 0 : -1;
            return read();
        }
        ((PushbackInputStream) in).unread(rest);
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int count = 0;
        for (int b; count < length && (b = read()) >= 0; count++) {
            buffer[offset + count] = (byte) b;
        }
        // -1 is returned only when nothing was read although bytes were asked for; a zero length
        // returns 0.
        return count == 0 && length > 0 ? -1 : count;
    }
}
