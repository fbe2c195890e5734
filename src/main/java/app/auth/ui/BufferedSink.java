/*
 * Wraps a Sink with an in-memory Buffer: every write method first appends to the buffer, then
 * emitCompleteSegments forwards the byte count the buffer reports as complete segments to the
 * wrapped sink, so small writes gather before reaching it. flush pushes the whole buffer and then
 * flushes the sink, while close pushes what is left, closes the sink and marks this object closed.
 * The closed flag is the one shared state: once it is set, each write, emit and flush throws
 * IllegalStateException, while timeout, toString and isOpen still answer. All writing must
 * therefore happen before close.
 */
package app.auth.ui;

import java.nio.ByteBuffer;

import okio.ByteString;

public final class BufferedSink implements BufferedSinkApi {

    /**
     * Destination for emitted bytes; it is also asked for the timeout and named in toString.
     */
    public final Sink sink;
    /**
     * Holds bytes not yet forwarded; getBuffer exposes this same object, and whatever it holds
     * goes out on the next flush or close.
     */
    public final Buffer buffer;
    /**
     * Set only by close, and set even when that close fails.
     */
    public boolean closed;

    @Override
    public Buffer getBuffer() {
        return this.buffer;
    }

    @Override
    public BufferedSinkApi writeByte(int b) {
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            this.buffer.writeByte(b);
            // Each chained write returns this object through emitCompleteSegments, so calls can be
            // strung together such as writeByte(1).writeInt(2).
            return this.emitCompleteSegments();
        }
    }

    @Override
    public BufferedSinkApi writeBytes(byte[] array) {
        RuntimeChecks.checkParameterNotNull(array, "source");
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            this.buffer.writeBytes(array);
            return this.emitCompleteSegments();
        }
    }

    @Override
    public BufferedSinkApi writeByteString(ByteString byteString) {
        RuntimeChecks.checkParameterNotNull(byteString, "byteString");
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            this.buffer.writeByteString(byteString);
            return this.emitCompleteSegments();
        }
    }

    @Override
    public BufferedSinkApi writeBytesRange(byte[] array, int offset, int byteCount) {
        RuntimeChecks.checkParameterNotNull(array, "source");
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            this.buffer.writeBytesRange(array, offset, byteCount);
            return this.emitCompleteSegments();
        }
    }

    @Override
    public BufferedSinkApi writeDecimalLong(long v) {
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            this.buffer.writeDecimalLong(v);
            return this.emitCompleteSegments();
        }
    }

    @Override
    public BufferedSinkApi writeInt(int i) {
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            this.buffer.writeInt(i);
            return this.emitCompleteSegments();
        }
    }

    @Override
    public BufferedSinkApi writeLong(long v) {
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            this.buffer.writeLong(v);
            return this.emitCompleteSegments();
        }
    }

    @Override
    public BufferedSinkApi writeShort(int s) {
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            this.buffer.writeShort(s);
            return this.emitCompleteSegments();
        }
    }

    @Override
    public BufferedSinkApi writeUtf8(String string) {
        RuntimeChecks.checkParameterNotNull(string, "string");
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            this.buffer.writeUtf8(string);
            return this.emitCompleteSegments();
        }
    }

    @Override
    public BufferedSinkApi writeUtf8Range(String string, int beginIndex, int endIndex) {
        RuntimeChecks.checkParameterNotNull(string, "string");
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            this.buffer.writeUtf8Range(string, beginIndex, endIndex);
            return this.emitCompleteSegments();
        }
    }

    @Override
    public int write(ByteBuffer src) {
        RuntimeChecks.checkParameterNotNull(src, "source");
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            // Unlike the chained writes, this returns the int from the buffer's write, taken
            // before the emit runs.
            int result = this.buffer.write(src);
            this.emitCompleteSegments();
            return result;
        }
    }

    @Override
    public void writeFromBuffer(Buffer source, long byteCount) {
        RuntimeChecks.checkParameterNotNull(source, "source");
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            this.buffer.writeFromBuffer(source, byteCount);
            // Nothing is returned, so this cannot be chained, but complete segments still reach
            // the sink at once.
            this.emitCompleteSegments();
        }
    }

    public BufferedSinkApi emitCompleteSegments() {
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            // Only the count from completeSegmentByteCount is forwarded; when it is 0 the sink is
            // not called and the bytes wait in the buffer for a later write, flush or close.
            long toEmit = this.buffer.completeSegmentByteCount();
            if (toEmit > 0L) {
                this.sink.writeFromBuffer(this.buffer, toEmit);
            }

            return (BufferedSinkApi) this;
        }
    }

    @Override
    public void flush() {
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        } else {
            // Every buffered byte, complete segment or not, is written before the sink's own
            // flush; an empty buffer skips the write but the sink is still flushed.
            if (this.buffer.size() > 0L) {
                this.sink.writeFromBuffer(this.buffer, this.buffer.size());
            }

            this.sink.flush();
        }
    }

    @Override
    public Timeout timeout() {
        // Delegates straight to the wrapped sink, so it still works after close.
        return this.sink.timeout();
    }

    @Override
    public String toString() {
        return "buffer(" + this.sink + ')';
    }

    public BufferedSink(Sink sink) {
        RuntimeChecks.checkParameterNotNull(sink, "sink");
        this.sink = sink;
        this.buffer = new Buffer();
    }

    @Override
    public void close() {
        // A second close finds closed set and returns without touching the sink.
        if (!this.closed) {
            Throwable thrown = null;

            // Emit buffered data before closing the sink; keep the first failure.
            try {
                if (this.buffer.size() > 0L) {
                    this.sink.writeFromBuffer(this.buffer, this.buffer.size());
                }
            } catch (Throwable e) {
                thrown = e;
            }

            // The sink is closed even if the final write failed; if both fail, the write error is
            // the one rethrown and the close error is dropped.
            try {
                this.sink.close();
            } catch (Throwable e) {
                if (thrown == null) {
                    thrown = e;
                }
            }

            // Marked closed before rethrowing, so a failed close is not retried and later writes
            // throw IllegalStateException.
            this.closed = true;
            if (thrown != null) {
                // The throw keyword only satisfies the compiler; sneakyThrow throws on its own, so
                // a checked exception from the sink escapes unwrapped.
                throw sneakyThrow(thrown);
            }
        }
    }

    @Override
    public boolean isOpen() {
        return !this.closed;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
