/*
 * Saves objects to files and loads them back with Java serialization. SuckJavaSerialization
 * handles the bytes and StreamToolkit handles the file, and both directions hold the whole content
 * in memory at once.
 */
package com.torbedor.ting.modules.data;

import com.torbedor.componments.practise4zhangyue.SuckJavaSerialization;
import com.torbedor.ting.base.io.StreamToolkit;
import com.torbedor.ting.base.log.LogRoot;

/**
 * 对象序列化到文件、从文件反序列化（Java序列化）
 */
public class SerializationToolkit {

	/**
	 * Reads the file and deserializes the object in it. A file that cannot be read throws; a file
	 * whose content cannot be deserialized, or holds no object of the given class, gives null, so
	 * callers can tell bad data from a missing file.
	 */
	public static <T> T readObject(Class<T> cls, String path) throws Exception {
		byte[] raw = StreamToolkit.readRawFromFile(path);
		Object obj;
		try {
			// Decoded as Object so that a wrong type is reported by the check below rather than by
			// the decoder.
			obj = SuckJavaSerialization.deserialize(Object.class, raw);
		} catch (Exception ex) {
			LogRoot.warn("tr", "SerializationToolkit.readObject: bad data in " + path);
			LogRoot.error("tr", ex);
			return null;
		}
		// isInstance is false for null, so a file holding a serialized null also gives null.
		if (!cls.isInstance(obj)) {
			LogRoot.warn("tr", "SerializationToolkit.readObject: no " + cls.getName() + " in " + path);
			return null;
		}
		return cls.cast(obj);
	}

	/**
	 * The object is serialized in memory first, so a failure to serialize leaves the file as it
	 * was.
	 */
	public static void saveObject(Object obj, String path) throws Exception {
		byte[] raw = SuckJavaSerialization.serialize(obj);
		StreamToolkit.writeRawToFile(raw, path);
	}
}
