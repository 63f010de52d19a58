package org.bellalia.common.net;

/**
 * A command as it arrived, with the id of the one who sent it.
 */
public class UscMessage {
	Object data;
	String from;

	public UscMessage(Object data, String from) {
		this.data = data;
		this.from = from;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getFrom() {
		return from;
	}

	@Override
	public String toString() {
		return "UscMessage [data=" + data + ", from=" + from + "]";
	}
}
