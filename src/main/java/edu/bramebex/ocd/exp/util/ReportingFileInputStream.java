/*
 * Wraps a FileInputStream and draws an 80-column progress bar on standard output as the file is
 * consumed. The constructor prints a header line and derives how many bytes each tick stands for.
 * Each read, skip and close then compares the file channel's position with that step and prints
 * any ticks now due. mark is passed on, but reset is unsupported.
 */
package edu.bramebex.ocd.exp.util;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * An input stream providing a loading bar.
 *
 */
public class ReportingFileInputStream extends InputStream {

    private final FileInputStream delegate;
    private final FileChannel channel;
    private static final int TERMINAL_WIDTH = 80;
    private static final String PROGRESS_HEADER_BEGIN = "Progress";
    private static final String PROGRESS_HEADER_END = "100%";
    private static final char TICK_CHAR = '>';
    private final long step;
    private long ticks_written = 0;

    public ReportingFileInputStream(FileInputStream delegate)
        throws IOException
    {
        this.delegate = delegate;
        this.channel = delegate.getChannel();
        System.out.print(PROGRESS_HEADER_BEGIN);
        // The header is exactly 80 characters: "Progress", 68 dots, then "100%".
        for (int i = PROGRESS_HEADER_BEGIN.length(); i < TERMINAL_WIDTH -
                 PROGRESS_HEADER_END.length(); i++) {
            System.out.print('.');
        }
        System.out.println(PROGRESS_HEADER_END);
        // Bytes per tick, by integer division; an 8000-byte file gives 100, and a file under 80
        // bytes gives 0, so the first check writes the whole bar.
        this.step = channel.size() / TERMINAL_WIDTH;
    }

    private void printTick() throws IOException {
        // The channel shares its position with the delegate stream, so it shows how far reads have
        // got. With step 100 and position 350, this brings the total to three ticks, since 4 * 100
        // exceeds 350.
        long pos = channel.position();
        while (ticks_written < TERMINAL_WIDTH
                && (ticks_written + 1) * step <= pos) {
            System.out.print(TICK_CHAR);
            System.out.flush();
            ticks_written++;
            if (ticks_written == TERMINAL_WIDTH)
                System.out.println();
        }
    }

    public int read() throws IOException {
        // Ticks are printed before the read, so the bar reflects the position reached by earlier
        // calls.
        printTick();
        return delegate.read();
    }

    public int read(byte[] b) throws IOException {
        printTick();
        return delegate.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        printTick();
        return delegate.read(b, off, len);
    }
    
    public long skip(long n) throws IOException {
        printTick();
        return delegate.skip(n);
    }
    
    public int available() throws IOException {
        return delegate.available();
    }

    public void close() throws IOException {
        // Catches up on ticks for the final position, then ends the bar's line unless the last
        // tick already printed a newline.
        printTick();
        if (ticks_written < TERMINAL_WIDTH)
            System.out.println();
        delegate.close();
    }

    public FileDescriptor getFD() throws IOException {
        return delegate.getFD();
    }

	public FileChannel getChannel() {
		return delegate.getChannel();
	}

	@Override
    public synchronized void mark(int readlimit) {
        delegate.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean markSupported() {
        return false;
    }
    
}
