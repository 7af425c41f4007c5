package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A link card: title, web site, summary and icon link. Its content is the title.
 */
public class RichTextMessageBody extends MessageBody {

    private String title;
    private String webSite;
    private String summary;
    private String iconUrl;

    public RichTextMessageBody(String title, String webSite, String summary, String iconUrl) {
        this.title = title;
        this.webSite = webSite;
        this.summary = summary;
        this.iconUrl = iconUrl;
    }

    private RichTextMessageBody(Parcel in) {
        title = in.readString();
        webSite = in.readString();
        summary = in.readString();
        iconUrl = in.readString();
    }

    public static final Parcelable.Creator<RichTextMessageBody> CREATOR = new Parcelable.Creator<RichTextMessageBody>() {
        @Override
        public RichTextMessageBody createFromParcel(Parcel in) {
            return new RichTextMessageBody(in);
        }

        @Override
        public RichTextMessageBody[] newArray(int size) {
            return new RichTextMessageBody[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getWebSite() {
        return webSite;
    }

    public String getSummary() {
        return summary;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getContent() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(webSite);
        dest.writeString(summary);
        dest.writeString(iconUrl);
    }
}
