/*
 * Stand-in for the outside library oracle.as.util, which can't be had here: only the members
 * that this library calls.
 */
package oracle.as.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies a stream, such as a child process's stdout, into an output until the
 * stream ends.
 */
public class ProcessOutputConsumer extends Thread
{
    private final InputStream in;
    private final OutputStream out;

    /**
     * @param in     the stream to drain
     * @param out    where its bytes go
     * @param name   name of the thread, or null for a default one
     */
    public ProcessOutputConsumer(InputStream in, OutputStream out, String name)
    {
        this.in = in;
        this.out = out;
        if (name != null)
            setName(name);
        setDaemon(true);
    }

    @Override
    public void run()
    {
        try
        {
            in.transferTo(out);
            out.flush();
        }
        catch (IOException e)
        {
            // the stream was closed under us: what was copied stays
        }
    }
}
