package com.evrerel.ercs.k9mail_library.internet;

import com.evrerel.ercs.k9mail_library.Body;
import com.evrerel.ercs.k9mail_library.MessagingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A body held in a temporary file. The directory for such files is set once at start-up.
 */
public class BinaryTempFileBody implements Body {
    private static File sTempDirectory;

    private final File mFile;

    public static synchronized void setTempDirectory(File directory) {
        sTempDirectory = directory;
    }

    /**
     * The configured directory, or the JVM temp directory when none (or a missing one) was set.
     */
    public static synchronized File getTempDirectory() {
        if (sTempDirectory != null && (sTempDirectory.isDirectory() || sTempDirectory.mkdirs())) {
            return sTempDirectory;
        }
        return new File(System.getProperty("java.io.tmpdir"));
    }

    public BinaryTempFileBody() throws IOException {
        mFile = File.createTempFile("body", null, getTempDirectory());
    }

    public File getFile() {
        return mFile;
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            return new FileInputStream(mFile);
        } catch (IOException e) {
            throw new MessagingException("Cannot read temp body " + mFile, e);
        }
    }
}
