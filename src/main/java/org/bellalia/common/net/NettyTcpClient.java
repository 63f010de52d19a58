/*
 * Keeps one Netty TCP connection to a remote host, opened when the object is built, and exchanges
 * Java-serialized objects over it. Received objects go to the onMessageArrived observers along
 * with the sender's IP. Exceptions, an inactive channel, or a reader-idle period whose ping fails
 * all raise onConnectionTimesOut with the remote IP, unless the controller reports the network
 * busy. Thumbnail and file-transfer commands skip the channel and go over a new blocking socket to
 * port + 1. There they are framed as an int length, the serialized command, then the raw payload.
 */
package org.bellalia.common.net;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Slf4JLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandFileSend;
import org.bellalia.common.commands.CommandFileTransfer;
import org.bellalia.common.commands.CommandThumbnailStream;
import org.bellalia.commons.tools.ObjectTools;
import org.bellalia.commons.tools.UscObservable;

public class NettyTcpClient {
	static Logger log = LoggerFactory.getLogger(NettyTcpClient.class);

	private Channel channel;

	/**
	 * Observers get the remote IP as a String when the channel is treated as lost.
	 */
	private UscObservable onConnectionTimesOut = new UscObservable();

	/**
	 * Observers get a HashMap holding the decoded object under the key "commnad" and the sender
	 * IP, with any '/' removed, under "address".
	 */
	private UscObservable onMessageArrived = new UscObservable();

	EventLoopGroup workerGroup = new NioEventLoopGroup();

	private final SimpleConnectionManager simpleConnectionManager; // gives access
																	// to the
																	// network
																	// state.

	private final String ipAddress;

	private final int port;
	/**
	 * An empty value lets the OS choose the local interface; otherwise connect() binds to this
	 * address with ephemeral port 0.
	 */
	private String localAddress;
	private Bootstrap bootstrap = null;

	public UscObservable getOnConnectionTimesOut() {
		return onConnectionTimesOut;
	}

	public void setOnConnectionTimesOut(UscObservable onConnectionTimesOut) {
		this.onConnectionTimesOut = onConnectionTimesOut;
	}

	public UscObservable getOnMessageArrived() {
		return onMessageArrived;
	}

	public void setOnMessageArrived(UscObservable onMessageArrived) {
		this.onMessageArrived = onMessageArrived;
	}

	public int getPort() {
		return port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public NettyTcpClient(String ipAddress, int port, SimpleConnectionManager simpleConnectionManager) throws InterruptedException {
		this(ipAddress, port, simpleConnectionManager, "");
	}

	public NettyTcpClient(String ipAddress, int port, SimpleConnectionManager simpleConnectionManager, String localAddress)
			throws InterruptedException {

		this.simpleConnectionManager = simpleConnectionManager;
		// This sets Netty's logger factory process-wide, not just for this client.
		InternalLoggerFactory.setDefaultFactory(new Slf4JLoggerFactory());
		this.ipAddress = ipAddress;
		this.port = port;
		this.localAddress = localAddress;
		Bootstrap b = new Bootstrap();

		bootstrap = b;
		b.group(workerGroup);

		b.channel(NioSocketChannel.class);
		b.option(ChannelOption.SO_KEEPALIVE, true);
		b.handler(new ChannelInitializer<SocketChannel>() {
			@Override
			public void initChannel(SocketChannel ch) throws Exception {
				// READER_IDLE fires after 60 s with no reads and WRITER_IDLE after 25 s with no
				// writes; 0 disables the all-idle timer. The decoder must come before
				// CommandHandler so the handler receives objects rather than bytes.
				ch.pipeline().addLast("idleStateHandler", new IdleStateHandler(60, 25, 0));
				ch.pipeline().addLast("objectencoder", new ObjectEncoder());
				ch.pipeline().addLast("objectdecoder", new ObjectDecoder(UscObjectDecoder.MAX_OBJECT_SIZE, UscObjectDecoder.allowedClassResolver()));
				ch.pipeline().addLast("commandHandler", new CommandHandler());
			}

		});

		// Connects in the constructor and blocks until the attempt ends; the boolean result is
		// discarded here.
		connect();

	}

	/**
	 * Each call builds a new connection from the shared bootstrap and replaces the channel field.
	 * It returns true only if the resulting channel is active.
	 */
	public boolean connect() throws InterruptedException {
		ChannelFuture binded;
		if (StringUtils.isEmpty(localAddress))
			binded = bootstrap.connect(new InetSocketAddress(ipAddress, port));
		else
			binded = bootstrap.connect(new InetSocketAddress(ipAddress, port), new InetSocketAddress(localAddress, 0));

		// awaitUninterruptibly waits through interrupts, and the channel is taken even when the
		// connect attempt failed.
		channel = binded.awaitUninterruptibly().channel();

		try {
			InetSocketAddress localSocket = (InetSocketAddress) channel.localAddress();
			if (localSocket != null) {
				String myAddress = StringUtils.replace(localSocket.getAddress().getHostAddress(), "/", "");
				// Publishes this side's IP to the shared controller so other code can read it.
				simpleConnectionManager.classControlerBase.localAddress = myAddress;
			}
		} catch (Exception e) {
			// A failure while reading the local address is only logged and does not affect the
			// return value.
			log.error("", e);
		}

		if (channel.isActive()) {
			log.debug("Connected  " + ipAddress + " port " + port);
			return true;
		} else {
			// On failure the only reaction is to log once the channel's close completes.
			channel.closeFuture().addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					log.error("Channel closed");
				}
			});
			return false;
		}
	}

	public class CommandHandler extends ChannelInboundHandlerAdapter {

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			HashMap m;
			try {
				m = new HashMap();
				// A message that is not Serializable throws ClassCastException here; it is logged
				// and the message is dropped.
				m.put("commnad", (Serializable) msg);
				m.put("address", StringUtils.replace(((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress(), "/", ""));
				onMessageArrived.notifyObservers(m);
			} catch (Exception e) {
				log.error("", e);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			log.error("", cause);

			// While the network is busy the exception is only logged and the channel stays open.
			if (simpleConnectionManager.getClassControlerBase().isNetworkBusy()) {
				log.warn("network busy, exceptionCaught, ignoring exceptionCaught " + cause.toString());
				return;
			}

			ctx.close();

			notifyChannelClosed(ctx.channel());

		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			super.channelInactive(ctx);
			log.error("channelInactive");

			// The super call runs first, so the inactive event still propagates even when the
			// notification is skipped.
			if (simpleConnectionManager.getClassControlerBase().isNetworkBusy()) {
				log.warn("network busy, channelInactive, ignoring channelInactive");
				return;
			}

			notifyChannelClosed(ctx.channel());

		}

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			if (evt instanceof IdleStateEvent) {
				IdleStateEvent e = (IdleStateEvent) evt;
				if (e.state() == IdleState.READER_IDLE) {
					log.info("teacher is idle");

					if (simpleConnectionManager.getClassControlerBase().isNetworkBusy()) {
						log.warn("network busy, heart beat not recieved on time, ignoring keepalive");
						return;
					}

					// A missed read is confirmed with a ping to port + 1 before the connection is
					// given up; only a failed ping notifies observers and closes the channel.
					InetSocketAddress a = (InetSocketAddress) ctx.channel().remoteAddress();
					String remoteIp = a.getAddress().getHostAddress();
					boolean result = doPing(remoteIp);

					if (result)// we are good
						return;

					Channel ch = ctx.channel();

					notifyChannelClosed(ch);
					ctx.channel().close();
				} else if (e.state() == IdleState.WRITER_IDLE) {
					// The String "hbc" is serialized by ObjectEncoder like any other object and
					// serves as the heartbeat.
					ctx.channel().writeAndFlush("hbc");
				} else if (e.state() == IdleState.ALL_IDLE) {
					log.debug("All idle, sending heartbeat");
					ctx.channel().writeAndFlush("hbc");
				}
			}
			// Every event, idle or not, is passed on to later handlers.
			super.userEventTriggered(ctx, evt);
		}
	}

	private void notifyChannelClosed(Channel ch) {
		// The cast assumes the channel has an InetSocketAddress remote address.
		InetSocketAddress remoteAddress = (InetSocketAddress) ch.remoteAddress();
		String remoteIp = remoteAddress.getAddress().getHostAddress();

		onConnectionTimesOut.notifyObservers(remoteIp);
	}

	/**
	 * Sends on a separate socket to port + 1 (port 5000 gives 5001). The image bytes are detached
	 * and set to null before serializing, so the command travels without them and the image
	 * follows as a raw tail. For example, a 300-byte command is written as the int 300, those 300
	 * bytes, then the image bytes. The stream object keeps a null image after this call, and
	 * errors are logged rather than thrown.
	 */
	private void handleThumbnail(CommandThumbnailStream stream) throws UnknownHostException, IOException {

		Socket socket = null;

		try {
			byte[] imageBytes = (byte[]) stream.getImageBytes();
			stream.setImageBytes(null);
			socket = new Socket(ipAddress, port + 1);

			byte[] commandBytes = ObjectTools.ObjToBytes(stream);
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			int length = commandBytes.length;
			dos.writeInt(length);
			dos.write(commandBytes);
			IOUtils.copy(new ByteArrayInputStream(imageBytes), dos);
			dos.flush();
		} catch (Exception e) {
			log.error("", e);
		} finally {
			if (socket != null)
				try {
					socket.close();
				} catch (Exception e2) {
					log.error("", e2);
				}
		}

	}

	/**
	 * Thumbnail and file-transfer commands take the side socket; everything else is written to the
	 * Netty channel. Every path returns null.
	 */
	public Object send(Object command, HashMap<String, String> initParams, boolean readLine) throws UnknownHostException, IOException {
		if (command instanceof CommandThumbnailStream) {
			handleThumbnail((CommandThumbnailStream) command);
			return null;
		}

		if (command instanceof CommandFileTransfer) {
			handleCommandFileTransfer((CommandFileTransfer) command, ipAddress);
			return null;
		}

		// Blocks until the write finishes; a failed write is only logged, so the caller gets no
		// signal of it.
		boolean success = channel.writeAndFlush(command).awaitUninterruptibly().isSuccess();
		if (!success) {
			log.error("write failed: " + command.getClass().getCanonicalName());
		}

		return null;
	}

	public void close() {
		channel.close();
		return;
	}

	public boolean isClosed() {
		return !channel.isOpen();
	}

	/**
	 * Writes the same length-prefixed header as handleThumbnail. For CommandFileSend, the helper
	 * then streams the file contents over the same socket and output stream.
	 */
	private void handleCommandFileTransfer(CommandFileTransfer command, String ipAddress) throws UnknownHostException, IOException {

		Socket socket = null;
		try {
			socket = new Socket(ipAddress, port + 1);
			byte[] commandBytes = ObjectTools.ObjToBytes(command);
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			int length = commandBytes.length;
			dos.writeInt(length);
			dos.write(commandBytes);

			if (command instanceof CommandFileSend) {
				// send file.

				UscNetworkClientHelper.handleCommandSendFile(command, socket, dos, -1, null, simpleConnectionManager.classControlerBase);

			}

			dos.flush();
			try {
				// The data stream is closed before the finally block closes the socket.
				dos.close();
			} catch (Exception e2) {
				log.error("", e2);
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			if (socket != null)
				try {
					socket.close();
				} catch (Exception e2) {
					log.error("", e2);
				}
		}
	}

	public boolean doPing(String remoteIp) {
		// Uses the side-channel port, port + 1, not the Netty port.
		return UscNetworkClientHelper.ping(remoteIp, port + 1);
	}

}
