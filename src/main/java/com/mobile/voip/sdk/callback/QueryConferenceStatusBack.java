/*
 * Reports a queried conference's members, or an integer error code on failure.
 */
package com.mobile.voip.sdk.callback;

import com.mobile.voip.sdk.model.Member;

import java.util.List;

public interface QueryConferenceStatusBack {
    void onSuccess(List<Member> members);
    void onFail(int err);
}
