/*
 * A thread that drains an input stream into a shared buffer while another thread calls
 * readOutput() to collect what has arrived, optionally waiting until the text ends with the
 * END_OF_COMMAND marker. The buffer is both the lock and the wait/notify monitor between the two
 * threads, and the ended flag lets a reader stop waiting once the stream is done.
 */
package com.zennorel.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Asynchronously reads streams.
 */
public final class StreamReader extends Thread {

    private InputStream input;
    private StringBuilder output;
    private boolean waitForMarker;
    /**
     * Set when the stream has ended, so that readOutput() stops waiting for more.
     */
    private boolean ended;

    public StreamReader(InputStream is, String name, boolean waitForMarker) {
        super(name);
        this.output = new StringBuilder();
        this.input = is;
        this.waitForMarker = waitForMarker;
    }

    public void run() {
        InputStreamReader isr = null;
        try {
            char[] buffer = new char[200 * 1024];
            int charsRead;
            isr = new InputStreamReader(this.input);
            while ((charsRead = isr.read(buffer)) > 0) {
                synchronized(this.output) {
                    String data = new String(buffer, 0, charsRead);
                    this.output.append(data);
                    // Is there more data available?
                    if (charsRead == buffer.length && isr.ready()) {
                        continue;
                    }
                    this.output.notify();
                }
            }
        } catch (Throwable t) {
            Log.e("foo", t.getMessage() != null ? t.getMessage() : t.getClass().toString());
        } finally {
            // This runs at end of stream and on any error, so a reader blocked in readOutput() is
            // released instead of waiting forever.
            synchronized (this.output) {
                this.ended = true;
                this.output.notifyAll();
            }
            try {
                isr.close();
            } catch (IOException not_saved) {
                // suppress
            }
        }
    }

    /**
     * Blocks until some output exists and, in marker mode, until the marker ends it, or until the
     * stream ends. It does not clear the buffer, so call clearOutput() between commands.
     */
    public String readOutput() {
        synchronized (this.output) {
            // Waits for the first data; wait() releases the lock so that run() can append.
            while (this.output.length() == 0 && !this.ended) {
                try {
                    this.output.wait();
                } catch (InterruptedException caught) {
                    // ignored
                }
            }
            String returnValue = this.output.toString();
            if (this.waitForMarker) {
                while (!returnValue.trim().endsWith("END_OF_COMMAND") && !this.ended) {
                    try {
                        this.output.wait();
                    } catch (InterruptedException caught) {
                        // ignored
                    }
                    returnValue = this.output.toString();
                }
                // Cuts at the last marker, so the text "a\nEND_OF_COMMAND\n" returns "a\n".
                int pos = returnValue.lastIndexOf("END_OF_COMMAND");
                returnValue = returnValue.substring(0, pos);
            }
            return returnValue;
        }
    }

    public void clearOutput() {
        synchronized (this.output) {
            this.output.delete(0, this.output.length());
        }
    }
}
