package com.evrerel.ercs.mail.mailstore;

import android.text.TextUtils;

import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.k9mail_library.Address;
import com.evrerel.ercs.k9mail_library.Body;
import com.evrerel.ercs.k9mail_library.Flag;
import com.evrerel.ercs.k9mail_library.Message;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.internet.MessageExtractor;
import com.evrerel.ercs.k9mail_library.internet.MimeTree;
import com.evrerel.ercs.k9mail_library.internet.StoredMimeMessage;
import com.evrerel.ercs.k9mail_library.store.MailSessions;
import com.evrerel.ercs.mail.activity.MessageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;

/**
 * A message of the local store: header fields and flags come from its MAIL_MESSAGES row, the
 * content from the stored RFC 822 file when it was downloaded.
 */
public class LocalMessage extends Message {
    private final LocalFolder mFolder;
    private final MailMessages mRow;
    private javax.mail.internet.MimeMessage mParsed;
    private Body mBody;

    LocalMessage(LocalFolder folder, MailMessages row) {
        this.mFolder = folder;
        this.mRow = row;
        this.mUid = row.getUid();
    }

    public LocalFolder getFolder() {
        return mFolder;
    }

    public MailMessages getRow() {
        return mRow;
    }

    public long getId() {
        return mRow.getId() != null ? mRow.getId() : -1;
    }

    public String getAccountUuid() {
        return mFolder.getAccount().getUuid();
    }

    public boolean isSet(Flag flag) {
        switch (flag) {
            case SEEN:
                return isOne(mRow.getRead());
            case FLAGGED:
                return isOne(mRow.getFlagged());
            case ANSWERED:
                return isOne(mRow.getAnswered());
            case FORWARDED:
                return isOne(mRow.getForwarded());
            case DELETED:
                return isOne(mRow.getDeleted());
            default:
                return LocalFolder.parseFlags(mRow.getFlags()).contains(flag.name());
        }
    }

    private static boolean isOne(Integer value) {
        return value != null && value > 0;
    }

    File getBodyFile() {
        return mFolder.bodyFile(mRow);
    }

    /**
     * True when the message content is not stored on the device.
     */
    public boolean isBodyMissing() {
        return !getBodyFile().isFile();
    }

    public MessageReference makeMessageReference() {
        MessageReference reference = new MessageReference(getAccountUuid(), mFolder.getName(), mUid, null);
        reference.setFolderId(mFolder.getId());
        return reference;
    }

    @Override
    public String getSubject() {
        return mRow.getSubject();
    }

    @Override
    public Address[] getFrom() {
        return Address.unpack(mRow.getSender_list());
    }

    @Override
    public Address[] getRecipients(RecipientType type) {
        switch (type) {
            case TO:
                return Address.unpack(mRow.getTo_list());
            case CC:
                return Address.unpack(mRow.getCc_list());
            default:
                return Address.unpack(mRow.getBcc_list());
        }
    }

    @Override
    public String getMessageId() {
        return mRow.getMessage_id();
    }

    @Override
    public Date getSentDate() {
        return mRow.getDate() != null ? new Date(mRow.getDate()) : null;
    }

    public String getPreview() {
        return mRow.getPreview();
    }

    /**
     * The stored content parsed, or null when it was not downloaded.
     */
    @Override
    public synchronized javax.mail.internet.MimeMessage getMimeMessage() throws MessagingException {
        if (mParsed == null) {
            File file = getBodyFile();
            if (!file.isFile()) {
                return null;
            }
            try {
                InputStream in = new FileInputStream(file);
                try {
                    mParsed = new StoredMimeMessage(Session.getInstance(new Properties()), in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new MessagingException("Cannot read stored message", e);
            } catch (javax.mail.MessagingException e) {
                throw MailSessions.translate(e);
            }
        }
        return mParsed;
    }

    private javax.mail.internet.MimeMessage requireContent() throws MessagingException {
        javax.mail.internet.MimeMessage parsed = getMimeMessage();
        if (parsed == null) {
            throw new MessagingException("Message content is not downloaded");
        }
        return parsed;
    }

    /**
     * The part tree; attachment leaves are backed by files unpacked into the store.
     */
    @Override
    public synchronized Body getBody() throws MessagingException {
        if (mBody == null) {
            mBody = MimeTree.buildBody(requireContent(), new MimeTree.AttachmentBodyFactory() {
                @Override
                public Body createBody(javax.mail.Part part, int index) throws MessagingException {
                    return new FileBackedBody(extractAttachment(part, index));
                }
            });
        }
        return mBody;
    }

    @Override
    public String getContentType() throws MessagingException {
        javax.mail.internet.MimeMessage parsed = getMimeMessage();
        if (parsed == null) {
            return mRow.getMime_type();
        }
        try {
            return parsed.getContentType();
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }

    @Override
    public String getContentId() {
        return null;
    }

    /**
     * Header values from the stored content; without content only Message-ID is known.
     */
    @Override
    public String[] getHeader(String name) throws MessagingException {
        javax.mail.internet.MimeMessage parsed = getMimeMessage();
        if (parsed == null) {
            if ("Message-ID".equalsIgnoreCase(name) && mRow.getMessage_id() != null) {
                return new String[]{mRow.getMessage_id()};
            }
            return new String[0];
        }
        try {
            String[] values = parsed.getHeader(name);
            return values != null ? values : new String[0];
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }

    /**
     * The attachments of the stored content, each unpacked into a file.
     */
    public List<AttachmentViewInfo> getAttachments() throws MessagingException {
        List<AttachmentViewInfo> result = new ArrayList<AttachmentViewInfo>();
        try {
            List<javax.mail.Part> parts = MessageExtractor.collectAttachments(requireContent());
            for (int i = 0; i < parts.size(); i++) {
                javax.mail.Part part = parts.get(i);
                File file = extractAttachment(part, i);
                result.add(new AttachmentViewInfo(this, i, displayName(part, i), MessageExtractor.getMimeType(part),
                        file.length(), MessageExtractor.getContentId(part), file.getAbsolutePath()));
            }
        } catch (IOException e) {
            throw new MessagingException("Cannot read attachments", e);
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
        return result;
    }

    /**
     * Unpacks the attachment with this index again (e.g. after its file was removed).
     */
    public File extractAttachment(int index) throws MessagingException {
        try {
            List<javax.mail.Part> parts = MessageExtractor.collectAttachments(requireContent());
            if (index < 0 || index >= parts.size()) {
                throw new MessagingException("No attachment " + index);
            }
            return extractAttachment(parts.get(index), index);
        } catch (IOException e) {
            throw new MessagingException("Cannot read attachments", e);
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }

    private static String displayName(javax.mail.Part part, int index) {
        String name = MessageExtractor.getFileName(part);
        if (TextUtils.isEmpty(name)) {
            String type = MessageExtractor.getMimeType(part);
            String ext = type.contains("/") ? type.substring(type.indexOf('/') + 1) : "bin";
            name = "attachment" + (index + 1) + "." + ext.replaceAll("[^a-zA-Z0-9]", "");
        }
        return name;
    }

    private File extractAttachment(javax.mail.Part part, int index) throws MessagingException {
        File dir = mFolder.attachmentDirectory(mRow);
        String safeName = displayName(part, index).replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        File file = new File(dir, index + "_" + safeName);
        if (file.isFile()) {
            return file;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new MessagingException("Cannot create " + dir);
        }
        File tmp = new File(dir, "." + file.getName() + ".tmp");
        try {
            InputStream in = part.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            if (!tmp.renameTo(file)) {
                throw new MessagingException("Cannot store attachment " + file);
            }
        } catch (IOException e) {
            tmp.delete();
            throw new MessagingException("Cannot unpack attachment", e);
        } catch (javax.mail.MessagingException e) {
            tmp.delete();
            throw MailSessions.translate(e);
        }
        return file;
    }
}
