/*
 * Describes one media codec by name, payload type, clock rate, channel count and nominal bitrate,
 * starting from h264, type 102, 90000 Hz, one channel and 500000 bit/s. Other classes read it
 * through the one-line accessors, overwrite it with copy from another instance, and print it as a
 * comma-separated summary via toString.
 */
package com.fentara.sip.android;

public class CodecIns {

	private String strCodecName_;
	private int		nPayloadType_;
	private int nClockrate_;
	private int nChannels_;
	private int nNormal_bitrate_;
	
	public CodecIns(){
		strCodecName_ = "h264";
		nPayloadType_ = 102;
		nClockrate_  = 90000;
		nChannels_   = 1;
		nNormal_bitrate_ = 500*1000; 
	}
	
	private void CodecIns( ) {

	}
	
	private void SetPara( String strCodecName, int PayloadType,int clockrate, int channels, int nbitrate ) {
			strCodecName_	 = strCodecName;
			nPayloadType_	 = PayloadType;
			nClockrate_   = clockrate;
			nChannels_    = channels;
			nNormal_bitrate_ = nbitrate;
	}

	@Override
	public String toString() {
		return strCodecName_+",Type:"+nPayloadType_+",clockrate:"+nClockrate_
				+",channels:"+nChannels_+",bitrate:"+nNormal_bitrate_;
	}
	
	/**
	 * Returns 0 after taking all five fields from codec, or -1 when codec is null, in which case
	 * only the payload type changes, to -1, and the other fields keep their values.
	 */
	public int copy(CodecIns codec){
		int iRet = -1;
		nPayloadType_ = iRet;
		if (codec != null) {
			strCodecName_ = codec.strCodecName_;
			nPayloadType_ = codec.nPayloadType_;
			nClockrate_ = codec.nClockrate_;
			nChannels_ = codec.nChannels_;
			nNormal_bitrate_ = codec.nNormal_bitrate_;
			iRet = 0;
		}
		return iRet;
	}

	public String	name(){return  strCodecName_	;	}
	public int 		type(){return  nPayloadType_	;	}
	public int 		clockrate(){return  nClockrate_  ;	}
	public int 		channels(){return  nChannels_   ;	}
	public int 		bitrate(){return  nNormal_bitrate_;	}

}
