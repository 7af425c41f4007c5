/*
 * Plain data holder mirroring the JSON of a resource detail response, with one nested bean each
 * for the active, free and resources sections shown in the sample. There is no logic beyond
 * getters and setters; callers read the nested beans and do any arithmetic themselves. The field
 * names copy the sample's JSON keys, underscores included. Cloud values are held as long while the
 * SMS and teleconference values are int.
 */
package com.evrerel.ercs.auth.bean;

/**
 * 认证会议资源明细接口
 */
public class AuthResourcesStates {

    /**
     * active : {"sms_price":8,"teleconf_price":10,"sms_free":6,"teleconf_free":3,"cloud_free":"4"}
     * free : {"sms_price":0,"teleconf_price":0,"sms_free":6,"teleconf_free":3,"cloud_free":"4"}
     * resources : {"sms_used":"8","teleconf_used":"1","cloud_used":"2","sms_paid":"38","teleconf_paid":"2","cloud_paid":"3","sms_free":"34","teleconf_free":"3","cloud_free":"1"}
     */

    private ActiveBean active;
    /**
     * Same field layout as active, but a separate class, so values cannot be assigned between the
     * two without copying each field.
     */
    private FreeBean free;
    /**
     * Per-resource counts of used, paid and free units, as opposed to the price and quota figures
     * in the other two sections.
     */
    private ResourcesBean resources;

    public ActiveBean getActive() {
        return active;
    }

    public void setActive(ActiveBean active) {
        this.active = active;
    }

    public FreeBean getFree() {
        return free;
    }

    public void setFree(FreeBean free) {
        this.free = free;
    }

    public ResourcesBean getResources() {
        return resources;
    }

    public void setResources(ResourcesBean resources) {
        this.resources = resources;
    }

    /**
     * Prices and free quotas for SMS, teleconference and cloud under the active section.
     */
    public static class ActiveBean {
        /**
         * sms_price : 8
         * teleconf_price : 10
         * sms_free : 6
         * teleconf_free : 3
         * cloud_free : 4
         */

        private int sms_price;
        private int teleconf_price;
        private int sms_free;
        private int teleconf_free;
        /**
         * Held as long because cloud amounts can exceed int range; the sibling AuthorizeStateBean
         * sample carries 2147483649.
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
     * Identical fields to ActiveBean; in the sample, only the two prices differ (both 0 here).
     */
    public static class FreeBean {
        /**
         * sms_price : 0
         * teleconf_price : 0
         * sms_free : 6
         * teleconf_free : 3
         * cloud_free : 4
         */

        private int sms_price;
        private int teleconf_price;
        private int sms_free;
        private int teleconf_free;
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
     * Nine counters, three per resource (used, paid, free). Nothing here checks or derives one
     * counter from the others.
     */
    public static class ResourcesBean {
        /**
         * sms_used : 8
         * teleconf_used : 1
         * cloud_used : 2
         * sms_paid : 38
         * teleconf_paid : 2
         * cloud_paid : 3
         * sms_free : 34
         * teleconf_free : 3
         * cloud_free : 1
         */

        private int sms_used;
        private int teleconf_used;
        /**
         * The cloud counters are long, like the other cloud fields, while the SMS and
         * teleconference counters stay int.
         */
        private long cloud_used;
        private int sms_paid;
        private int teleconf_paid;
        private long cloud_paid;
        private int sms_free;
        private int teleconf_free;
        private long cloud_free;

        public int getSms_used() {
            return sms_used;
        }

        public void setSms_used(int sms_used) {
            this.sms_used = sms_used;
        }

        public int getTeleconf_used() {
            return teleconf_used;
        }

        public void setTeleconf_used(int teleconf_used) {
            this.teleconf_used = teleconf_used;
        }

        public long getCloud_used() {
            return cloud_used;
        }

        public void setCloud_used(long cloud_used) {
            this.cloud_used = cloud_used;
        }

        public int getSms_paid() {
            return sms_paid;
        }

        public void setSms_paid(int sms_paid) {
            this.sms_paid = sms_paid;
        }

        public int getTeleconf_paid() {
            return teleconf_paid;
        }

        public void setTeleconf_paid(int teleconf_paid) {
            this.teleconf_paid = teleconf_paid;
        }

        public long getCloud_paid() {
            return cloud_paid;
        }

        public void setCloud_paid(long cloud_paid) {
            this.cloud_paid = cloud_paid;
        }

        /**
         * Shares its key name with ActiveBean.sms_free and FreeBean.sms_free but is a separate
         * field; nothing links their values.
         */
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

        /**
         * Returns long, so combining it with the int counters widens the arithmetic to long.
         */
        public long getCloud_free() {
            return cloud_free;
        }

        public void setCloud_free(long cloud_free) {
            this.cloud_free = cloud_free;
        }
    }
}
