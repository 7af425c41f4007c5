package com.evrerel.ercs.discover.attendance.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Attendance rules of the corporation: working time (begin and end "HH:mm" and the working week
 * days) and the sign-in places, each a geofence (latitude, longitude, scope in metres) that may
 * carry a Wi-Fi (name and BSSID). Read with fastjson from the rules reply and kept as JSON in
 * the preferences; sent back as JSON by the admin settings, and passed between screens as a
 * Serializable extra.
 */
public class AttendanceRulesBean implements Serializable {

    private TimeBean time;
    private List<LocationWifisBean> location_wifis;

    public AttendanceRulesBean() {
    }

    public TimeBean getTime() {
        return time;
    }

    public void setTime(TimeBean time) {
        this.time = time;
    }

    public List<LocationWifisBean> getLocation_wifis() {
        return location_wifis;
    }

    public void setLocation_wifis(List<LocationWifisBean> location_wifis) {
        this.location_wifis = location_wifis;
    }

    /**
     * Working time. Week days use Calendar.DAY_OF_WEEK numbering: 1 Sunday .. 7 Saturday.
     */
    public static class TimeBean implements Serializable {

        private String begin;
        private String end;
        private List<TimeDetailsBean> time_details;

        public TimeBean() {
        }

        public String getBegin() {
            return begin;
        }

        public void setBegin(String begin) {
            this.begin = begin;
        }

        public String getEnd() {
            return end;
        }

        public void setEnd(String end) {
            this.end = end;
        }

        public List<TimeDetailsBean> getTime_details() {
            return time_details;
        }

        public void setTime_details(List<TimeDetailsBean> time_details) {
            this.time_details = time_details;
        }

        /**
         * True when begin and end are set and at least one working day is listed, i.e. when the
         * daily reminders can be scheduled.
         */
        public boolean hasTimeDetail() {
            return begin != null && begin.length() > 0 && end != null && end.length() > 0
                    && time_details != null && !time_details.isEmpty();
        }

        public static class TimeDetailsBean implements Serializable {

            private int week_day;

            public TimeDetailsBean() {
            }

            public int getWeek_day() {
                return week_day;
            }

            public void setWeek_day(int week_day) {
                this.week_day = week_day;
            }
        }
    }

    /**
     * One sign-in place: a geofence and the optional Wi-Fi that counts as being there.
     */
    public static class LocationWifisBean implements Serializable {

        private int id;
        private String address;
        private String location_name;
        private double latitude;
        private double longitude;
        private int scope;
        private String wifi_name;
        private String mac;

        public LocationWifisBean() {
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getLocation_name() {
            return location_name;
        }

        public void setLocation_name(String location_name) {
            this.location_name = location_name;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public int getScope() {
            return scope;
        }

        public void setScope(int scope) {
            this.scope = scope;
        }

        public String getWifi_name() {
            return wifi_name;
        }

        public void setWifi_name(String wifi_name) {
            this.wifi_name = wifi_name;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }
    }
}
