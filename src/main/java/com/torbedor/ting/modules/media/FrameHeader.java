/*
 * Mutable holder for five header fields of one MPEG audio frame, each a string of '0' and '1'
 * characters; the setters accept any string without checking its length or digits.
 */
package com.torbedor.ting.modules.media;

/**
 * Fields of an MPEG audio frame header, each kept as the string of binary digits cut out of the
 * 32-bit header by DurationToker.fillHeader, as the keys of the BitrateUtil tables.
 */
public class FrameHeader {

	/** 版本，2位："11" MPEG1，"10" MPEG2，"00" MPEG2.5 */
	private String versionID;

	/** 层，2位："11" Layer1，"10" Layer2，"01" Layer3 */
	private String layerIndex;

	/** 比特率索引，4位 */
	private String bitRate;

	/** 采样率索引，2位 */
	private String sampleRate;

	/** 声道模式，2位，"11"为单声道 */
	private String channelModel;

	/**
	 * Every field starts null, so a getter returns null until its setter has run.
	 */
	public FrameHeader() {
	}

	public String getVersionID() {
		return versionID;
	}

	public void setVersionID(String versionID) {
		this.versionID = versionID;
	}

	public String getLayerIndex() {
		return layerIndex;
	}

	public void setLayerIndex(String layerIndex) {
		this.layerIndex = layerIndex;
	}

	public String getBitRate() {
		return bitRate;
	}

	public void setBitRate(String bitRate) {
		this.bitRate = bitRate;
	}

	public String getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(String sampleRate) {
		this.sampleRate = sampleRate;
	}

	public String getChannelModel() {
		return channelModel;
	}

	public void setChannelModel(String channelModel) {
		this.channelModel = channelModel;
	}
}
