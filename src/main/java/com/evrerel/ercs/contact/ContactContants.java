/*
 * Holds private string constants for contact request paths: corporation and department contact
 * lists, department users, organization lookups, users by ID, the current user and that user's
 * departments.
 */
package com.evrerel.ercs.contact;

public class ContactContants {
    private static final String CONTACT_ALL_INCRE = "/corps/:corp_id/contact?user_fields=['user_id','name','phone']";
    private static final String CONTACT_DEPT_INCRE = "/corps/:corp_id/depts/:dept_id/contact?user_fields=['user_id','name','phone']";
    private static final String CONTACT_VISIBILITY_SERVER = "visibility";
    private static final String CONTACT_ORGS_SERVER = "getorgpers?orgIds=";
    private static final String CONTACT_ORG_SERVER = "getorgper?orgId=";
    /**
     * The department users query asks for user_dept_info and position on top of the three fields
     * that the contact queries request.
     */
    private static final String CONTACT_DEPT_USERS = "/corps/:corp_id/depts/:dept_id/users?fields=['user_id','name','phone','user_dept_info','position']";
    // 根据ID列表获取用户信息
    private static final String CONTACT_USERS = "/users";
    private static final String CONTACT_PROFILE = "/user";
    private static final String CONTACT_MY_DEPARTMENTS = "/user/depts";

}
