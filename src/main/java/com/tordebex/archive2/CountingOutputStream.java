package com.tordebex.archive2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that keeps a total count value.
 */

public abstract class CountingOutputStream extends FilterOutputStream {
    /**
     * Shared per instance, so write(int) allocates nothing per call.
     */
    protected byte singleByte[] = new byte[1];
    private long count=0;


    public CountingOutputStream(OutputStream out) { super(out); }

    /**
     * Routes single bytes to write(byte[], int, int). Subclasses must override that method:
     * FilterOutputStream's version calls write(int) for each byte, and without an override the two
     * would recurse forever.
     */
    public void write(int singleByte) throws IOException {
        this.singleByte[0] = (byte)singleByte;
        write(this.singleByte, 0, 1);
    }

    public abstract void beginEntry(EntryNode e) throws IOException;

    public abstract void endEntry() throws IOException;

    /**
     * Add new count value to total count value; -1 is ignored.
     *
     * @param count the value to add to the total count value
     */
    protected void addCount(long count) {
        // Lets a -1 "no count" result be passed without a check at the caller.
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
