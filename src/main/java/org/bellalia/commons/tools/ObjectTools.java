/*
 * Converts objects to and from Java serialization bytes; reading passes every class named in the
 * stream through isAllowedClass before it is loaded, and JsonTools uses the same check.
 */
package org.bellalia.commons.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class ObjectTools {
	public static Object BytesToObjs(byte[] _ds) throws IOException,
			ClassNotFoundException {
		return BytesToObjs(_ds, 0, _ds.length);
	}

	public static Object BytesToObjs(byte[] _ds, int _offsets, int _length)
			throws IOException, ClassNotFoundException {
		ByteArrayInputStream istream = new ByteArrayInputStream(_ds, _offsets,
				_length);
		ObjectInputStream in = new ObjectInputStream(istream) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Runs for each class descriptor in the stream, nested field types included, so
				// one refused class stops the whole read.
				if (!isAllowedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "not allowed");
				}
				return super.resolveClass(desc);
			}
		};
		Object obj = in.readObject();
		in.close();
		return obj;
	}

	/** The classes read from the network: the project's own, the JDK's values and collections, and arrays of these or of primitives. */
	public static boolean isAllowedClass(String className) {
		// Array names lose their leading brackets: "[[Ljava.lang.String;" becomes
		// "java.lang.String;" and passes, while "[I" becomes empty and passes as a primitive
		// array.
		String name = className.replaceFirst("^\\[+(L|[ZBCSIJFD]$)", "");
		return name.isEmpty() || name.startsWith("org.bellalia.") || name.startsWith("com.bellalia.")
				|| name.startsWith("java.lang.") || name.startsWith("java.util.");
	}

	public static byte[] ObjToBytes(Object _o) throws IOException {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(ostream);
		out.writeObject(_o);
		// Closing flushes the stream's buffered data before the bytes are taken.
		out.close();
		return ostream.toByteArray();
	}

}
