package com.tordebex.archive2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that keeps a total count value.
 */
public abstract class CountingInputStream extends InputStream {
    /**
     * Shared per instance, so read() allocates nothing per call.
     */
    private byte singleByte[] = new byte[1];
    private long count = 0;

    @Override
    public int read() throws IOException {
        // Masking gives 0..255, so -1 can only mean end of stream. Subclasses must implement
        // read(byte[], int, int), because this method calls it.
        return (read(singleByte, 0, 1) == -1) ? -1 : (singleByte[0] & 0xFF);
    }

    public abstract EntryNode getNextEntry() throws IOException;

    /**
     * Add new count value to total count value; -1 is ignored.
     *
     * @param count the value to add to the total count value
     */
    protected void addCount(long count) {
        // Lets a read() result be passed straight in, since -1 marks end of stream rather than a
        // byte count.
        if (count != -1)
            this.count += count;
    }

    /**
     * Gets total count value
     *
     * @return the total count value
     */
    public long getCount() {
        return count;
    }
}
