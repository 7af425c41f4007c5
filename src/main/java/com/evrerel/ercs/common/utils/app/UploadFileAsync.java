/*
 * Uploads one file to the server as a multipart POST and reports bytes written to an optional
 * listener. The request entity is wrapped so its output stream counts each byte sent. post blocks
 * until the server answers or an IOException occurs. It then turns the outcome into a
 * ResponseHandler holding one of three codes: 200, 400 or 500.
 */
package com.evrerel.ercs.common.utils.app;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.main.manager.AccountManager;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class UploadFileAsync {
    /**
     * Relative path. getAbsoluteUrl prefixes it with the account's base URL.
     */
    public static final String IMAGE_UPLOAD = "rest/uploadservices/upload";

    public interface ProgressListener {
        /**
         * num is the running total of bytes written so far. totalSize is the value given to
         * ProgressEntity, which post takes from the multipart entity's content length.
         */
        void transferred(long num, long totalSize);
    }

    /**
     * Counts bytes on their way to the wrapped stream and calls the listener after every write, so
     * callbacks can be frequent.
     */
    public static class CountingOutputStream extends FilterOutputStream {
        private long totalSize = 0L;
        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(final OutputStream out,
                             final long totalSize, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0L;
            this.totalSize = totalSize;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            if (listener != null) {
                this.listener.transferred(this.transferred, totalSize);
            }
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            if (listener != null) {
                this.listener.transferred(this.transferred, totalSize);
            }
        }
    }

    /**
     * Wraps the built multipart entity so that writing it goes through a CountingOutputStream.
     */
    public static class ProgressEntity extends HttpEntityWrapper {
        private long totalSize = 0L;

        public ProgressEntity(final HttpEntity entity,
                              final long totalSize,
                              final ProgressListener listener) {
            super(entity);
            this.listener = listener;
            this.totalSize = totalSize;
        }

        private final ProgressListener listener;

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // If the stream is already counting, it is not wrapped again, so bytes are not counted
            // twice.
            if (outstream instanceof CountingOutputStream) {
                this.wrappedEntity.writeTo(outstream);
            } else {
                this.wrappedEntity.writeTo(new CountingOutputStream(
                        outstream, totalSize, this.listener));
            }
        }
    }

    /**
     * Result of post. statusCode is 200, 400 or 500, not the raw HTTP status.
     */
    public static class ResponseHandler {
        public int statusCode = 0;
        public String responseString = null;

        ResponseHandler(int code, String str) {
            statusCode = code;
            responseString = str;
        }
    }

    public static ResponseHandler post(final String url,
                                       final File file,
                                       ProgressListener listener) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Both the connect timeout and the socket read timeout are 25 seconds.
        httpClient.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);
        httpClient.getParams().setParameter(
                CoreConnectionPNames.SO_TIMEOUT, 25000);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setCharset(Charset.forName("UTF-8"));
        // The server receives the name twice: as a text field and as the name of the file part.
        builder.addTextBody("fileName", file.getName());
        builder.addPart(file.getName(), new FileBody(file));
        HttpPost httpPost = new HttpPost(getAbsoluteUrl(url));
        HttpEntity entity = builder.build();
        // The length is read before wrapping, so progress totals match the bytes the entity will
        // write.
        httpPost.setEntity(new ProgressEntity(entity, entity.getContentLength(), listener));

        ResponseHandler resph = null;
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            String backResponse = "";
            if (httpResponse.getEntity() != null) {
                backResponse = EntityUtils.toString(
                        httpResponse.getEntity(), HTTP.UTF_8);
            }
            MyLogger.getLogger().d(
                    "UploadFileAsync, getStatusCode=" + httpResponse.getStatusLine().getStatusCode() + ", response=" + backResponse);
            // Integer division puts every 2xx status here, for example 201 / 100 == 2.
            if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) { // 2xx
                resph = new ResponseHandler(200, backResponse);
            } else if (httpResponse.getStatusLine().getStatusCode() == 401) {
                // A token refresh is triggered but the upload is not retried, so the caller still
                // gets 400 and must resend.
                if (backResponse.contains("invalid_token")) {
                    AccountManager.getInstance().autoRefreshAccessToken();
                }
                resph = new ResponseHandler(400, backResponse);
            } else {
                resph = new ResponseHandler(400, backResponse);
            }
        } catch (IOException e) {
            MyLogger.getLogger().e("UploadFileAsync, error", e);
            // Network or I/O failure is reported as 500, with the exception message as the
            // response text.
            resph = new ResponseHandler(500, e.getMessage());
        } finally {
            // Each call creates its own client, and shutting it down here releases its connections
            // on every path.
            httpClient.getConnectionManager().shutdown();
        }

        return resph;
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // No separator is inserted, so the base URL must end with a slash for "rest/..." paths to
        // resolve.
        return AccountManager.getInstance().getPafsUrl() + relativeUrl;
    }
}
