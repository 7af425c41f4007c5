/*
 * Stand-in for org.jivesoftware.smack.packet.Message of the modified Smack 4.0.x that the
 * vendored com.selrilin.sdk was written against. It keeps the members of the stock 4.0.7 class
 * and adds the attributes the IM server stamps on messages: forward (the terminal a copy of your
 * own message came from), guid (the server's ordered message id), timestamp (ms since 1970) and
 * smsType (1 or 2 for messages turned from or into SMS). Written from the SDK's callers.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A message stanza. Subjects and bodies may come in several languages; the ones without a
 * language (or in the message's or the default language) are the default ones.
 */
public class Message extends Packet {

    private Type type = Type.normal;
    private String thread = null;
    private String language;

    private final Set<Subject> subjects = new HashSet<Subject>();
    private final Set<Body> bodies = new HashSet<Body>();

    private String forward;
    private long guid;
    private long timeStamp;
    private int smsType;

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null.");
        }
        this.type = type;
    }

    /**
     * The terminal (full JID) a copy of your own message was sent from, or null.
     */
    public String getForward() {
        return forward;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }

    /**
     * The server's id of the message (0 when none was given); later messages have larger ids.
     */
    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    /**
     * When the server took the message, in ms since 1970 (0 when not stamped).
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * 1 or 2 for messages converted between SMS and IM, 0 otherwise.
     */
    public int getSmsType() {
        return smsType;
    }

    public void setSmsType(int smsType) {
        this.smsType = smsType;
    }

    public String getSubject() {
        return getSubject(null);
    }

    public String getSubject(String language) {
        Subject subject = getMessageSubject(language);
        return subject == null ? null : subject.subject;
    }

    private Subject getMessageSubject(String language) {
        language = determineLanguage(language);
        synchronized (subjects) {
            for (Subject subject : subjects) {
                if (language.equals(subject.language)) {
                    return subject;
                }
            }
        }
        return null;
    }

    public Collection<Subject> getSubjects() {
        synchronized (subjects) {
            return Collections.unmodifiableCollection(new ArrayList<Subject>(subjects));
        }
    }

    public void setSubject(String subject) {
        if (subject == null) {
            removeSubject("");
            return;
        }
        addSubject(null, subject);
    }

    public Subject addSubject(String language, String subject) {
        language = determineLanguage(language);
        Subject messageSubject = new Subject(language, subject);
        synchronized (subjects) {
            subjects.remove(getMessageSubject(language));
            subjects.add(messageSubject);
        }
        return messageSubject;
    }

    public boolean removeSubject(String language) {
        language = determineLanguage(language);
        synchronized (subjects) {
            for (Subject subject : subjects) {
                if (language.equals(subject.language)) {
                    return subjects.remove(subject);
                }
            }
        }
        return false;
    }

    public boolean removeSubject(Subject subject) {
        synchronized (subjects) {
            return subjects.remove(subject);
        }
    }

    public Collection<String> getSubjectLanguages() {
        Subject defaultSubject = getMessageSubject(null);
        List<String> languages = new ArrayList<String>();
        synchronized (subjects) {
            for (Subject subject : subjects) {
                if (!subject.equals(defaultSubject)) {
                    languages.add(subject.language);
                }
            }
        }
        return Collections.unmodifiableCollection(languages);
    }

    public String getBody() {
        return getBody(null);
    }

    public String getBody(String language) {
        Body body = getMessageBody(language);
        return body == null ? null : body.message;
    }

    private Body getMessageBody(String language) {
        language = determineLanguage(language);
        synchronized (bodies) {
            for (Body body : bodies) {
                if (language.equals(body.language)) {
                    return body;
                }
            }
        }
        return null;
    }

    public Collection<Body> getBodies() {
        synchronized (bodies) {
            return Collections.unmodifiableCollection(new ArrayList<Body>(bodies));
        }
    }

    public void setBody(String body) {
        if (body == null) {
            removeBody("");
            return;
        }
        addBody(null, body);
    }

    public Body addBody(String language, String body) {
        language = determineLanguage(language);
        Body messageBody = new Body(language, body);
        synchronized (bodies) {
            bodies.remove(getMessageBody(language));
            bodies.add(messageBody);
        }
        return messageBody;
    }

    public boolean removeBody(String language) {
        language = determineLanguage(language);
        synchronized (bodies) {
            for (Body body : bodies) {
                if (language.equals(body.language)) {
                    return bodies.remove(body);
                }
            }
        }
        return false;
    }

    public boolean removeBody(Body body) {
        synchronized (bodies) {
            return bodies.remove(body);
        }
    }

    public Collection<String> getBodyLanguages() {
        Body defaultBody = getMessageBody(null);
        List<String> languages = new ArrayList<String>();
        synchronized (bodies) {
            for (Body body : bodies) {
                if (!body.equals(defaultBody)) {
                    languages.add(body.language);
                }
            }
        }
        return Collections.unmodifiableCollection(languages);
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * null or "" stand for the message's language, or the default one when it has none.
     */
    private String determineLanguage(String language) {
        language = "".equals(language) ? null : language;
        if (language == null && this.language != null) {
            return this.language;
        } else if (language == null) {
            return getDefaultLanguage();
        }
        return language;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement("message");
        if (getXmlns() != null) {
            buf.xmlnsAttribute(getXmlns());
        }
        if (getLanguage() != null) {
            buf.xmllangAttribute(getLanguage());
        }
        addCommonAttributes(buf);
        if (type != Type.normal) {
            buf.attribute("type", type.name());
        }
        buf.optAttribute("forward", forward);
        if (guid != 0) {
            buf.attribute("guid", String.valueOf(guid));
        }
        if (timeStamp != 0) {
            buf.attribute("timestamp", String.valueOf(timeStamp));
        }
        if (smsType != 0) {
            buf.attribute("smsType", String.valueOf(smsType));
        }
        buf.rightAngelBracket();

        Subject defaultSubject = getMessageSubject(null);
        if (defaultSubject != null) {
            buf.element("subject", defaultSubject.subject);
        }
        for (Subject subject : getSubjects()) {
            if (subject.equals(defaultSubject)) {
                continue;
            }
            buf.halfOpenElement("subject").xmllangAttribute(subject.language).rightAngelBracket();
            buf.escape(subject.subject);
            buf.closeElement("subject");
        }
        Body defaultBody = getMessageBody(null);
        if (defaultBody != null) {
            buf.element("body", defaultBody.message);
        }
        for (Body body : getBodies()) {
            if (body.equals(defaultBody)) {
                continue;
            }
            buf.halfOpenElement("body").xmllangAttribute(body.language).rightAngelBracket();
            buf.escape(body.message);
            buf.closeElement("body");
        }
        buf.optElement("thread", thread);
        if (type == Type.error) {
            XMPPError error = getError();
            if (error != null) {
                buf.append(error.toXML());
            }
        }
        for (PacketExtension extension : getExtensions()) {
            CharSequence extensionXml = extension.toXML();
            if (extensionXml != null) {
                buf.append(extensionXml);
            }
        }
        buf.closeElement("message");
        return buf;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Message message = (Message) o;
        if (!super.equals(message)) {
            return false;
        }
        if (!bodies.equals(message.bodies)) {
            return false;
        }
        if (language != null ? !language.equals(message.language) : message.language != null) {
            return false;
        }
        if (!subjects.equals(message.subjects)) {
            return false;
        }
        if (thread != null ? !thread.equals(message.thread) : message.thread != null) {
            return false;
        }
        if (forward != null ? !forward.equals(message.forward) : message.forward != null) {
            return false;
        }
        return type == message.type && guid == message.guid && timeStamp == message.timeStamp
                && smsType == message.smsType;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + subjects.hashCode();
        result = 31 * result + (thread != null ? thread.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + bodies.hashCode();
        result = 31 * result + (int) (guid ^ (guid >>> 32));
        return result;
    }

    /**
     * A subject in one language.
     */
    public static class Subject {

        private final String subject;
        private final String language;

        private Subject(String language, String subject) {
            if (language == null) {
                throw new NullPointerException("Language cannot be null.");
            }
            if (subject == null) {
                throw new NullPointerException("Subject cannot be null.");
            }
            this.language = language;
            this.subject = subject;
        }

        public String getLanguage() {
            return language;
        }

        public String getSubject() {
            return subject;
        }

        @Override
        public int hashCode() {
            return 31 * language.hashCode() + subject.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Subject other = (Subject) obj;
            return language.equals(other.language) && subject.equals(other.subject);
        }
    }

    /**
     * A body in one language.
     */
    public static class Body {

        private final String message;
        private final String language;

        private Body(String language, String message) {
            if (language == null) {
                throw new NullPointerException("Language cannot be null.");
            }
            if (message == null) {
                throw new NullPointerException("Message cannot be null.");
            }
            this.language = language;
            this.message = message;
        }

        public String getLanguage() {
            return language;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public int hashCode() {
            return 31 * language.hashCode() + message.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Body other = (Body) obj;
            return language.equals(other.language) && message.equals(other.message);
        }
    }

    /**
     * The message types; unknown names read as normal.
     */
    public enum Type {
        normal,
        chat,
        groupchat,
        headline,
        error;

        public static Type fromString(String name) {
            if (name == null) {
                return normal;
            }
            try {
                return Type.valueOf(name.trim().toLowerCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return normal;
            }
        }
    }
}
