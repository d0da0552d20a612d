/*
 * Uses standard Java object streams, so every key and message must be Serializable. toObject can
 * rebuild only classes that are on the reader's class path, and otherwise throws
 * ClassNotFoundException.
 */
package com.zoho.mqueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns keys and messages into bytes for Kafka by Java serialization, and back. Null stays null.
 */
public class ObjectByteConverter {

	public static byte[] toByteArray(Object object) throws IOException {
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		// Read after the try has closed the stream, so buffered object data is already flushed
		// into the array.
		return bytes.toByteArray();
	}

	public static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
	}
}
