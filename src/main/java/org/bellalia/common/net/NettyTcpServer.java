/*
 * Runs a Netty TCP server that accepts client connections, decodes length-framed objects and hands
 * each one, tagged with the sender's IP, to onMessageArrived observers. A client becomes
 * addressable once it sends a handshake: its channel is stored in channels under its remote IP,
 * and send() later reaches it by resolving a user id to an IP through the Repository. Bulk traffic
 * (file send/collect and network tests) bypasses the Netty channel and uses a new blocking socket
 * to the client's port tcpPort + 1, which liveness pings also use. Idle timers drive heartbeats
 * and dead-client detection, and a background sweep closes ready channels whose IP no longer maps
 * to a Repository client.
 */
package org.bellalia.common.net;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Slf4JLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.commands.CommandFileCollect;
import org.bellalia.common.commands.CommandFileSend;
import org.bellalia.common.commands.CommandFileTransfer;
import org.bellalia.common.commands.CommandHandshake;
import org.bellalia.common.commands.CommandSendConfig;
import org.bellalia.common.commands.CommandTestNetwork;
import org.bellalia.common.model.Repository;
import org.bellalia.common.teacher.ConnectionsLimiterManger;
import org.bellalia.commons.tools.JsonTools;
import org.bellalia.commons.tools.ObjectTools;
import org.bellalia.commons.tools.OutputStreamWithProgress;
import org.bellalia.commons.tools.UscObservable;

public class NettyTcpServer {

	static Logger log = LoggerFactory.getLogger(NettyTcpServer.class);
	private static final byte[] LENGTH_PLACEHOLDER = new byte[4];

	/**
	 * Receives a HashMap whose "commnad" key holds the decoded object and whose "address" key
	 * holds the sender's IP without any "/".
	 */
	private UscObservable onMessageArrived = new UscObservable();

	/**
	 * Receives the remote IP string whenever a channel is treated as lost: closed or failing at
	 * send time, failed idle ping, exception or inactivity (the last three are suppressed while
	 * the network is busy).
	 */
	private UscObservable onConnectionTimesOut = new UscObservable();
	/**
	 * Receives each CommandHandshake object, after onMessageArrived has already seen it.
	 */
	public UscObservable handshakeDone = new UscObservable();

	private final int tcpPort;
	private final ClassControlerBase classControlerBase;

	/**
	 * The constructor binds the port and starts the sweeper before returning; a bind failure
	 * rethrown by sync() propagates out, while an interrupt is only logged.
	 */
	public NettyTcpServer(int port, ClassControlerBase classControlerBase) {
		this.tcpPort = port;
		this.classControlerBase = classControlerBase;
		init();
	}

	public UscObservable getOnMessageArrived() {
		return onMessageArrived;
	}

	/**
	 * Handlers read this field when an event occurs, so a replacement applies to later events
	 * only.
	 */
	public void setOnMessageArrived(UscObservable onMessageArrived) {
		this.onMessageArrived = onMessageArrived;
	}

	public UscObservable getOnConnectionTimesOut() {
		return onConnectionTimesOut;
	}

	public void setOnConnectionTimesOut(UscObservable onConnectionTimesOut) {
		this.onConnectionTimesOut = onConnectionTimesOut;
	}



	public void init() {
		InternalLoggerFactory.setDefaultFactory(new Slf4JLoggerFactory());
		NioEventLoopGroup bossGroup = new NioEventLoopGroup();
		NioEventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {

				@Override
				public void initChannel(SocketChannel ch) throws Exception {

					// READER_IDLE fires after 60 s with no inbound data and WRITER_IDLE after 25 s
					// with no outbound data; 0 disables all-idle, so the ALL_IDLE branch in
					// CommandHandler never fires with this setup.
					ch.pipeline().addLast("idleStateHandler", new IdleStateHandler(60, 25, 0));
					ch.pipeline().addLast("myenc", new UscObjectEncoder());

					// Frames on a 4-byte length at offset 0 with no adjustment and nothing
					// stripped, so UscObjectDecoder still sees the prefix; a header of 100 yields
					// one 104-byte frame, and frames over MAX_OBJECT_SIZE raise an exception that
					// reaches exceptionCaught.
					ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(UscObjectDecoder.MAX_OBJECT_SIZE, 0, 4, 0, 0));

					ch.pipeline().addLast("mydec", new UscObjectDecoder());
					ch.pipeline().addLast("commandHandler", new CommandHandler());

				}

			}).option(ChannelOption.SO_BACKLOG, 128).childOption(ChannelOption.SO_KEEPALIVE, true);

			// Bind and start to accept incoming connections.
			b.bind(tcpPort).sync();
		} catch (InterruptedException e) {
			log.error("", e);
		}
		// Periodically close ready channels whose client is no longer in the repository
		classControlerBase.getThreadExecutor().execute(new Runnable() {

			@Override
			public void run() {
				// Runs for the server's lifetime on one thread of the shared executor; an error in
				// one pass is logged and the next pass follows 30 s later.
				while (true) {
					try {
						for (Entry<String, ChannelMetaData> entry : channels.entrySet()) {
							ChannelMetaData channelMetaData = entry.getValue();
							Channel c = channelMetaData.channel;
							// Only ready channels are checked, so a channel registered by a
							// handshake is not judged until handshake observers have run; iOS
							// string handshakes never set ready and so are never swept.
							if (channelMetaData.ready && c.isOpen()) {
								ClientMetaDataBase userByIp = Repository.get().getClientMetaDataBaseByIp(entry.getKey());
								if (userByIp == null) {
									// Closing fires channelInactive, which reports the IP unless
									// the network is busy; the map entry itself stays.
									c.close();
								}
							}
						}
					} catch (Exception e) {
						log.error("", e);
					}
					try {
						Thread.sleep(30000);
					} catch (Exception e) {
						log.error("", e);
					}
				}
			}
		});
	}

	/**
	 * Recognises the text form of a handshake: "jsonstring" followed by CommandHandshake's
	 * canonical name, the same layout send() builds for iOS clients.
	 */
	private boolean isIOSCommandHandshake(Object o) {
		if (!(o instanceof String)) {
			return false;
		}
		String s = (String) o;
		if (s.startsWith("jsonstring" + CommandHandshake.class.getCanonicalName())) {
			return true;
		}
		return false;
	}

	public void send(String id, Object message, HashMap<String, String> envelope, boolean streamOriented) throws Exception {
		log.debug("sending " + id + " " + message.toString());
		ClientMetaDataBase byId = Repository.get().getUserById(id);
		if (byId == null) {
			log.error("send was sent to " + id + " but he was not found in Repository");
			return;
		}

		// Clients whose OS is "IOS" (any case) get a text frame "jsonstring" + class name + "|" +
		// JSON + "#####"; from here on message is a String, so the two instanceof branches below
		// only match for other clients.
		if (byId.getUserData().getOs()!= null && byId.getUserData().getOs().equalsIgnoreCase("IOS")) {
			message = "jsonstring" + message.getClass().getCanonicalName() + "|" + JsonTools.get().ObjToString(message)+"#####";
			log.debug("json string to send: " + message.toString());

		}
		// File transfers and network tests run synchronously on the caller's thread over their own
		// socket, so send blocks until they end, and file transfer errors propagate to the caller.
		if (message instanceof CommandFileTransfer) {
			handleCommandFileTransfer((CommandFileTransfer) message, byId.getIpAddress());
			return;
		}
		
		if (message instanceof CommandTestNetwork) {
			handleCommandTestNetwork((CommandTestNetwork) message, byId.getIpAddress());
			return;
		}

		// Relies on the entry created at handshake time; it holds the latest channel opened from
		// that IP.
		ChannelMetaData channelMetaData = channels.get(byId.getIpAddress());
		Channel channel = channelMetaData.channel;
		try {
			if (!channel.isOpen()) {
				log.error("channel with " + byId + " is closed");
				// A closed channel is reported to observers instead of thrown, so callers get no
				// exception.
				onConnectionTimesOut.notifyObservers(byId.getIpAddress());
				return;
			}
			// writeAndFlush is asynchronous; failures after queuing surface in the pipeline rather
			// than in the catch below.
			channel.writeAndFlush(message);
		} catch (Exception e) {
			log.error("", e);
			onConnectionTimesOut.notifyObservers(byId.getIpAddress());

		}
	}

	/**
	 * Size-based test: sends a 4-byte length and the serialized command, then testSize random
	 * bytes, then reads and discards up to that many bytes back; e.g. testSize 1048576 writes 1
	 * MiB and reads up to 1 MiB. Failures are only logged.
	 */
	private void handleCommandTestNetwork(CommandTestNetwork cmd, String ipAddress) {
		if (cmd.isByTime()) {
			handleCommandTestNetworkByTime(cmd, ipAddress);
			return;
		}
		try (Socket socket = new Socket(ipAddress, tcpPort + 1)) {
			byte[] b = ObjectTools.ObjToBytes(cmd);
			DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
			dataOutputStream.writeInt(b.length);
			dataOutputStream.write(b);

			byte testData[] = new byte[cmd.getTestSize()];
			new Random().nextBytes(testData);
			
			IOUtils.copyLarge(new ByteArrayInputStream(testData), dataOutputStream);
			log.debug("write done");
			
			IOUtils.copyLarge(socket.getInputStream(), new ByteArrayOutputStream(), 0, testData.length);
			log.debug("read done");
			

		} catch (Exception e) {
			log.error("", e);
		}

	}

	/**
	 * Time-based test: after the same header, writes the same 512 random bytes repeatedly for 0.5
	 * s (500,000,000 ns) without reading a reply; totalBytes is a multiple of 512, e.g. 2000
	 * passes log 1,024,000.
	 */
	private void handleCommandTestNetworkByTime(CommandTestNetwork cmd, String ipAddress) {
		try (Socket socket = new Socket(ipAddress, tcpPort + 1)) {
			byte[] b = ObjectTools.ObjToBytes(cmd);
			DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
			dataOutputStream.writeInt(b.length);
			dataOutputStream.write(b);
			
			
			byte testData[] = new byte[512];
			new Random().nextBytes(testData);
			ByteArrayInputStream bi = new ByteArrayInputStream(testData);
			
			// Keep writing for half a second
			long startTime = System.nanoTime();
			long now = System.nanoTime();
			long totalBytes = 0;
			while (now - startTime < 500000000) {
				// Rewinds to the stream's initial mark at position 0; without it every pass after
				// the first would copy 0 bytes and the loop would spin without sending.
				bi.reset();
				long copy = IOUtils.copy(bi, dataOutputStream);
				totalBytes+=copy;
				now = System.nanoTime();
			}
			
			log.debug("write done "+totalBytes);
			log.debug("read done");
			

		} catch (Exception e) {
			log.error("", e);
		}
		
	}

	private void handleCommandFileTransfer(CommandFileTransfer cmd, String ipAddress) throws Exception {
		Socket socket = null;
		try {
			socket = new Socket(ipAddress, tcpPort + 1);
			byte[] b = ObjectTools.ObjToBytes(cmd);
			OutputStreamWithProgress outputStreamWithProgress = new OutputStreamWithProgress(socket.getOutputStream(), cmd.getFileSize(), cmd.onWriteObserver);
			// stopNotify is true only while the header is written and false for everything after
			// it, including the file body.
			outputStreamWithProgress.stopNotify = true;
			DataOutputStream dataOutputStream = new DataOutputStream(outputStreamWithProgress);
			dataOutputStream.writeInt(b.length);
			dataOutputStream.write(b);
			outputStreamWithProgress.stopNotify = false;

			// -1, the default when the preference is absent, means unlimited: below it selects
			// plain copyLarge rather than writeWithRate.
			int fileTransferRate = classControlerBase.sharedPrefrencesAdapter.getInt("file_transfer_max_rate", -1);

			if (cmd instanceof CommandFileSend) {
				UscNetworkClientHelper.handleCommandSendFile(cmd, socket, dataOutputStream, fileTransferRate, outputStreamWithProgress, classControlerBase);
			}

			// Pushes out any bytes still buffered in the stream chain before the collect branch
			// waits for the client's reply.
			dataOutputStream.flush();

			if (cmd instanceof CommandFileCollect) {
				// Checksum of the local copy the collect would overwrite; null counts as no usable
				// copy and forces a download.
				String originMd5Sum = classControlerBase.getMD5Sum(cmd.getDestinationFullPath(classControlerBase.getStorageDownloadsDefDir()));

				DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
				// The client answers with a 4-byte length then that many MD5 bytes; a negative
				// length aborts, and length 0 gives an empty string that matches no non-empty
				// local sum.
				int md5SumLength = dataInputStream.readInt();
				if (md5SumLength < 0) {
					throw new IOException("invalid md5sum length: " + md5SumLength);
				}
				ByteArrayOutputStream md5SumOut = new ByteArrayOutputStream();
				IOUtils.copyLarge(dataInputStream, md5SumOut, 0, md5SumLength);
				byte[] md5SumArr = md5SumOut.toByteArray();
				String destMD5Sum = new String(md5SumArr);
				// Reply 0 to request the file, 2 when the local copy already matches
				if (originMd5Sum == null || !StringUtils.equalsIgnoreCase(destMD5Sum, originMd5Sum)) {
					socket.getOutputStream().write(0);
					// After a 0 reply the client sends an 8-byte length and then the file body; a
					// length of 0 or less copies nothing, though the output stream is still opened
					// and closed.
					long expectedLength = dataInputStream.readLong();
					OutputStream outputStream = null;
					try {
						outputStream = cmd.getOutputStream(classControlerBase.getStorageDownloadsDefDir());
						if (expectedLength > 0) {
							if (fileTransferRate == -1) {
								IOUtils.copyLarge(socket.getInputStream(), outputStream, 0, expectedLength);
							} else {
								UscNetworkClientHelper.writeWithRate(socket.getInputStream(), outputStream, expectedLength, fileTransferRate);
							}
						}

					} finally {
						if (outputStream != null) {
							try {
								// Close errors are only logged so they do not replace the
								// transfer's outcome.
								outputStream.close();
							} catch (Exception e) {
								log.error("", e);
							}
						}
					}
				} else {
					log.debug("md5sum equal");
					socket.getOutputStream().write(2);
				}
				log.info("Collect stream done: " + cmd);
			}
		} finally {
			// The socket is closed on every path, including when the transfer threw.
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}

	}

	/**
	 * Liveness is probed on the side port tcpPort + 1, not over the Netty channel.
	 */
	public boolean doPing(String adress) {
		return UscNetworkClientHelper.ping(adress, tcpPort + 1);
	}

	/**
	 * A new instance is created per channel in initChannel, so its callbacks run on that channel's
	 * event loop.
	 */
	public class CommandHandler extends ChannelInboundHandlerAdapter {

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object message) {
			try {
				HashMap<String, Object> m = new HashMap<>();
				m.put("commnad", (Serializable) message);
				try {
					// Each message overwrites the controller's localAddress with the interface IP
					// this client reached, so with several interfaces it holds the most recent
					// one.
					InetSocketAddress inetSocketAdress = (InetSocketAddress) ctx.channel().localAddress();
					if (inetSocketAdress != null) {
						String localIpAdress = inetSocketAdress.getAddress().getHostAddress();
						localIpAdress = StringUtils.replace(localIpAdress, "/", "");
						classControlerBase.localAddress = localIpAdress;
					}

				} catch (Exception e) {
					log.error("", e);
				}
				InetSocketAddress inetSocketAdress = (InetSocketAddress) ctx.channel().remoteAddress();
				String hostAddress = inetSocketAdress.getAddress().getHostAddress();

				m.put("address", StringUtils.replace(hostAddress, "/", ""));
				if (message instanceof CommandHandshake) {
					CommandHandshake handShake = (CommandHandshake) message;
					// A non-null result is a rejection text: the client gets a CommandSendConfig
					// with discovery port 0 and the text under "message", and the channel is
					// closed without being registered or shown to observers.
					String checkHandshake = ConnectionsLimiterManger.get().checkHandshake(handShake);
					if (checkHandshake != null) {

						CommandSendConfig cmd = new CommandSendConfig();
						cmd.addValue("prefrence_class_local_discovery_port", 0);
						if (cmd.properties == null) {
							cmd.properties = new HashMap<>();
						}
						cmd.properties.put("message", checkHandshake);
						ctx.channel().writeAndFlush(cmd);

						ctx.channel().close();
						return;

					}

				}
				ChannelMetaData channelMetaData = null;
				// Object and iOS string handshakes both register the channel with ready false,
				// replacing any earlier entry for the same IP.
				if (message instanceof CommandHandshake || isIOSCommandHandshake(message)) {
					channelMetaData = new ChannelMetaData(false, ctx.channel());
					channels.put(hostAddress, channelMetaData);
				}

				onMessageArrived.notifyObservers(m);
				if (message instanceof CommandHandshake) {
					try {
						handshakeDone.notifyObservers(message);
					} catch (Exception e) {
						log.error("", e);

					}
					// channelMetaData was created above for every CommandHandshake; ready is set
					// even when a handshake observer threw.
					channelMetaData.ready = true;
				}

			} catch (Exception e) {
				log.error("", e);
			} finally {
				// Messages end here; release frees ReferenceCounted objects and does nothing for
				// others.
				ReferenceCountUtil.release(message);
			}

		}

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			if (evt instanceof IdleStateEvent) {
				IdleStateEvent e = (IdleStateEvent) evt;
				if (e.state() == IdleState.READER_IDLE) {
					log.info("student is idle");
					if (classControlerBase.isNetworkBusy()) {
						log.warn("network busy, heart beat not recieved on time, ignoring keepalive");
						return;
					}
					InetSocketAddress inetSocketAdress = (InetSocketAddress) ctx.channel().remoteAddress();
					String hostAddress = inetSocketAdress.getAddress().getHostAddress();
					// A successful ping keeps the channel even after 60 s of silence; the next
					// READER_IDLE repeats the check.
					boolean doPing = doPing(hostAddress);
					if (doPing) {
						return;
					}
					Channel c = ctx.channel();
					notifyChannelClosed(c);
					ctx.channel().close();

				} else if (e.state() == IdleState.WRITER_IDLE) {
					// Heartbeat after 25 s of no writes; iOS clients get it in their
					// "jsonstring...#####" framing, others plain "hbs".
					InetSocketAddress inetSocketAdress = (InetSocketAddress) ctx.channel().remoteAddress();
					String hostAddress = inetSocketAdress.getAddress().getHostAddress();

					ClientMetaDataBase client = Repository.get().getClientMetaDataBaseByIp(hostAddress);
					if (client != null && "IOS".equalsIgnoreCase(client.getUserData().getOs())) {
						ctx.channel().writeAndFlush("jsonstringhbs"+"#####");
					} else {
						ctx.channel().writeAndFlush("hbs");
					}

				} else if (e.state() == IdleState.ALL_IDLE) {
					log.debug("All idle, sending heartbeat");
					ctx.channel().writeAndFlush("hb");
				}
			}
			super.userEventTriggered(ctx, evt);
		}

		/**
		 * While the network is busy errors leave the channel open; otherwise close also fires
		 * channelInactive, so observers can receive the same IP twice.
		 */
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			log.error("", cause);
			if (classControlerBase.isNetworkBusy()) {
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
			if (classControlerBase.isNetworkBusy()) {
				log.warn("network busy, channelInactive, ignoring channelInactive");
				return;
			}
			notifyChannelClosed(ctx.channel());
		}

	}

	/**
	 * ready turns true once a CommandHandshake object has been fully processed; the sweeper reads
	 * it from its own thread.
	 */
	class ChannelMetaData {
		public ChannelMetaData(boolean ready, Channel channel) {
			this.ready = ready;
			this.channel = channel;
		}

		public boolean ready;
		public Channel channel;
	}

	/**
	 * Keyed by remote IP, so one channel per address; a newer handshake from that IP replaces the
	 * older entry, and closing a channel does not remove it.
	 */
	ConcurrentHashMap<String, ChannelMetaData> channels = new ConcurrentHashMap<>();

	private void notifyChannelClosed(Channel c) {
		InetSocketAddress inetSocketAdress = (InetSocketAddress) c.remoteAddress();
		String hostAddress = inetSocketAdress.getAddress().getHostAddress();
		onConnectionTimesOut.notifyObservers(hostAddress);
	}



	/**
	 * False for an unknown IP, a missing channel or a closed one.
	 */
	public boolean isClientConnected(String ip) {
		ChannelMetaData channelMetaData = channels.get(ip);
		if (channelMetaData == null) {
			return false;
		}
		Channel channel = channelMetaData.channel;
		if (channel == null) {
			return false;
		}
		return channel.isOpen();
	}

	/**
	 * Closes each registered channel, logging individual failures; entries remain, so
	 * isClientConnected reports false for them afterwards.
	 */
	public void closeAll() {
		Set<Entry<String, ChannelMetaData>> entrySet = channels.entrySet();
		for (Entry<String, ChannelMetaData> entry : entrySet) {
			try {
				entry.getValue().channel.close();
			} catch (Exception e) {
				log.error("", e);

			}
		}

	}
}
