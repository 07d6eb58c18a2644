package okhttp3;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import okhttp3.internal.Util;
import okio.BufferedSource;

/***
 * 里面的source() 返回BufferedSource类型。
 */
public abstract class ResponseBody implements Closeable {

    /**
     * Returns the Content-Type header for this body or null if none was sent.
     */
    public abstract MediaType contentType();

    /**
     * Returns the number of bytes in the response body, or -1 if unknown.
     */
    public abstract long contentLength();

    /**
     * Returns the response as a string by reading it entirely into memory. If the content length is greater than Integer.MAX_VALUE, this fails with an IOException.
     *
     * @throws IOException if the response cannot be fully read
     */
    public final String string() throws IOException {
        return new String(readByteArray(), charset().name());
    }

    /**
     * 阅读byte
     */
    public final byte[] readByteArray() throws IOException {
        // The length is checked before reading so that a body too large for a byte array fails
        // fast instead of being buffered.
        long contentLength = contentLength();
        if (contentLength > Integer.MAX_VALUE) {
            throw new IOException("Cannot buffer entire body for content length: " + contentLength);
        }

        BufferedSource source = source();
        byte[] bytes;
        try {
            bytes = source.readByteArray();
        } finally {
            // The source is closed whether or not the read succeeds, so the body can be consumed
            // only once.
            Util.closeQuietly(source);
        }
        // A length of -1 means unknown, so the size is checked only when the header gave one.
        if (contentLength != -1 && contentLength != bytes.length) {
            throw new IOException("Content-Length and stream length disagree");
        }
        return bytes;
    }

    /**
     * Uses the charset parameter of Content-Type, falling back to UTF-8 when there is no header or
     * no charset.
     */
    private Charset charset() {
        MediaType contentType = contentType();
        return contentType != null
                ? contentType.charset(Util.UTF_8)
                : Util.UTF_8;
    }

    @Override
    public void close() {
        Util.closeQuietly(source());
    }

    /**
     * 真正需要客户端传输的内容
     */
    public abstract BufferedSource source();

}
