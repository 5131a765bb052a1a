/*
 * Wraps an OkHttp RequestBody so each chunk written to the network is reported to a
 * TransferListener. Content type and length come from the wrapped body. writeTo sends the wrapped
 * body's output through a counting ForwardingSink, which calls onProgress after each write. Write
 * failures call onError and are rethrown as IOException.
 */
package com.priberex.common.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
	
	private final RequestBody delegate;
	private final TransferListener listener;
    private BufferedSink sink;

	public ProgressRequestBody(RequestBody delegate, TransferListener listener) {
		this.delegate = delegate;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return delegate.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return delegate.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
        try {
            // Wrapped on every call, so later calls, such as a retry, write to the sink passed
            // in for that call.
            this.sink = Okio.buffer(wrapSink(sink));
            delegate.writeTo(this.sink);
            this.sink.flush();
        } catch (IOException | IllegalStateException err) {
            listener.onError();
            // IllegalStateException is wrapped so callers of writeTo only ever see IOException.
            throw err instanceof IOException ? (IOException) err : new IOException(err);
        }
	}

    // Reports the bytes written so far to the listener
    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            long bytesWritten = 0;
            long contentLength = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                try {
                    super.write(source, byteCount);
                    // The length is fetched on the first write; a 0 length is fetched again on
                    // every write, and done is true only when the running count equals it.
                    if (contentLength == 0) {
                        contentLength = ProgressRequestBody.this.contentLength();
                    }
                    bytesWritten += byteCount;
                    // E.g. a 5000-byte body written as 4096 then 904 bytes reports (4096, 5000,
                    // false) then (5000, 5000, true).
                    listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
                } catch (IOException err) {
                    throw err;
                }
            }
        };
    }
}
