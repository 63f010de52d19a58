/*
 * Encodes outgoing messages in one of two ways. A string starting with jsonstring becomes raw
 * UTF-8 bytes with no length prefix. Any other message is cast to Serializable and written by
 * Netty's ObjectEncoder, whose output begins with a 4-byte length.
 */
package org.bellalia.common.net;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.util.CharsetUtil;

import java.io.Serializable;
import java.nio.CharBuffer;
import java.util.List;

public class UscObjectEncoder extends MessageToMessageEncoder<Object> {

    MyObjectEncoder objectEncoder = new MyObjectEncoder();

    UscObjectEncoder() {

    }

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, Object data, List<Object> list) throws Exception {
        if (data instanceof String && ((String) data).startsWith("jsonstring")) {
            CharSequence mes = (CharSequence) data;
            list.add(ByteBufUtil.encodeString(channelHandlerContext.alloc(), CharBuffer.wrap(mes), CharsetUtil.UTF_8));
        } else {
            ByteBuf buff = channelHandlerContext.alloc().buffer();
            // A message that is not Serializable fails here with a ClassCastException.
            objectEncoder._encode(channelHandlerContext, (Serializable) data, buff);
            list.add(buff);
        }
    }

    /**
     * Exists only to make ObjectEncoder's protected encode callable from the outer class.
     */
    class MyObjectEncoder extends ObjectEncoder {
        public MyObjectEncoder() {

        }

        public void _encode(ChannelHandlerContext ctx, Serializable msg, ByteBuf out) throws Exception {
            super.encode(ctx, msg, out);
        }
    }
}
