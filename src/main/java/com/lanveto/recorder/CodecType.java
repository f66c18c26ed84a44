/*
 * Lists the supported audio codecs with their RTP payload type, SDP rtpmap text, media input
 * format name, file extension and sample rate. Static lookups map a payload type, given as a
 * string or a byte, or a file name to a constant, and getSdpPayloadForPortAndCodecs builds the SDP
 * body that the recorder sends in its 200 OK.
 */
package com.lanveto.recorder;

import com.xuggle.xuggler.IContainerFormat;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;

import org.apache.log4j.Logger;

public enum CodecType {
	
	G722(9, "G722/8000", "g722", "g722", 16000),
	ULAW(0, "PCMU/8000", "mulaw", "ul", 8000),
	ALAW(8, "PCMA/8000", "alaw", "al", 8000),
	G729(18, "G729/8000", "g729", "g729", 8000),
	/**
	 * DTMF_TONE shares ULAW's input format and ".ul" extension, but detectFromFileName checks ULAW
	 * first, so a ".ul" file is always read as ULAW.
	 */
	DTMF_TONE(101, "telephone-event/8000", "mulaw", "ul", 8000),
	WAV(1000, "s16le/8000", "wav", "wav", 8000);
	
	private int code;
	private int sampleRate;
	private String sdp;
	private IContainerFormat inputFormat;
	private String inputFormatString;
	private String fileExtension;
	private static final Logger logger = Logger.getLogger(CodecType.class);
	
	CodecType(int code, String sdpString, String inputFormat, String fileExtension, int sampleRate) {
		this.code = code;
		this.sdp = sdpString;
		this.inputFormatString = inputFormat;
		// Stored with a leading dot so it can be compared directly with the substring that
		// detectFromFileName cuts from the last '.' onward.
		this.fileExtension = "." + fileExtension;
		this.sampleRate = sampleRate;
	}

	public String getSdpMediaAttributeLine() {
		// For ULAW this gives "a=rtpmap:0 PCMU/8000\r\n".
		return String.format("a=rtpmap:%d %s\r\n", code, sdp);
	}

	public int getCode() {
		return code;
	}
	
	public int getSampleRate() {
		return sampleRate;
	}
	
	public IContainerFormat getInputFormat() {
		// Creates the format on first use and caches it on the constant. If make throws, the
		// method returns null. If setInputFormat throws, the object without its format set is
		// cached and returned.
		if (inputFormat == null) {
			try {
				inputFormat = IContainerFormat.make();
				inputFormat.setInputFormat(inputFormatString);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return inputFormat;
	}

	public String getFileExtension() {
		return fileExtension;
	}
	
	public static CodecType detectFromFileName(String fileName) {
		// Math.max handles names without a dot by comparing the whole name. "call.al" gives ".al"
		// and returns ALAW, while "call" matches nothing and returns null.
		String extension = fileName.substring(Math.max(0, fileName.lastIndexOf('.')));
		
		if (ULAW.fileExtension.equals(extension)) {
			return ULAW;
		} else if (ALAW.fileExtension.equals(extension)) {
			return ALAW;
		} else if (G722.fileExtension.equals(extension)) {
			return G722;
		} else if (G729.fileExtension.equals(extension)) {
			return G729;
		} else if (WAV.fileExtension.equals(extension)) {
			return WAV;
		}
		
		return null;
	}
	
	/**
	 * Get the type of codec according to what is used in SDP (SIP) streams.
	 * 
	 * @param stringCode the RTP payload type code as a string
	 * @throws UnsupportedEncodingException if the code is not a supported codec
	 */
	public static CodecType getCodecByCode(String stringCode) throws UnsupportedEncodingException {
		
		int code = -1;
		
		
		try { 
	        code = Integer.parseInt(stringCode); 
	    } catch(Exception e) { 
	    	logger.warn("Could not decode codec type: " + stringCode, e);
	    }
		
		switch (code) {
			case 0: return ULAW;
			case 8: return ALAW;
			case 9: return G722;
			case 18: return G729;
			case 101: return DTMF_TONE;
			default:
				throw new UnsupportedEncodingException("No support for: " + stringCode);
		}
	}
	
	/**
	 * Uses the same mapping as getCodecByCode. WAV's code 1000 does not fit in a byte, so neither
	 * lookup ever returns WAV.
	 */
	public static CodecType getCodecByByteCode(byte byteCode) throws UnsupportedEncodingException {
		switch (byteCode) {
			case 0: return ULAW;
			case 8: return ALAW;
			case 9: return G722;
			case 18: return G729;
			case 101: return DTMF_TONE;
			default:
				throw new UnsupportedEncodingException("No support for byteCode: " + byteCode);
		}
	}
	
	public static byte[] getSdpPayloadForPortAndCodecs(int port, String ipAddress, CodecType... codecTypes) {
		String codecCodes = "";
		String codecAttributes = "";

		HashSet<CodecType> usedCodecs = new HashSet<CodecType>();
		for (CodecType t : codecTypes) {
			// Duplicates are skipped but the first-seen order is kept. For example, port 4000 with
			// ULAW and ALAW gives "m=audio 4000 RTP/AVP 0 8" followed by one rtpmap line for each
			// codec.
			if (!usedCodecs.contains(t)) {
				codecCodes += t.getCode() + " ";
				codecAttributes += t.getSdpMediaAttributeLine();
				usedCodecs.add(t);
			}
		}
		
		codecCodes = codecCodes.trim() + "\r\n";

		StringBuilder sb = new StringBuilder();
		sb.append("v=0\r\n"); 
		sb.append("o=4855 13760799956958020 13760799956958020 IN IP4 " + ipAddress + "\r\n");
		sb.append("s=mysession session\r\n");
		sb.append("c=IN IP4 "+ipAddress+"\r\n");
		sb.append("t=0 0\r\n");
		sb.append("m=audio "); sb.append(port); sb.append(" RTP/AVP ");
		sb.append(codecCodes);
		sb.append(codecAttributes);
		sb.append("a=ptime:20\r\n");
		
		// getBytes with no argument encodes using the platform default charset.
		return sb.toString().getBytes();
	}
}
