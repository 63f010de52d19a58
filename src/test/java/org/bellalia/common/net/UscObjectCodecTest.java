package org.bellalia.common.net;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

public class UscObjectCodecTest {

	@Test
	public void aSerializedObjectCrossesTheWireWhole() {
		EmbeddedChannel sender = new EmbeddedChannel(new UscObjectEncoder());
		EmbeddedChannel receiver = new EmbeddedChannel(new UscObjectDecoder());
		HashMap<String, String> sent = new HashMap<String, String>();
		sent.put("name", "student 1");

		sender.writeOutbound(sent);
		ByteBuf wire = sender.readOutbound();
		receiver.writeInbound(wire);

		assertEquals(sent, receiver.readInbound());
	}
}
