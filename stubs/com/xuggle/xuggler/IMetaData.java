/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): options handed to FFmpeg as an
 * AVDictionary when a container is opened.
 */
package com.xuggle.xuggler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.global.avutil;

public class IMetaData {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public static IMetaData make() {
		return new IMetaData();
	}

	public int setValue(String key, String value) {
		values.put(key, value);
		return 0;
	}

	AVDictionary toDictionary() {
		AVDictionary dictionary = new AVDictionary(null);
		for (Map.Entry<String, String> e : values.entrySet())
			avutil.av_dict_set(dictionary, e.getKey(), e.getValue(), 0);
		return dictionary;
	}
}
