package it.tgs.library.glRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Collects the writes in a 1 MiB buffer and writes it to the stream when it is full and on
 * close(). Closing the channel leaves the stream open.
 */
public class BufferedWritableFileByteChannel implements WritableByteChannel {

    private static final int BUFFER_CAPACITY = 1024 * 1024;

    private final FileOutputStream outputStream;
    private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_CAPACITY);
    private boolean open = true;

    public BufferedWritableFileByteChannel(FileOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public int write(ByteBuffer source) throws IOException {
        if (!open) throw new java.nio.channels.ClosedChannelException();
        int written = source.remaining();
        while (source.hasRemaining()) {
            if (!buffer.hasRemaining()) flush();
            int count = Math.min(buffer.remaining(), source.remaining());
            ByteBuffer slice = source.slice();
            slice.limit(count);
            buffer.put(slice);
            source.position(source.position() + count);
        }
        return written;
    }

    private void flush() throws IOException {
        outputStream.write(buffer.array(), 0, buffer.position());
        buffer.clear();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        if (!open) return;
        flush();
        open = false;
    }
}
