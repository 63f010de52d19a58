package org.bellalia.commons.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectTools {
	public static Object BytesToObjs(byte[] _ds) throws IOException,
			ClassNotFoundException {
		return BytesToObjs(_ds, 0, _ds.length);
	}

	public static Object BytesToObjs(byte[] _ds, int _offsets, int _length)
			throws IOException, ClassNotFoundException {
		ByteArrayInputStream istream = new ByteArrayInputStream(_ds, _offsets,
				_length);
		ObjectInputStream in = new ObjectInputStream(istream);
		Object obj = in.readObject();
		in.close();
		return obj;
	}

	public static byte[] ObjToBytes(Object _o) throws IOException {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(ostream);
		out.writeObject(_o);
		out.close();
		return ostream.toByteArray();
	}

}
