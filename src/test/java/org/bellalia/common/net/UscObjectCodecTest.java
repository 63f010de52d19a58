/*
 * Passes objects through the Netty encoder and decoder on embedded channels, without any socket. A
 * HashMap of strings must come out equal to what went in. A File, a class outside the protocol,
 * must be refused both by the decoder and by ObjectTools, which the side channel uses.
 */
package org.bellalia.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InvalidClassException;

import java.util.HashMap;

import org.bellalia.commons.tools.ObjectTools;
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
		// The encoder's whole output is read as a single ByteBuf and fed unchanged to the
		// receiver.
		ByteBuf wire = sender.readOutbound();
		receiver.writeInbound(wire);

		// The decoded map must equal the one that was sent, key and value alike.
		assertEquals(sent, receiver.readInbound());
	}

	@Test
	public void anObjectOfAClassOutsideTheProtocolIsNotRead() throws Exception {
		EmbeddedChannel sender = new EmbeddedChannel(new UscObjectEncoder());
		EmbeddedChannel receiver = new EmbeddedChannel(new UscObjectDecoder());
		sender.writeOutbound(new File("notes.txt"));
		ByteBuf wire = sender.readOutbound();

		// The decoder must throw while reading the File.
		assertThrows(Exception.class, () -> receiver.writeInbound(wire));
		// Nothing may be passed on after the failure, not even part of the object.
		assertTrue(receiver.inboundMessages().isEmpty());
		// the side channel reads its commands the same way
		assertThrows(InvalidClassException.class, () -> ObjectTools.BytesToObjs(ObjectTools.ObjToBytes(new File("notes.txt"))));
	}
}
