package com.evrerel.ercs.k9mail_library;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A mail address with an optional display name. Two addresses are equal when their address parts
 * are equal ignoring case, so sets of addresses drop repeated recipients whatever their names.
 */
public class Address {

    private final String mAddress;
    private final String mPersonal;

    public Address(String address, String personal) {
        this.mAddress = address == null ? "" : address.trim();
        this.mPersonal = TextUtils.isEmpty(personal) ? null : personal.trim();
    }

    public Address(String address) {
        this(address, null);
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /**
     * Parses a comma separated list such as {@code Name<a@b.c>,x@y.z,}. The text is taken as
     * typed (not RFC 2047 encoded). Empty entries are skipped; entries without '@' are dropped.
     */
    public static Address[] parseUnencoded(String addressList) {
        List<Address> result = new ArrayList<Address>();
        if (!TextUtils.isEmpty(addressList)) {
            try {
                InternetAddress[] parsed = InternetAddress.parseHeader(addressList, false);
                for (InternetAddress ia : parsed) {
                    if (!TextUtils.isEmpty(ia.getAddress()) && ia.getAddress().contains("@")) {
                        result.add(new Address(ia.getAddress(), ia.getPersonal()));
                    }
                }
            } catch (AddressException e) {
                // Fall back to a simple split for input JavaMail cannot read.
                for (String item : addressList.split("[,;]")) {
                    Address a = parseSimple(item);
                    if (a != null) {
                        result.add(a);
                    }
                }
            }
        }
        return result.toArray(new Address[result.size()]);
    }

    private static Address parseSimple(String item) {
        String s = item.trim();
        if (s.isEmpty()) {
            return null;
        }
        int lt = s.lastIndexOf('<');
        int gt = s.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            String addr = s.substring(lt + 1, gt).trim();
            String name = s.substring(0, lt).trim().replace("\"", "");
            return addr.contains("@") ? new Address(addr, name) : null;
        }
        return s.contains("@") ? new Address(s, null) : null;
    }

    /**
     * Converts JavaMail addresses (already decoded) to addresses.
     */
    public static Address[] fromJavaMail(javax.mail.Address[] addresses) {
        if (addresses == null) {
            return new Address[0];
        }
        List<Address> result = new ArrayList<Address>();
        for (javax.mail.Address a : addresses) {
            if (a instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) a;
                if (ia.getAddress() != null) {
                    result.add(new Address(ia.getAddress(), ia.getPersonal()));
                }
            }
        }
        return result.toArray(new Address[result.size()]);
    }

    public static InternetAddress[] toJavaMail(Address[] addresses) throws MessagingException {
        if (addresses == null) {
            return new InternetAddress[0];
        }
        InternetAddress[] result = new InternetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            try {
                result[i] = new InternetAddress(addresses[i].getAddress(), addresses[i].getPersonal(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new MessagingException("Cannot encode address " + addresses[i], e);
            }
        }
        return result;
    }

    /**
     * Storage form used in the local mail table: entries {@code address;name} joined by ','.
     * Separator characters inside names are replaced by spaces.
     */
    public static String pack(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address a : addresses) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(a.getAddress().replace(',', ' ').replace(';', ' '));
            if (!TextUtils.isEmpty(a.getPersonal())) {
                sb.append(';').append(a.getPersonal().replace(',', ' ').replace(';', ' '));
            }
        }
        return sb.toString();
    }

    public static Address[] unpack(String packed) {
        List<Address> result = new ArrayList<Address>();
        if (!TextUtils.isEmpty(packed)) {
            for (String entry : packed.split(",")) {
                if (entry.trim().isEmpty()) {
                    continue;
                }
                String[] parts = entry.split(";", 2);
                result.add(new Address(parts[0], parts.length > 1 ? parts[1] : null));
            }
        }
        return result.toArray(new Address[result.size()]);
    }

    /**
     * Readable list, e.g. {@code Alice <a@b.c>, x@y.z}.
     */
    public static String toString(Address[] addresses) {
        if (addresses == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toString());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        if (!TextUtils.isEmpty(mPersonal)) {
            return mPersonal + " <" + mAddress + ">";
        }
        return mAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Address)) {
            return false;
        }
        return mAddress.equalsIgnoreCase(((Address) o).mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress.toLowerCase(Locale.US).hashCode();
    }
}
