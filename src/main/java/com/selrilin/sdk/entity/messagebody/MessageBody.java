/*
 * Common type for message bodies, which must be Parcelable and give their content as a string.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcelable;

public abstract class MessageBody implements Parcelable {

    public abstract String getContent();

}
