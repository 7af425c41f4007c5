package com.selrilin.sdk.entity;

/**
 * A user as the IM server knows it: user name (without appkey), display name and phone number.
 */
public class CMContact {

    private String userName;
    private String name;
    private String phoneNumber;

    public CMContact() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "CMContact{userName=" + userName + ", name=" + name + ", phoneNumber=" + phoneNumber + "}";
    }
}
