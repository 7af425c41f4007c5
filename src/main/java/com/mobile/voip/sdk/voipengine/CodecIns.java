/*
 * Holds one codec description (name, payload type, clock rate, channel count and bitrate), with
 * defaults of h264, 102, 90000, 1 and 500000. SetPara is private, so from outside the values
 * change only through copy, and the accessors read them back.
 */
package com.mobile.voip.sdk.voipengine;

public class CodecIns {

    private String strCodecName_ = "h264";
    private int nPayloadType_ = 102;
    private int nClockrate_ = 90000;
    private int nChannels_ = 1;
    private int nNormal_bitrate_ = 500000;

    private void CodecIns(){}

    private void SetPara(String strCodecName, int nPayloadType, int nClockrate, int nChannels, int nbitrate){
        strCodecName_     = strCodecName;
        nPayloadType_     = nPayloadType;
        nClockrate_       = nClockrate;
        nChannels_        = nChannels;
        nNormal_bitrate_ = nbitrate;
    }

    /**
     * With the defaults this gives "h264,Type:102,clockrate:90000,channels:1,bitrate:500000".
     */
    public String toString(){
        String str = strCodecName_ + "," + "Type:"+nPayloadType_+","+"clockrate:"+nClockrate_+","+"channels:"+nChannels_+","+"bitrate:"+nNormal_bitrate_;
        return str;
    }

    /**
     * Copies every field from in and returns 0. On null it returns -1 and leaves the payload type
     * at -1, while the other fields keep their old values.
     */
    public int copy(CodecIns in){
        nPayloadType_ = -1;
        if(in != null){
            strCodecName_ = in.strCodecName_;
            nPayloadType_ = in.nPayloadType_;
            nClockrate_   = in.nClockrate_;
            nChannels_    = in.nChannels_;
            nNormal_bitrate_ = in.nNormal_bitrate_;
            return 0;
        }
        else{
            return -1;
        }
    }

    public String name(){
        return strCodecName_;
    }

    public int type(){
        return nPayloadType_;
    }

    public int clockrate(){
        return nClockrate_;
    }
    public int channels(){
        return nChannels_;
    }
    public int bitrate(){
        return nNormal_bitrate_;
    }
};
