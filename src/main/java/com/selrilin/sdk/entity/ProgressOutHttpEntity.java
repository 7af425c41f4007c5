package com.selrilin.sdk.entity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an upload body and reports, while it is written, how many bytes have gone out so far.
 * Each write of the body starts counting again from 0, so a retried post reports afresh.
 */
public class ProgressOutHttpEntity extends HttpEntityWrapper {

    private final ProgressListener listener;

    public ProgressOutHttpEntity(HttpEntity entity, ProgressListener listener) {
        super(entity);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        wrappedEntity.writeTo(new CountingOutputStream(outstream, listener));
    }

    /**
     * Passes every byte through and tells the listener the running total.
     */
    static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred += len;
            notifyListener();
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            notifyListener();
        }

        private void notifyListener() {
            if (listener != null) {
                listener.transferred(transferred);
            }
        }
    }
}
