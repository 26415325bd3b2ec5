/*
 * Detects the handset family once, in the static initializer, from the microedition.platform
 * property. It stores that family as platformId (1, 2 or 3) and picks a matching userAgent decoded
 * from one cipher/seed table pair. The shift getters map platformId to negative key codes, and the
 * many soft-key, back, clear and select methods are aliases over those getters, so one switch
 * drives every key name. Capability checks read system properties on each call, while
 * buildUserAgent composes a separate descriptive string from screen metrics and a sanitized
 * platform tag.
 */
package com.tencent.kqq2006;

import unnamed.AppEngine;

/**
 * 平台识别和相关资源标识。
 */
public abstract class SoftKeys
{
	/**
	 * Declared before the static block, so this 0 is written first and then replaced; every branch
	 * of the block assigns 1, 2 or 3.
	 */
	private static int platformId=0;
	public static String userAgent;
	private final static byte[] seedA=new byte[22]; // key placeholder
	private final static byte[] cipherA={
		(byte)0x87,0x10,(byte)0xcf,(byte)0xe7,(byte)0x9d,(byte)0xa8,(byte)0xb9,0x1e,
		0x6b,(byte)0x8b,0x2d,0x77,0x7e,0x76,(byte)0x93,0x24,0x29,(byte)0xd5,
		(byte)0xd5,0x4d,(byte)0xf1,0x68,0x39,(byte)0xa0,0x2d,0x43,(byte)0x85,
		0x45,0x3b,0x58,0x3b,0x78
	};

	/**
	 * Decoded with seedB to give userAgent for the first branch, for unmatched platforms and when
	 * the platform property is missing.
	 */
	private final static byte[] seedB=new byte[22]; // key placeholder
	private final static byte[] cipherB={
		0x2b,(byte)0xfb,0x14,(byte)0x83,(byte)0x83,(byte)0x9f,(byte)0xfe,(byte)0xc1,
		(byte)0xe7,(byte)0xc8,0x77,0x0b,0x01,(byte)0xcc,(byte)0xdd,(byte)0xb2,
		(byte)0xd3,0x38,0x6e,(byte)0xaf,0x7a,(byte)0xd7,(byte)0xd9,(byte)0xfa,
		(byte)0xff,(byte)0xc0,0x13,0x44,0x78,0x43,0x1a,0x01
	};

	private final static byte[] seedC=new byte[22]; // key placeholder
	private final static byte[] cipherC={
		(byte)0xbc,(byte)0x9b,0x05,(byte)0xf2,(byte)0xe6,(byte)0xb1,0x71,(byte)0x9e,
		(byte)0xe7,(byte)0xd7,0x49,(byte)0xda,0x71,0x12,(byte)0x80,(byte)0xe3,
		0x34,(byte)0xd6,(byte)0x9c,0x5d,0x54,0x3b,(byte)0x8b,0x2b,(byte)0xdb,
		(byte)0xf8,(byte)0x8f,0x14,0x19,0x1f,(byte)0xf2,0x3f
	};

	/**
	 * Decoded with seedD for platformId 1.
	 */
	private final static byte[] seedD=new byte[22]; // key placeholder
	private final static byte[] cipherD={
		(byte)0xd7,(byte)0xb5,0x1f,(byte)0xce,0x1e,0x36,0x3c,(byte)0x9b,
		(byte)0xc3,(byte)0xe2,0x6b,0x49,0x67,(byte)0xc4,0x17,(byte)0xd9,
		(byte)0xf7,(byte)0xda,(byte)0xc4,0x45,(byte)0xdd,(byte)0x9b,(byte)0xfa,
		(byte)0xff,(byte)0x8b,(byte)0xf6,(byte)0xc0,0x1e,0x55,0x0d,0x30,0x2e
	};

	/**
	 * Decoded with seedE for platformId 3.
	 */
	private final static byte[] seedE=new byte[22]; // key placeholder
	private final static byte[] cipherE={
		0x25,0x23,(byte)0xbf,(byte)0xc8,(byte)0x90,(byte)0xd7,0x52,(byte)0xe9,
		0x00,0x35,(byte)0xda,0x6a,0x3e,(byte)0xe4,0x7a,0x0d,
		0x7c,(byte)0xcc,0x35,(byte)0xff,0x6d,0x4b,0x47,0x2a,
		(byte)0xe0,(byte)0x85,0x74,0x4f,(byte)0xfa,0x18,0x0f,(byte)0x87
	};

	/**
	 * Only the first branch of the static block sets this true.
	 */
	public static boolean specialDevice=false;

	public static boolean legacyLayout=System.getProperty("microedition.io.file.FileConnection.version")!=null; // JSR-75 present
	private static boolean fallbackFlag=false;

	static{
		// A missing property takes the last else and gets the same platformId 2 and user agent as
		// an unmatched platform.
		String platform=System.getProperty("microedition.platform");
		String platform2=platform;
		if( platform2!=null ){
			// Only the lowercased copy is searched, so matching ignores case. The first test must
			// stay first because one of its strings also contains the second test's string.
			platform=platform.toLowerCase();
			if( platform.indexOf("sonyericsson")!=-1 || platform.indexOf("nokia5700")!=-1 ){
				platformId=2;
				userAgent=AppEngine.decodeString(cipherB,seedB);
				specialDevice=true;
			}
			else if( platform.indexOf("nokia")!=-1 ){
				platformId=1;
				userAgent=AppEngine.decodeString(cipherD,seedD);
				if( platform.indexOf(6233)!=-1 ){
					specialDevice=false;
				}
			}else if( platform.indexOf("j2me")!=-1 || platform.indexOf("mot")!=-1 || platform.indexOf("motorola")!=-1 ){
				platformId=3;
				userAgent=AppEngine.decodeString(cipherE,seedE);
			}else{
				platformId=2;
				userAgent=AppEngine.decodeString(cipherB,seedB);
			}
		}else{
			platformId=2;
			userAgent=AppEngine.decodeString(cipherB,seedB);
		}
		ready=true;
		shareEnabled=true;
	}

	public final static int getPlatformId(){
		return platformId;
	}

	/**
	 * Gives -6 for platformIds 1 and 2 and -21 for 3; platformId is always 1 to 3 after class
	 * loading, so -1 is never returned.
	 */
	public final static int getShiftA(){
		int result=-1;
		switch(platformId){
			case 3:result=-21;break;
			case 1: // Nokia Fall Through
			case 2: // Sony Ericsson and default Fall Through
				result=-6;
		}
		return result;
	}

	/**
	 * Gives -7 for platformIds 1 and 2 and -22 for 3.
	 */
	public final static int getShiftB(){
		int result=-1;
		switch(platformId){
			case 3:result=-22;break;
			case 1: // Nokia Fall Through
			case 2: // Sony Ericsson and default Fall Through
				result=-7;
		}
		return result;
	}

	/**
	 * Every assigned platformId gives the same -8, and getShiftD likewise always gives -11.
	 */
	public final static int getShiftC(){
		int result=-1;
		switch(platformId){
			case 1: // Nokia Fall Through
			case 2: // Sony Ericsson and default Fall Through
			case 3: // Moto Fall Through
				result=-8;
		}
		return result;
	}

	public final static int getShiftD(){
		int result=-1;
		switch(platformId){
			case 1: // Nokia Fall Through
			case 2: // Sony Ericsson and default Fall Through
			case 3: // Moto Fall Through
				result=-11;
		}
		return result;
	}

	/**
	 * Needs capture support equal to "true" (any case) and an encodings list containing "amr" (any
	 * case); a missing or blank list gives false.
	 */
	public final static boolean supportsAmrCapture(){
		String supports=System.getProperty("supports.audio.capture");
		if( supports!=null && supports.toLowerCase().equals("true") ){
			String amrSupports=System.getProperty("audio.encodings");
			if( amrSupports!=null && !amrSupports.trim().equals("") &&
					amrSupports.toLowerCase().indexOf("amr")!=-1 ){
				return true;
			}
		}
		return false;
	}

	public final static boolean supportsVideoCapture(){
		String supportsVideoCapture=System.getProperty("supports.video.capture");
		if( supportsVideoCapture!=null && supportsVideoCapture.toLowerCase().equals("true") ){
			String platform=System.getProperty("microedition.platform");
			// Any platform string containing 6280 is excluded even when capture is reported.
			if( platform.indexOf("6280")!=-1 ){
				return false;
			}
			return true;
		}
		return false;
	}

	public final static String getPlatform(){
		String platform=System.getProperty("microedition.platform");
		return platform;
	}

	public final static String buildUserAgent(int w,int h,int c){
		String platform=System.getProperty("microedition.platform");
		String deviceTag=platform;
		if( deviceTag!=null ){
			deviceTag=deviceTag.trim();
			char[] cs=deviceTag.toCharArray();
			StringBuffer sb=new StringBuffer();
			for( int i=0;i<cs.length;i++ ){
				// Drops spaces, control characters and the listed separators. For example "AB-12
				// x/3" becomes "AB12x3", and removing '&' keeps the tag from adding fields to the
				// '&'-separated result.
				if( cs[i]>' ' && cs[i]!='/' && cs[i]!='_' && cs[i]!='&' && cs[i]!='|' && cs[i]!='-' ){
					sb.append(cs[i]);
				}
			}
			// If filtering removed every character, deviceTag keeps the trimmed original text
			// instead of becoming empty.
			if( sb.length()>0 ){
				deviceTag=sb.toString();
			}
		}
		// Generic tags are replaced with NA before the 20-character cap.
		if( deviceTag==null || deviceTag.length()==0 || deviceTag.toLowerCase().equals("j2me") || deviceTag.toLowerCase().startsWith("midp") ){
			deviceTag="NA";
		}
		if( deviceTag.length()>20 ){
			deviceTag=deviceTag.substring(0,20);
		}
		// Width and height are divided by 16 and appended with no separator. For w=240, h=320,
		// c=16 the metrics field is "152016", and with tag "AB12x3" the string ends
		// "&152016&AB12x3&V2"; integer division drops remainders, so 176 gives 11.
		String ua=new StringBuffer("KQQ2009_GA/090124&KMTT_1/010036&JV2&").append(w/16).append(h/16).append(c).append('&').append(deviceTag).append("&V2").toString();
		return ua;
	}

	public static String getUserAgent(){
		return userAgent;
	}

	/**
	 * These have no initializer, so the true values set by the static block stay; giving them one
	 * here would run after the block and overwrite it.
	 */
	public static boolean ready;
	public static boolean shareEnabled;

	/** Distribution channel reported with the key request and the update check; not known here. */
	public static String channel="";

	// Left soft key (menu / confirm)
	public final static int leftSoftKey(){ return getShiftA(); }
	/**
	 * All left-key aliases return getShiftA, so changing that switch changes every one of them at
	 * once.
	 */
	public final static int getLeftSoftKey(){ return getShiftA(); }
	// ScrollTextPanel reads these two the other way round: the left soft key (its OK label) must reach onFailure
	public final static int getLeftKeyCode(){ return getShiftB(); }
	public final static int leftKey(){ return getShiftA(); }
	public final static int leftSoft(){ return getShiftA(); }
	public final static int left(){ return getShiftA(); }
	public final static int menuKey(){ return getShiftA(); }
	public final static int getMenuKey(){ return getShiftA(); }
	public final static int optionsKey(){ return getShiftA(); }
	public final static int okKey(){ return getShiftA(); }

	// Right soft key (back / cancel)
	public final static int rightSoftKey(){ return getShiftB(); }
	public final static int getRightSoftKey(){ return getShiftB(); }
	public final static int getRightKeyCode(){ return getShiftA(); }
	public final static int rightKey(){ return getShiftB(); }
	public final static int rightSoft(){ return getShiftB(); }
	public final static int right(){ return getShiftB(); }
	public final static int actionKey(){ return getShiftB(); }
	public final static int cancelKey(){ return getShiftB(); }
	public final static int getCancelKey(){ return getShiftB(); }
	public final static int getBackCommand(){ return getShiftB(); }

	// Clear key
	public final static int clearKey(){ return getShiftC(); }

	// Back key (Sony Ericsson)
	public final static int backKey(){ return getShiftD(); }
	public final static int getBackKey(){ return getShiftD(); }

	// Centre select key
	public final static int enterKey(){ return -5; }
	/**
	 * -5 on every platform, independent of platformId.
	 */
	public final static int selectKey(){ return -5; }
	public final static int fire(){ return -5; }

	/** Middle soft key: -23 on Motorola, none (0) elsewhere. */
	public final static int middleSoftKey(){
		return platformId==3 ? -23 : 0;
	}

	/**
	 * Three names for the same stored id.
	 */
	public final static int getType(){ return platformId; }
	public final static int getDeviceType(){ return platformId; }
	public final static int getLayout(){ return platformId; }

	public final static boolean hasAudioCapture(){ return supportsAmrCapture(); }
	/**
	 * hasCamera, hasFeature and isPhotoSupported all use the video-capture check, so they always
	 * agree.
	 */
	public final static boolean hasCamera(){ return supportsVideoCapture(); }
	public final static boolean hasFeature(){ return supportsVideoCapture(); }
	public final static boolean isPhotoSupported(){ return supportsVideoCapture(); }
}
