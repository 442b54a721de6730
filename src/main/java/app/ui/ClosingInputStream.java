/*
 * Lets a caller hold only an InputStream while the OkHttp Response stays tied to that stream's
 * lifetime; reads pass straight through FilterInputStream.
 */
package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

// Closes the response together with the wrapped stream.
public final class ClosingInputStream extends FilterInputStream {
    public final Response response;

    public ClosingInputStream(Response httpResponse, InputStream source) {
        super(source);
        this.response = httpResponse;
    }

    @Override // java.io.FilterInputStream, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        Response httpResponse = this.response;
        // The finally block closes the response even when closing the stream throws, and that
        // exception still propagates afterwards.
        try {
            super.close();
        } finally {
            httpResponse.close();
        }
    }
}
