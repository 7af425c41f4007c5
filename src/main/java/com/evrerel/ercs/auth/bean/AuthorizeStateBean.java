/*
 * Plain data holder mirroring the JSON of an authorization state response. It has active and free
 * quota beans shaped like those in AuthResourcesStates, plus an authorize record and a note
 * string. Its nested classes are distinct from the same-named ones in AuthResourcesStates, so
 * nothing converts between them automatically. There is no logic beyond getters and setters.
 */
package com.evrerel.ercs.auth.bean;

public class AuthorizeStateBean {

    /**
     * active : {"sms_price":8,"teleconf_price":10,"sms_free":6,"teleconf_free":3,"cloud_free":2147483649}
     * authorize : {"corp_id":3535,"id":55,"state":0}
     * free : {"sms_price":0,"teleconf_price":0,"sms_free":6,"teleconf_free":3,"cloud_free":0}
     * note : 未认证用户体验时常为60天！
     */

    private ActiveBean active;
    /**
     * The authorization record for a corporation, including its state and any submitted license
     * pictures or code.
     */
    private AuthorizeBean authorize;
    private FreeBean free;
    /**
     * Free text carried through unchanged, as in the sample note.
     */
    private String note;

    public ActiveBean getActive() {
        return active;
    }

    public void setActive(ActiveBean active) {
        this.active = active;
    }

    public AuthorizeBean getAuthorize() {
        return authorize;
    }

    public void setAuthorize(AuthorizeBean authorize) {
        this.authorize = authorize;
    }

    public FreeBean getFree() {
        return free;
    }

    public void setFree(FreeBean free) {
        this.free = free;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Prices and free quotas under the active section, the same field set as FreeBean below.
     */
    public static class ActiveBean {
        /**
         * sms_price : 8
         * teleconf_price : 10
         * sms_free : 6
         * teleconf_free : 3
         * cloud_free : 2147483649
         */

        private int sms_price;
        private int teleconf_price;
        private int sms_free;
        private int teleconf_free;
        /**
         * The sample value 2147483649 is two more than Integer.MAX_VALUE (2147483647), so an int
         * field could not hold it.
         */
        private long cloud_free;

        public int getSms_price() {
            return sms_price;
        }

        public void setSms_price(int sms_price) {
            this.sms_price = sms_price;
        }

        public int getTeleconf_price() {
            return teleconf_price;
        }

        public void setTeleconf_price(int teleconf_price) {
            this.teleconf_price = teleconf_price;
        }

        public int getSms_free() {
            return sms_free;
        }

        public void setSms_free(int sms_free) {
            this.sms_free = sms_free;
        }

        public int getTeleconf_free() {
            return teleconf_free;
        }

        public void setTeleconf_free(int teleconf_free) {
            this.teleconf_free = teleconf_free;
        }

        public long getCloud_free() {
            return cloud_free;
        }

        public void setCloud_free(long cloud_free) {
            this.cloud_free = cloud_free;
        }
    }

    /**
     * The sample lists only corp_id, id and state. license_pic_big, license_pic_small and QRCode
     * are also fields and stay null until set.
     */
    public static class AuthorizeBean {
        /**
         * corp_id : 3535
         * id : 55
         * state : 0
         */

        private String license_pic_big;
        private int corp_id;
        private int id;
        private String license_pic_small;
        /**
         * The field keeps the capitalised name QRCode, matching the intent key used by
         * SubmitResultActivity.
         */
        private String QRCode;
        /**
         * An int whose sample value is 0; the meaning of each value is not defined in this class.
         */
        private int state;

        public int getCorp_id() {
            return corp_id;
        }

        public void setCorp_id(int corp_id) {
            this.corp_id = corp_id;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getLicense_pic_big() {
            return license_pic_big;
        }

        public void setLicense_pic_big(String license_pic_big) {
            this.license_pic_big = license_pic_big;
        }

        public String getQRCode() {
            return QRCode;
        }

        public void setQRCode(String QRCode) {
            this.QRCode = QRCode;
        }

        public String getLicense_pic_small() {
            return license_pic_small;
        }

        public void setLicense_pic_small(String license_pic_small) {
            this.license_pic_small = license_pic_small;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Free-tier counterpart to ActiveBean; its sample has both prices at 0 and cloud_free at 0.
     */
    public static class FreeBean {
        /**
         * sms_price : 0
         * teleconf_price : 0
         * sms_free : 6
         * teleconf_free : 3
         * cloud_free : 0
         */

        private int sms_price;
        private int teleconf_price;
        private int sms_free;
        private int teleconf_free;
        /**
         * long for the same reason as ActiveBean.cloud_free.
         */
        private long cloud_free;

        public int getSms_price() {
            return sms_price;
        }

        public void setSms_price(int sms_price) {
            this.sms_price = sms_price;
        }

        public int getTeleconf_price() {
            return teleconf_price;
        }

        public void setTeleconf_price(int teleconf_price) {
            this.teleconf_price = teleconf_price;
        }

        public int getSms_free() {
            return sms_free;
        }

        public void setSms_free(int sms_free) {
            this.sms_free = sms_free;
        }

        public int getTeleconf_free() {
            return teleconf_free;
        }

        public void setTeleconf_free(int teleconf_free) {
            this.teleconf_free = teleconf_free;
        }

        public long getCloud_free() {
            return cloud_free;
        }

        public void setCloud_free(long cloud_free) {
            this.cloud_free = cloud_free;
        }
    }
}
