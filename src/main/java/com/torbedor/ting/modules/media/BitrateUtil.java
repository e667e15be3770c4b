/*
 * Looks up MPEG audio frame properties from two-character bit strings taken out of a parsed
 * FrameHeader: side-information size, samples per frame, sample rate and bitrate. The constructor
 * fills five nested maps once. Each getter picks an inner map by one header field, then reads it
 * by the version bits, or by the layer bits for bitrates. Values come back as decimal strings,
 * which callers parse with Integer.valueOf. A header field with no matching key makes the outer
 * lookup return null, and the second get then throws NullPointerException.
 */
package com.torbedor.ting.modules.media;

import java.util.HashMap;
import java.util.Map;

public class BitrateUtil {

	/**
	 * Version bit pairs compared in getBitrate: "11" selects mpegMap_1, while "10" and "00" share
	 * mpegMap_2.
	 */
	private final String MPEG_1 = "11";

	private final String MPEG_2 = "10";

	private final String MPEG_2_5 = "00";

	private final String Layer_1 = "11";

	private final String Layer_2 = "10";

	private final String Layer_3 = "01";

	private final String sample_index_0 = "00";

	private final String sample_index_1 = "01";

	private final String sample_index_2 = "10";

	private final String channel_model1 = "00";

	private final String channel_model2 = "01";

	private final String channel_model3 = "10";

	private final String channel_model4 = "11";

	/**
	 * Outer key is the channel-mode bits and inner key the version bits. The value is the byte
	 * count that DurationToker skips after the 4-byte frame header before looking for its tag.
	 * Mode "11" has its own smaller values; the other three modes share one inner map.
	 */
	private final Map<String, Map<String, String>> sideInfoMap = new HashMap<String, Map<String, String>>();

	/**
	 * Bitrate table for version "11": the outer key is the bitrate-index bits "0001" to "1110",
	 * the inner key the layer bits, and the value is in kbit/s.
	 */
	private final Map<String, Map<String, String>> mpegMap_1 = new HashMap<String, Map<String, String>>();

	/**
	 * Same layout, used for versions "10" and "00"; in every row the layer "10" and "01" columns
	 * hold equal values.
	 */
	private final Map<String, Map<String, String>> mpegMap_2 = new HashMap<String, Map<String, String>>();

	/**
	 * Outer key is the sample-rate bits "00", "01" or "10", inner key the version bits, and the
	 * value is in Hz; there is no "11" row.
	 */
	private final Map<String, Map<String, String>> sampleMap = new HashMap<String, Map<String, String>>();

	/**
	 * Outer key is the layer bits and inner key the version bits; there is no row for layer "00".
	 */
	private final Map<String, Map<String, String>> sampleCountMap = new HashMap<String, Map<String, String>>();

	/**
	 * Only builds an instance; the extra init_mpegMap_1 call replaces each inner map with an equal
	 * copy.
	 */
	public static void main(String[] args) {
		BitrateUtil butil = new BitrateUtil();
		butil.init_mpegMap_1();
	}

	/**
	 * Both init methods must run before any getter is used, because the getters only read the
	 * maps.
	 */
	public BitrateUtil() {
		init_mpegMap_1();
		init_mpegMap_2();
	}

	/**
	 * Reads the channel mode first, then the version. Example: channel "11" with version "11"
	 * gives "17", and channel "01" with version "10" gives "17".
	 */
	public String getSideInfo(FrameHeader frameHeader) {
		Map<String, String> sideTemp = sideInfoMap.get(frameHeader.getChannelModel());
		return sideTemp.get(frameHeader.getVersionID());
	}

	/**
	 * Example: layer "01" with version "11" gives "1152", and with version "10" gives "576".
	 */
	public String getSampleCount(FrameHeader fHeader) {
		Map<String, String> smaleCount = sampleCountMap.get(fHeader.getLayerIndex());
		return smaleCount.get(fHeader.getVersionID());
	}

	/**
	 * Example: sample bits "00" with version "10" give "22050".
	 */
	public String getSampleRate(FrameHeader fHeader) {
		Map<String, String> sample = sampleMap.get(fHeader.getSampleRate());
		return sample.get(fHeader.getVersionID());
	}

	/**
	 * Bitrate indexes "0000" and "1111" have no table rows, so they are answered with "32" before
	 * any lookup. A version of "01" matches no branch and yields "". Example: version "11", index
	 * "1001", layer "01" reads mpegMap_1 row "1001" and returns "128".
	 */
	public String getBitrate(FrameHeader fHeader) {
		String bitrate;
		if (fHeader.getBitRate().equals("0000") || fHeader.getBitRate().equals("1111")) {
			bitrate = "32";
		}  else if (MPEG_1.equals(fHeader.getVersionID())) {
			Map<String, String> bitMap = mpegMap_1.get(fHeader.getBitRate());
			bitrate = bitMap.get(fHeader.getLayerIndex());
		} else if (MPEG_2.equals(fHeader.getVersionID())
				|| MPEG_2_5.equals(fHeader.getVersionID())) {
			// Example: version "10", index "1001", layer "01" returns "80".
			Map<String, String> bitMap = mpegMap_2.get(fHeader.getBitRate());
			bitrate = bitMap.get(fHeader.getLayerIndex());
		} else {
			bitrate = "";
		}
		return bitrate;
	}

	/**
	 * Fills sideInfoMap, sampleCountMap and sampleMap as well as mpegMap_1.
	 */
	public void init_mpegMap_1() {
		// One inner map object is stored under three channel-mode keys, so a change made through
		// one key shows through all three.
		HashMap<String, String> side = new HashMap<String, String>();
		side.put("11", "32");
		side.put("10", "17");
		side.put("00", "17");
		sideInfoMap.put("00", side);
		sideInfoMap.put("01", side);
		sideInfoMap.put("10", side);

		side = new HashMap<String, String>();
		side.put("11", "17");
		side.put("10", "9");
		side.put("00", "9");
		sideInfoMap.put("11", side);

		// In the layer "11" and "10" rows, all three versions get the same count; only the layer
		// "01" row below varies by version.
		HashMap<String, String> sampleCount = new HashMap<String, String>();
		sampleCount.put("11", "384");
		sampleCount.put("10", "384");
		sampleCount.put("00", "384");
		sampleCountMap.put("11", sampleCount);

		sampleCount = new HashMap<String, String>();
		sampleCount.put("11", "1152");
		sampleCount.put("10", "1152");
		sampleCount.put("00", "1152");
		sampleCountMap.put("10", sampleCount);

		sampleCount = new HashMap<String, String>();
		sampleCount.put("11", "1152");
		sampleCount.put("10", "576");
		sampleCount.put("00", "576");
		sampleCountMap.put("01", sampleCount);

		// Each sample-rate row halves from version "11" to "10" and again to "00", e.g. 48000,
		// 24000, 12000.
		HashMap<String, String> sample = new HashMap<String, String>();
		sample.put("11", "44100");
		sample.put("10", "22050");
		sample.put("00", "11025");
		sampleMap.put("00", sample);

		sample = new HashMap<String, String>();
		sample.put("11", "48000");
		sample.put("10", "24000");
		sample.put("00", "12000");
		sampleMap.put("01", sample);

		sample = new HashMap<String, String>();
		sample.put("11", "32000");
		sample.put("10", "16000");
		sample.put("00", "8000");
		sampleMap.put("10", sample);

		// Rows go in by ascending bitrate index with inner keys "11", "10", "01"; no row exists
		// for "0000" or "1111".
		HashMap<String, String> temp = new HashMap<String, String>();
		temp.put("11", "32");
		temp.put("10", "32");
		temp.put("01", "32");
		mpegMap_1.put("0001", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "64");
		temp.put("10", "48");
		temp.put("01", "40");
		mpegMap_1.put("0010", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "96");
		temp.put("10", "56");
		temp.put("01", "48");
		mpegMap_1.put("0011", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "128");
		temp.put("10", "64");
		temp.put("01", "56");
		mpegMap_1.put("0100", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "160");
		temp.put("10", "80");
		temp.put("01", "64");
		mpegMap_1.put("0101", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "192");
		temp.put("10", "96");
		temp.put("01", "80");
		mpegMap_1.put("0110", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "224");
		temp.put("10", "112");
		temp.put("01", "96");
		mpegMap_1.put("0111", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "256");
		temp.put("10", "128");
		temp.put("01", "112");
		mpegMap_1.put("1000", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "288");
		temp.put("10", "160");
		temp.put("01", "128");
		mpegMap_1.put("1001", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "320");
		temp.put("10", "192");
		temp.put("01", "160");
		mpegMap_1.put("1010", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "352");
		temp.put("10", "224");
		temp.put("01", "192");
		mpegMap_1.put("1011", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "384");
		temp.put("10", "256");
		temp.put("01", "224");
		mpegMap_1.put("1100", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "416");
		temp.put("10", "320");
		temp.put("01", "256");
		mpegMap_1.put("1101", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "448");
		temp.put("10", "384");
		temp.put("01", "320");
		mpegMap_1.put("1110", temp);
	}

	/**
	 * Fills only mpegMap_2, the table that getBitrate reads for versions "10" and "00".
	 */
	public void init_mpegMap_2() {
		HashMap<String, String> temp = new HashMap<String, String>();
		temp.put("11", "32");
		temp.put("10", "8");
		temp.put("01", "8");
		mpegMap_2.put("0001", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "48");
		temp.put("10", "16");
		temp.put("01", "16");
		mpegMap_2.put("0010", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "56");
		temp.put("10", "24");
		temp.put("01", "24");
		mpegMap_2.put("0011", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "64");
		temp.put("10", "32");
		temp.put("01", "32");
		mpegMap_2.put("0100", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "80");
		temp.put("10", "40");
		temp.put("01", "40");
		mpegMap_2.put("0101", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "96");
		temp.put("10", "48");
		temp.put("01", "48");
		mpegMap_2.put("0110", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "112");
		temp.put("10", "56");
		temp.put("01", "56");
		mpegMap_2.put("0111", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "128");
		temp.put("10", "64");
		temp.put("01", "64");
		mpegMap_2.put("1000", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "144");
		temp.put("10", "80");
		temp.put("01", "80");
		mpegMap_2.put("1001", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "160");
		temp.put("10", "96");
		temp.put("01", "96");
		mpegMap_2.put("1010", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "176");
		temp.put("10", "112");
		temp.put("01", "112");
		mpegMap_2.put("1011", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "192");
		temp.put("10", "128");
		temp.put("01", "128");
		mpegMap_2.put("1100", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "224");
		temp.put("10", "144");
		temp.put("01", "144");
		mpegMap_2.put("1101", temp);

		temp = new HashMap<String, String>();
		temp.put("11", "256");
		temp.put("10", "160");
		temp.put("01", "160");
		mpegMap_2.put("1110", temp);
	}
}
