/*
 * Plain data holder for a business card update message: a phone number, an update type, the
 * operation result texts, a result code, a signature and a rule id. It has no logic or validation;
 * every value is stored and returned unchanged through its accessors.
 */
package com.evrerel.ercs.auth.bean;

/**
 * 易名片更新协议
 */
public class BusinessCardBean {
    private String phoneNumber;
    /**
     * The only numeric field; every other value is kept as text.
     */
    private int updateType;
    private String oprResult;  //操作结果
    private String oprDescription; //操作描述
    private String resultDesc; //操作结果描述信息
    /**
     * A String keeps a code such as "0001" intact, whereas an int field would drop the leading
     * zeros.
     */
    private String resultCode; //结果码
    /**
     * Stored as given; nothing in this class computes or checks the signature.
     */
    private String sign; //签名
    /**
     * Carried alongside the result fields with no processing here.
     */
    private String ruleID;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public String getOprResult() {
        return oprResult;
    }

    public void setOprResult(String oprResult) {
        this.oprResult = oprResult;
    }

    public String getOprDescription() {
        return oprDescription;
    }

    public void setOprDescription(String oprDescription) {
        this.oprDescription = oprDescription;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getRuleID() {
        return ruleID;
    }

    public void setRuleID(String ruleID) {
        this.ruleID = ruleID;
    }
}
