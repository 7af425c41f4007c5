package com.evrerel.ercs.common.utils.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * One running HttpUtils request. The transfer runs on a pool thread with HttpURLConnection; every
 * callback is posted to the main thread. After cancel() only onCancelled is delivered.
 */
public class HttpHandler<T> implements Runnable {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xutils-http");
            t.setDaemon(true);
            return t;
        }
    });
    private static final long PROGRESS_INTERVAL = 100;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String method;
    private final String url;
    private final RequestParams params;
    private final File target;
    private final boolean autoResume;
    private final boolean autoRename;
    private final int timeout;
    private final RequestCallBack<T> callBack;
    private volatile boolean cancelled = false;
    private volatile HttpURLConnection connection;
    private Future<?> future;
    private long lastProgress = 0;

    /** target null: the body is read as text (T = String); otherwise it is written there (T = File). */
    public HttpHandler(String method, String url, RequestParams params, String target,
                       boolean autoResume, boolean autoRename, int timeout, RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.target = target == null ? null : new File(target);
        this.autoResume = autoResume;
        this.autoRename = autoRename;
        this.timeout = timeout;
        this.callBack = callBack;
    }

    public synchronized HttpHandler<T> start() {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        future = POOL.submit(this);
        return this;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancel(true);
    }

    public synchronized void cancel(boolean mayInterruptIfRunning) {
        if (cancelled) {
            return;
        }
        cancelled = true;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
        if (callBack != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onCancelled();
                }
            });
        }
    }

    @Override
    public void run() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestMethod(method);
            c.setInstanceFollowRedirects(true);
            if (params != null) {
                for (Map.Entry<String, String> h : params.getHeaders().entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            long resumeFrom = 0;
            if (target != null && autoResume && target.isFile() && target.length() > 0) {
                resumeFrom = target.length();
                c.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            }
            if (params != null && !params.getBodyParams().isEmpty() && ("POST".equals(method) || "PUT".equals(method))) {
                writeBody(c);
            }
            int code = c.getResponseCode();
            if (code >= 300) {
                String error = readText(c.getErrorStream());
                fail(new HttpException(code, c.getResponseMessage()), error);
                return;
            }
            InputStream in = c.getInputStream();
            T result;
            if (target == null) {
                result = cast(readText(in));
            } else {
                result = cast(readToFile(c, in, code == 206 ? resumeFrom : 0));
            }
            if (cancelled) {
                return;
            }
            final ResponseInfo<T> info = new ResponseInfo<T>(code, c.getResponseMessage(), c.getContentLengthLong(), c.getHeaderFields(), result);
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(info);
                }
            });
        } catch (Exception e) {
            fail(new HttpException(e), e.getMessage());
        } finally {
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private T cast(Object o) {
        return (T) o;
    }

    private void writeBody(HttpURLConnection c) throws IOException {
        c.setDoOutput(true);
        if (!params.hasFile()) {
            StringBuilder sb = new StringBuilder();
            for (Object[] p : params.getBodyParams()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode((String) p[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(p[1]), "UTF-8"));
            }
            byte[] body = sb.toString().getBytes("UTF-8");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setFixedLengthStreamingMode(body.length);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            return;
        }
        String boundary = "----ercs" + Long.toHexString(System.nanoTime());
        List<Object> parts = new ArrayList<Object>();
        long total = 0;
        for (Object[] p : params.getBodyParams()) {
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(p[0]).append('"');
            if (p[1] instanceof File) {
                head.append("; filename=\"").append(((File) p[1]).getName()).append("\"\r\n")
                        .append("Content-Type: application/octet-stream\r\n\r\n");
            } else {
                head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
            }
            byte[] headBytes = head.toString().getBytes("UTF-8");
            parts.add(headBytes);
            total += headBytes.length;
            Object value = p[1] instanceof File ? p[1] : String.valueOf(p[1]).getBytes("UTF-8");
            parts.add(value);
            total += value instanceof File ? ((File) value).length() : ((byte[]) value).length;
            parts.add("\r\n".getBytes("UTF-8"));
            total += 2;
        }
        byte[] tail = ("--" + boundary + "--\r\n").getBytes("UTF-8");
        parts.add(tail);
        total += tail.length;

        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setFixedLengthStreamingMode(total);
        OutputStream out = c.getOutputStream();
        long sent = 0;
        byte[] buf = new byte[8192];
        for (Object part : parts) {
            if (part instanceof File) {
                InputStream in = new FileInputStream((File) part);
                try {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        checkCancelled();
                        out.write(buf, 0, n);
                        sent += n;
                        progress(total, sent, true, false);
                    }
                } finally {
                    in.close();
                }
            } else {
                out.write((byte[]) part);
                sent += ((byte[]) part).length;
            }
        }
        out.close();
        progress(total, sent, true, true);
    }

    private File readToFile(HttpURLConnection c, InputStream in, long resumeFrom) throws IOException {
        File out = target;
        if (autoRename) {
            String name = fileNameOf(c.getHeaderField("Content-Disposition"));
            if (name != null) {
                out = new File(target.getParentFile(), name);
            }
        }
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        long length = c.getContentLengthLong();
        long total = length > 0 ? length + resumeFrom : -1;
        long current = resumeFrom;
        OutputStream os = new FileOutputStream(out, resumeFrom > 0);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                checkCancelled();
                os.write(buf, 0, n);
                current += n;
                progress(total, current, false, false);
            }
        } finally {
            os.close();
            in.close();
        }
        progress(total, current, false, true);
        return out;
    }

    private static String fileNameOf(String disposition) {
        if (disposition == null) return null;
        int i = disposition.indexOf("filename=");
        if (i < 0) return null;
        String name = disposition.substring(i + 9).trim();
        int end = name.indexOf(';');
        if (end >= 0) name = name.substring(0, end);
        name = name.replace("\"", "").trim();
        name = new File(name).getName();
        return name.length() == 0 ? null : name;
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return bos.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void checkCancelled() throws IOException {
        if (cancelled) {
            throw new IOException("cancelled");
        }
    }

    private void progress(final long total, final long current, final boolean uploading, boolean last) {
        long now = System.currentTimeMillis();
        if (total <= 0 || (!last && now - lastProgress < PROGRESS_INTERVAL)) {
            return;
        }
        lastProgress = now;
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, uploading);
            }
        });
    }

    private void fail(final HttpException e, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(e, msg);
            }
        });
    }

    private void post(final Runnable r) {
        if (callBack == null || cancelled) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    r.run();
                }
            }
        });
    }
}
