/*
 * Collects bytes in a fixed array and passes them to the wrapped stream in blocks, so that many
 * small writes become fewer large ones. Single bytes and short arrays are copied in, while an
 * array at least as long as the buffer first drains what is held and then goes straight through,
 * which keeps the byte order.
 */
package com.solsavia.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BufferedOutput extends FilterOutputStream
{
    private static int DEFAULT_BUFFER_SIZE = 4096;
    protected byte[] buffer;
    protected int count;
    
    public BufferedOutput(final OutputStream outputStream) {
        this(outputStream, BufferedOutput.DEFAULT_BUFFER_SIZE);
    }
    
    public BufferedOutput(final OutputStream out, final int size) {
        super(out);
        this.buffer = new byte[size];
    }
    
    private void flushBuffer() throws IOException {
        if (this.count > 0) {
            this.out.write(this.buffer, 0, this.count);
            this.count = 0;
        }
    }
    
    @Override
    public void write(final int value) throws IOException {
        if (this.count >= this.buffer.length) {
            this.flushBuffer();
        }
        this.buffer[this.count++] = (byte)value;
    }
    
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        if (len >= this.buffer.length) {
            this.flushBuffer();
            this.out.write(b, off, len);
            return;
        }
        // A chunk that does not fit the free space drains the buffer first: with size 4096, count
        // 4000 and len 200, the 4000 bytes are written and the 200 start at index 0.
        if (len > this.buffer.length - this.count) {
            this.flushBuffer();
        }
        System.arraycopy(b, off, this.buffer, this.count, len);
        this.count += len;
    }
    
    @Override
    public void flush() throws IOException {
        this.flushBuffer();
        this.out.flush();
    }
}
