/*
 * Stand-in for org.jivesoftware.smack.packet.IQ of the modified Smack 4.0.x that the vendored
 * com.selrilin.sdk was written against. It keeps the members of the stock 4.0.7 class and adds
 * getGuid(): the IM server stamps the results of group operations with a guid attribute, the
 * ordered id it gave the change. Written from the SDK's callers.
 */
package org.jivesoftware.smack.packet;

import java.util.Locale;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * An IQ stanza: a request (get or set) and its answer (result or error). Subclasses give the
 * child element.
 */
public abstract class IQ extends Packet {

    private Type type = Type.GET;
    private long guid;

    public IQ() {
        super();
    }

    public IQ(IQ iq) {
        super(iq);
        type = iq.getType();
        guid = iq.getGuid();
    }

    public Type getType() {
        return type;
    }

    /**
     * A null type means get.
     */
    public void setType(Type type) {
        this.type = type == null ? Type.GET : type;
    }

    /**
     * The guid attribute the server put on this IQ, or 0.
     */
    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement("iq");
        addCommonAttributes(buf);
        buf.attribute("type", type.toString());
        if (guid != 0) {
            buf.attribute("guid", String.valueOf(guid));
        }
        buf.rightAngelBracket();
        buf.optAppend(getChildElementXML());
        XMPPError error = getError();
        if (error != null) {
            buf.append(error.toXML());
        }
        buf.closeElement("iq");
        return buf;
    }

    /**
     * The XML of the child element, or null for none.
     */
    public abstract CharSequence getChildElementXML();

    /**
     * An empty result answering a get or set request.
     */
    public static IQ createResultIQ(final IQ request) {
        if (!(request.getType() == Type.GET || request.getType() == Type.SET)) {
            throw new IllegalArgumentException(
                    "IQ must be of type 'set' or 'get'. Original IQ: " + request.toXML());
        }
        final IQ result = new IQ() {
            @Override
            public CharSequence getChildElementXML() {
                return null;
            }
        };
        result.setType(Type.RESULT);
        result.setPacketID(request.getPacketID());
        result.setFrom(request.getTo());
        result.setTo(request.getFrom());
        return result;
    }

    /**
     * An error answering a get or set request; it repeats the request's child element.
     */
    public static IQ createErrorResponse(final IQ request, final XMPPError error) {
        if (!(request.getType() == Type.GET || request.getType() == Type.SET)) {
            throw new IllegalArgumentException(
                    "IQ must be of type 'set' or 'get'. Original IQ: " + request.toXML());
        }
        final IQ result = new IQ() {
            @Override
            public CharSequence getChildElementXML() {
                return request.getChildElementXML();
            }
        };
        result.setType(Type.ERROR);
        result.setPacketID(request.getPacketID());
        result.setFrom(request.getTo());
        result.setTo(request.getFrom());
        result.setError(error);
        return result;
    }

    /**
     * The IQ types get, set, result and error.
     */
    public static class Type {

        public static final Type GET = new Type("get");
        public static final Type SET = new Type("set");
        public static final Type RESULT = new Type("result");
        public static final Type ERROR = new Type("error");

        private final String value;

        /**
         * The type of that name (case ignored), or null for null or an unknown name.
         */
        public static Type fromString(String type) {
            if (type == null) {
                return null;
            }
            type = type.toLowerCase(Locale.US);
            if (GET.toString().equals(type)) {
                return GET;
            } else if (SET.toString().equals(type)) {
                return SET;
            } else if (ERROR.toString().equals(type)) {
                return ERROR;
            } else if (RESULT.toString().equals(type)) {
                return RESULT;
            }
            return null;
        }

        private Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
