package com.evrerel.ercs.mail.mailstore;

import com.evrerel.ercs.k9mail_library.Body;
import com.evrerel.ercs.k9mail_library.MessagingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoded content of a stored attachment, kept in a file.
 */
public class FileBackedBody implements Body {
    private final File mFile;

    public FileBackedBody(File file) {
        this.mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            return new FileInputStream(mFile);
        } catch (IOException e) {
            throw new MessagingException("Cannot read " + mFile, e);
        }
    }
}
