/*
 * Group event that carries nothing beyond the group id held by GroupInfo.
 */
package com.selrilin.sdk.entity.groupinfo;

public class ExitGroupMessage extends GroupInfo {

    public ExitGroupMessage(String groupId) {
        super(groupId);
    }
}
