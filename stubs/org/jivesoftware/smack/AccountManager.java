/*
 * Stand-in for org.jivesoftware.smack.AccountManager of the modified Smack 4.0.x that the
 * vendored com.selrilin.sdk was written against. It keeps the members of the stock 4.0.7 class
 * (in-band registration, XEP-0077) and adds the account changes the IM server offers through the
 * same jabber:iq:register set: changePassword(old, new), createAccountWithVerificationCode,
 * changeNickName, changePhoneNum (asks the server to send a code to the new number) and
 * changePhoneNumWithVerificationCode. The server reports refusals as XMPP errors whose text
 * carries its code (1002 wrong code, 1003 bad user name, 1004 phone taken, 1005 user exists).
 * Written from the SDK's callers.
 */
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.util.StringUtils;

import com.selrilin.sdk.extentions.VerificationCode;

/**
 * Creates and changes accounts on the server.
 */
public class AccountManager extends Manager {

    private static final Map<XMPPConnection, AccountManager> INSTANCES =
            new WeakHashMap<XMPPConnection, AccountManager>();

    public static synchronized AccountManager getInstance(XMPPConnection connection) {
        AccountManager accountManager = INSTANCES.get(connection);
        if (accountManager == null) {
            accountManager = new AccountManager(connection);
            INSTANCES.put(connection, accountManager);
        }
        return accountManager;
    }

    private Registration info = null;

    private boolean accountCreationSupported = false;

    private AccountManager(XMPPConnection connection) {
        super(connection);
    }

    void setSupportsAccountCreation(boolean accountCreationSupported) {
        this.accountCreationSupported = accountCreationSupported;
    }

    public boolean supportsAccountCreation() throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        if (accountCreationSupported) {
            return true;
        }
        if (info == null) {
            getRegistrationInfo();
            accountCreationSupported = info.getType() != IQ.Type.ERROR;
        }
        return accountCreationSupported;
    }

    /**
     * The names of the fields the server asks for when creating an account.
     */
    public Collection<String> getAccountAttributes() throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        if (info == null) {
            getRegistrationInfo();
        }
        Map<String, String> attributes = info.getAttributes();
        if (attributes != null) {
            return Collections.unmodifiableSet(attributes.keySet());
        }
        return Collections.emptySet();
    }

    public String getAccountAttribute(String name) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        if (info == null) {
            getRegistrationInfo();
        }
        Map<String, String> attributes = info.getAttributes();
        return attributes == null ? null : attributes.get(name);
    }

    public String getAccountInstructions() throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        if (info == null) {
            getRegistrationInfo();
        }
        return info.getInstructions();
    }

    public void createAccount(String username, String password) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        Map<String, String> attributes = new HashMap<String, String>();
        for (String attributeName : getAccountAttributes()) {
            attributes.put(attributeName, "");
        }
        createAccount(username, password, attributes);
    }

    /**
     * Creates the account with the given extra fields (e.g. name, phone, appid).
     */
    public void createAccount(String username, String password, Map<String, String> attributes)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        Map<String, String> fields = new HashMap<String, String>();
        if (attributes != null) {
            fields.putAll(attributes);
        }
        fields.put("username", username);
        fields.put("password", password);
        sendRegistration(fields, null);
    }

    /**
     * Creates the account, proving the phone number with the code the server sent by SMS.
     */
    public void createAccountWithVerificationCode(String username, String password, String verificationCode,
            Map<String, String> attributes) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        Map<String, String> fields = new HashMap<String, String>();
        if (attributes != null) {
            fields.putAll(attributes);
        }
        fields.put("username", username);
        fields.put("password", password);
        sendRegistration(fields, new VerificationCode(verificationCode));
    }

    /**
     * Sets a new password for the logged-in user.
     */
    public void changePassword(String newPassword) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        Map<String, String> fields = userFields();
        fields.put("password", newPassword);
        sendRegistration(fields, null);
    }

    /**
     * Sets a new password; the server checks the old one first.
     */
    public void changePassword(String oldPassword, String newPassword) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        Map<String, String> fields = userFields();
        fields.put("oldpassword", oldPassword);
        fields.put("password", newPassword);
        sendRegistration(fields, null);
    }

    /**
     * Changes the display name of the logged-in user.
     */
    public void changeNickName(String nickName) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        Map<String, String> fields = userFields();
        fields.put("name", nickName);
        sendRegistration(fields, null);
    }

    /**
     * Asks the server to send a verification code to the new phone number.
     */
    public void changePhoneNum(String phoneNum) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        Map<String, String> fields = userFields();
        fields.put("phone", phoneNum);
        sendRegistration(fields, null);
    }

    /**
     * Binds the new phone number, proven with the code the server sent to it.
     */
    public void changePhoneNumWithVerificationCode(String phoneNum, String verificationCode)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        Map<String, String> fields = userFields();
        fields.put("phone", phoneNum);
        sendRegistration(fields, new VerificationCode(verificationCode));
    }

    /**
     * Deletes the logged-in user's account.
     */
    public void deleteAccount() throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("remove", "");
        sendRegistration(fields, null);
    }

    private Map<String, String> userFields() {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("username", StringUtils.parseName(connection().getUser()));
        return fields;
    }

    private void sendRegistration(Map<String, String> fields, PacketExtension extension)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        Registration reg = new Registration();
        reg.setType(IQ.Type.SET);
        reg.setTo(connection().getServiceName());
        reg.setAttributes(fields);
        if (extension != null) {
            reg.addExtension(extension);
        }
        connection().createPacketCollectorAndSend(reg).nextResultOrThrow();
    }

    private synchronized void getRegistrationInfo() throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        Registration reg = new Registration();
        reg.setTo(connection().getServiceName());
        info = (Registration) connection().createPacketCollectorAndSend(reg).nextResultOrThrow();
    }
}
