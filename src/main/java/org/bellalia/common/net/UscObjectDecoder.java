package org.bellalia.common.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.util.CharsetUtil;

import org.bellalia.commons.tools.ObjectTools;

import java.util.Arrays;
import java.util.List;

public class UscObjectDecoder extends MessageToMessageDecoder<Object> {

    /** The largest object or frame read from a peer. */
    static final int MAX_OBJECT_SIZE = 64 * 1024 * 1024;

    MyObjectDecoder myObjectDecoder = new MyObjectDecoder(MAX_OBJECT_SIZE, allowedClassResolver());

    /** Resolves only the classes that ObjectTools allows from the network. */
    static ClassResolver allowedClassResolver() {
        final ClassResolver resolver = ClassResolvers.weakCachingConcurrentResolver(null);
        return className -> {
            if (!ObjectTools.isAllowedClass(className)) {
                // an unchecked exception: the decoder falls back to any class on a ClassNotFoundException
                throw new IllegalStateException("class not allowed: " + className);
            }
            return resolver.resolve(className);
        };
    }

    UscObjectDecoder() {

    }

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, Object data, List<Object> list) throws Exception {
        if (data instanceof ByteBuf) {
            ByteBuf b = (ByteBuf) data;
            boolean json_string = false;
            if (b.readableBytes() > 4) {
                b.readerIndex(4); // skip the lenghts
                if (b.readableBytes() > 16) { // if the length is bigger then json_header
                    byte[] json_header = new byte[16];
                    b.readBytes(json_header, 0, 16);
                    byte[] header = new byte[]{-128, 41, -127, 9, 28, 41, 81, -52, -59, 66, 110, 66, 70, 87, 80, 108}; // this is the header we use for json string
                    if (Arrays.equals(json_header, header)) { // if json_header is the same as our header
                        json_string = true; // were good then
                    }
                }
            }

            if (json_string) {
                list.add(b.toString(CharsetUtil.UTF_8));
            } else {
                b.readerIndex(0); // this is not json string, probably a serialized content, lets read this correctly
                list.add(myObjectDecoder._decode(channelHandlerContext, b));
            }
        }
    }

    class MyObjectDecoder extends ObjectDecoder {
        public MyObjectDecoder(ClassResolver classResolver) {
            super(classResolver);
        }

        MyObjectDecoder(int maxObjectSize, ClassResolver classResolver) {
            super(maxObjectSize, classResolver);
        }

        public Object _decode(ChannelHandlerContext channelHandlerContext, ByteBuf in) throws Exception {
            return super.decode(channelHandlerContext, in);
        }

    }
}
