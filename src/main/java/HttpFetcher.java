/*
 * Downloads a URL into a caller-supplied DataBuffer on one background worker thread, reporting
 * progress through the volatile state field that callers poll. start launches the worker, and
 * fetch stores the URL and buffer and sets request to 1. run's 100 ms polling loop then hands the
 * request to download. download sets state to 2 before connecting and 4 once the length is known.
 * It ends at 6 on success, 7 if aborted was set when an error occurred, or 5 for any other error,
 * and on success buffer.length is set to the bytes read.
 */
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class HttpFetcher implements Runnable {
    public volatile int state;
    private String url;
    /**
     * 0 means idle, 1 a new fetch is waiting, 2 stops the worker thread.
     */
    private volatile int request;
    private DataBuffer buffer;
    private int bytesRead;
    private boolean aborted;
    private boolean simulateFailure;
    private boolean started;
    private Thread worker;
    public int idleTicks;
    public static boolean debugLogging = false;

    /**
     * Runs after a failure, marking aborted and zeroing bytesRead; fetch clears aborted again for
     * the next request.
     */
    private void abort() {
        this.aborted = true;
        this.simulateFailure = false;
        this.bytesRead = 0;
    }

    public HttpFetcher() {
        this.request = 0;
        this.state = 0;
    }

    public final void start() {
        this.state = 0;
        (this.worker = new Thread(this)).start();
        // fetch reports a fatal error until this flag is set.
        this.started = true;
    }

    /**
     * This only sets fields that the worker thread picks up within 100 ms; the caller must poll
     * state.
     */
    public final void fetch(final String s, final DataBuffer buffer) {
        // Only the finished states 5, 6 and 7, or 0, allow a new fetch.
        if (this.state == 1 || this.state == 2 || this.state == 3 || this.state == 4) {
            GameBase.fatal("Attempt to use FGWeb while it's already in progress. Call cancel() to cancel previous req.");
            return;
        }
        this.state = 0;
        System.out.println(s);
        if (!this.started) {
            GameBase.fatal("FGWeb used without being initted.");
            return;
        }
        this.buffer = buffer;
        this.state = 1;
        this.aborted = false;
        this.bytesRead = 0;
        this.url = new String(s);
        // request is volatile and written last, so under the Java memory model a worker that reads
        // 1 also sees url, buffer and the reset flags.
        this.request = 1;
    }

    private void download() {
        String forceString = "http://" + this.url;
        if (this.url.startsWith("http://")) {
            forceString = this.url;
        }
        this.state = 2;
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            connection = (HttpConnection)Connector.open(forceString);
            stream = ((InputConnection)connection).openInputStream();
            // ContentConnection reports -1 when the length is unknown, which sends the read to the
            // byte-by-byte branch below.
            final int length = (int)((ContentConnection)connection).getLength();
            this.state = 4;
            if (length > 0) {
                // The thrown exception is caught below and ends as state 5.
                if (length > this.buffer.capacity) {
                    throw new RuntimeException("FGWeb erroring out because there's more data to read than the buffer size: " + length + " vs. " + this.buffer.capacity);
                }
                this.bytesRead = 0;
                while (this.bytesRead < length) {
                    final int remaining = length - this.bytesRead;
                    // At most 1024 bytes are requested per call: a 2500-byte body needs at least
                    // three reads of up to 1024, 1024 and 452 bytes, and shorter reads simply loop
                    // again.
                    int chunk = 1024;
                    if (remaining < 1024) {
                        chunk = remaining;
                    }
                    // A stream that ends before the declared length fails the download.
                    final int read = stream.read(this.buffer.data, this.bytesRead, chunk);
                    if (read == -1) {
                        throw new Exception("Stream ended early");
                    }
                    this.bytesRead += read;
                    // Both flags are checked after every chunk, so they take effect at the next
                    // chunk boundary.
                    if (this.aborted) {
                        throw new Exception("Aborted reading");
                    }
                    if (this.simulateFailure) {
                        throw new Exception("Simulated Failure");
                    }
                }
            }
            else {
                // unknown length: read byte by byte until end of stream
                this.bytesRead = 0;
                boolean done = false;
                while (!done) {
                    final int read = stream.read();
                    if (read == -1) {
                        done = true;
                    }
                    else {
                        // Here the limit is the length of data rather than capacity.
                        if (this.bytesRead >= this.buffer.data.length) {
                            throw new RuntimeException("FGWeb erroring out because there's more data to read than the buffer size");
                        }
                        this.buffer.data[this.bytesRead] = (byte)read;
                        ++this.bytesRead;
                        if (this.aborted) {
                            throw new Exception("Aborted reading");
                        }
                        if (this.simulateFailure) {
                            throw new Exception("Simulated Failure");
                        }
                    }
                }
            }
            this.buffer.length = this.bytesRead;
            this.state = 6;
        }
        catch (Exception ex) {
            // The state is chosen before abort() runs, since abort() sets aborted itself.
            if (this.aborted) {
                this.state = 7;
            }
            else {
                this.state = 5;
            }
            this.abort();
            ex.printStackTrace();
            if (HttpFetcher.debugLogging) {
                GameBase.fatal(ex.toString());
            }
        }
        // Runs after both success and failure; errors while closing are ignored.
        try {
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                ((Connection)connection).close();
            }
        }
        catch (Exception ex2) {}
    }

    public final void run() {
        while (true) {
            // Dispatches on request on every pass; 0 sleeps 100 ms and counts an idle tick.
            switch (this.request) {
                case 0:
                    try {
                        Thread.sleep(100L);
                    }
                    catch (Exception ex) {}
                    ++this.idleTicks;
                    break;
                case 1:
                    this.aborted = false;
                    this.state = 2;
                    // request returns to 0 before the download starts, so a fetch issued from here
                    // on is picked up on the next pass.
                    this.request = 0;
                    this.download();
                    break;
                case 2:
                    // Returning ends the worker thread; start must be called again to create
                    // another.
                    return;
                default:
                    break;
            }
        }
    }
}
