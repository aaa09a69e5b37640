/*
 * HttpEntity backed by one String. Its only working method is getContent; the others report a
 * length of 0, no type or encoding, and neither chunked, repeatable nor streaming.
 */
package com.evsatro.evsatro.tool;

import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class StringHttpEntity implements HttpEntity {
    public final String content;

    public StringHttpEntity(String content) {
        this.content = content;
    }

    public final void consumeContent() {
    }

    public final InputStream getContent() throws IOException, IllegalStateException {
        if (this.content == null) {
            return null;
        }
        // Each call returns a new stream over the UTF-8 bytes of the string, so it can be read
        // more than once.
        return new ByteArrayInputStream(this.content.getBytes(StandardCharsets.UTF_8));
    }

    public final Header getContentEncoding() {
        return null;
    }

    public final long getContentLength() {
        // This returns 0 whatever the content is, so it does not give the number of bytes
        // getContent yields.
        return 0;
    }

    public final Header getContentType() {
        return null;
    }

    public final boolean isChunked() {
        return false;
    }

    public final boolean isRepeatable() {
        return false;
    }

    public final boolean isStreaming() {
        return false;
    }

    /**
     * This writes nothing to outputStream, so the content is available only through getContent.
     */
    public final void writeTo(OutputStream outputStream) {
    }
}
