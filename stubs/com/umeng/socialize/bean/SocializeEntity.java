/*
 * Stand-in for com.umeng.socialize.bean.SocializeEntity of the Umeng social share SDK (not
 * served): the share service's descriptor, handed back with a share result.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {

    private final String descriptor;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
