package com.evrerel.ercs.mail.account;

import java.io.Serializable;

/**
 * The sender a mail goes out as: display name, address and signature.
 */
public class Identity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mName;
    private String mEmail;
    private String mSignature;

    public Identity(String name, String email, String signature) {
        this.mName = name;
        this.mEmail = email;
        this.mSignature = signature;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        this.mSignature = signature;
    }

    @Override
    public String toString() {
        return mName + " <" + mEmail + ">";
    }
}
