package com.evrerel.ercs.k9mail_library.internet;

import com.evrerel.ercs.k9mail_library.Body;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.Part;
import com.evrerel.ercs.k9mail_library.store.MailSessions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a JavaMail part into this library's part tree.
 */
public final class MimeTree {

    /**
     * Chooses the body of an attachment leaf; index counts attachment leaves in tree order.
     */
    public interface AttachmentBodyFactory {
        Body createBody(javax.mail.Part part, int index) throws MessagingException;
    }

    private MimeTree() {
    }

    /**
     * Body of the given part: a multipart of converted children, or a leaf. Attachment leaves get
     * their body from the factory (when given) and are named in their content type.
     */
    public static Body buildBody(javax.mail.Part part, AttachmentBodyFactory factory) throws MessagingException {
        return buildBody(part, factory, new int[]{0});
    }

    private static Body buildBody(javax.mail.Part part, AttachmentBodyFactory factory, int[] counter)
            throws MessagingException {
        try {
            String type = MessageExtractor.getMimeType(part);
            if (type.startsWith("multipart/")) {
                Object content = part.getContent();
                if (content instanceof javax.mail.Multipart) {
                    javax.mail.Multipart mp = (javax.mail.Multipart) content;
                    List<Part> children = new ArrayList<Part>();
                    for (int i = 0; i < mp.getCount(); i++) {
                        javax.mail.BodyPart child = mp.getBodyPart(i);
                        Body childBody = buildBody(child, factory, counter);
                        children.add(new MimeBodyPart(child, childBody, contentTypeOf(child)));
                    }
                    return new MimeMultipart(part.getContentType(), children);
                }
            }
            if (factory != null && MessageExtractor.isAttachment(part)) {
                return factory.createBody(part, counter[0]++);
            }
            return new MimePartBody(part);
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        } catch (IOException e) {
            throw new MessagingException("Cannot read message structure", e);
        }
    }

    /**
     * The part's Content-Type; attachments that carry their name only in Content-Disposition get
     * it added as the name parameter, so every attachment is named in its content type.
     */
    public static String contentTypeOf(javax.mail.Part part) throws MessagingException {
        try {
            String contentType = part.getContentType();
            if (contentType == null) {
                contentType = "text/plain";
            }
            if (MessageExtractor.isAttachment(part)
                    && MimeUtility.getHeaderParameter(contentType, "name") == null) {
                String name = MessageExtractor.getFileName(part);
                if (name == null) {
                    name = "attachment";
                }
                contentType = contentType + "; name=\"" + name.replace("\"", "'") + "\"";
            }
            return contentType;
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }

    /**
     * Depth-first search for the part with this Content-ID (without angle brackets).
     */
    public static Part findByContentId(Part part, String contentId) throws MessagingException {
        if (part == null || contentId == null) {
            return null;
        }
        if (contentId.equals(part.getContentId())) {
            return part;
        }
        Body body = part.getBody();
        if (body instanceof com.evrerel.ercs.k9mail_library.Multipart) {
            com.evrerel.ercs.k9mail_library.Multipart mp = (com.evrerel.ercs.k9mail_library.Multipart) body;
            for (int i = 0; i < mp.getCount(); i++) {
                Part found = findByContentId(mp.getBodyPart(i), contentId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
