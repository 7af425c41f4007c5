package com.evrerel.ercs.main.bean;

/**
 * What the user has entered so far while registering: name, then phone number, then password.
 */
public class RegstierInfo {

    private String name;
    private String tel;
    private String psw;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getPsw() {
        return psw;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }
}
