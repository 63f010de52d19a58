/*
 * Receives a stream of JPEG frames over a TCP connection and keeps the most recently decoded frame
 * as a Bitmap, behind a single shared instance. start() builds a buffer pool and a thread pool,
 * then launches the daemon "screen reader" thread. That thread connects to the address set by
 * SetConnectInfo and repeatedly reads a length-prefixed frame into a borrowed BitmapBuffer. Each
 * buffer is decoded on the thread pool, and setCurrent publishes the decoded buffer only if it is
 * newer than the one shown, returning replaced or stale buffers to the pool. getCurrent hands out
 * the latest bitmap, and stop() closes the socket, resets the pool and halts the decoders.
 */
package com.bellalia.screenstreamserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MjpegInputStream {
	static Logger log = LoggerFactory.getLogger(MjpegInputStream.class);

	/**
	 * Upper bound in bytes for one frame's length prefix; BitmapCreatorThread applies the same
	 * limit.
	 */
	public static int MAX_IMAGE =800000;
	static ExecutorService executorService=null;

	private GenericObjectPool<BitmapBuffer> buffersPool;

	public boolean stop=false;

	static BitmapFactory.Options options;
	private String ip;
	private int port;
	private DataInputStream dis;
	boolean connectionInfoChanged = false;
	boolean running = false;
	private Socket clientSocket;
	private  Context context;



	private  Thread thread;
	BitmapBuffer currentBitmap;
	private boolean connected = false;

	boolean first = true;


	private int rotate=0;
	/**
	 * idCounter numbers frames in read order. Decodes can finish out of order across pool threads,
	 * so currId lets setCurrent drop any frame not newer than the one shown.
	 */
	int currId =-1;
	int idCounter =0;


	private MjpegInputStream() {
	}

	/**
	 * Any change to ip, port or rotate sets connectionInfoChanged, which makes the reader thread
	 * reconnect on its next loop. While the stored ip is still null, the first ip passed in always
	 * counts as a change.
	 */
	public void SetConnectInfo(Context context,String ip, int port,int rotate){
		this.context=context;
		boolean changed = false;
		if (!ip.equalsIgnoreCase(this.ip)){
			this.ip=ip;
			changed = true;
		}
		if (port!=this.port){
			this.port=port;
			changed = true;
		}

		if (rotate!=this.rotate){
			this.rotate=rotate;
			changed = true;
		}
		if(changed){
			this.connectionInfoChanged=true;
		}
	}


	public static class Holder {
		/**
		 * The nested holder creates the instance on first use of get(), and class initialisation
		 * makes that creation happen once.
		 */
		static final MjpegInputStream INSTANCE = new MjpegInputStream();
	}

	public static MjpegInputStream get() {
		return Holder.INSTANCE;
	}


	/**
	 * At most 10 buffers can be out at once. A borrow beyond that waits up to 3000 ms and then
	 * throws.
	 */
	private GenericObjectPool<BitmapBuffer> createbuffersPool() {
		buffersPool = new GenericObjectPool<BitmapBuffer>( new BuffersFactory());
		buffersPool.setMaxActive(10);
		buffersPool.setMaxWait(3000);
		return buffersPool;
	}


	/**
	 * Synchronized with getCurrent, so a reader never sees the buffer swap half done. For example,
	 * if id 7 is shown and id 6 finishes decoding later, buffer 6 goes back to the pool and 7
	 * stays.
	 */
	private  synchronized void setCurrent(BitmapBuffer currentBitmap) throws Exception{
		if (currentBitmap==null){
			if (buffersPool != null && this.currentBitmap!=null) {
				buffersPool.returnObject(this.currentBitmap);
				this.currentBitmap = null;
			}
			return;
		}

		if (currId >= currentBitmap.id){
			log.warn("old image, ignoring");
			buffersPool.returnObject(currentBitmap);
			return;
		}

		BitmapBuffer tempBuff = this.currentBitmap;
		this.currentBitmap =currentBitmap;
		// The replaced buffer keeps its bitmap, which the next decode borrowing it reuses as
		// inBitmap. The first frame replaces none.
		if (tempBuff != null) {
			buffersPool.returnObject(tempBuff);
		}

		currId = currentBitmap.id;
	}


	public synchronized Bitmap getCurrent() throws InterruptedException{
		if (currentBitmap==null){
			return null;
		}
		return this.currentBitmap.bitmap;
	}



	private void readMjpegFrame() throws Exception {
		// Each frame is preceded by a 4-byte big-endian length, as DataInputStream.readInt reads
		// it.
		int len = dis.readInt();
		if (len == 0x1){
			// a length of 1 carries no frame to read
			return;
		}
		if (len <0||len>MAX_IMAGE){

			log.error("ellegal data size: " +len);			
			clientSocket.close();
			return;
		}

		BitmapBuffer bitmapBuff = null;

		int retries = 0;
		// Each failed borrow closes the pool and builds a fresh one before the next try, up to 5
		// attempts.
		while (retries < 5) {
			try {
				bitmapBuff = buffersPool.borrowObject();
				break;
			} catch (Exception e) {
				log.error("", e);
				buffersPool.close();
				buffersPool = createbuffersPool();
			}
			retries++;
		}


		if (bitmapBuff.bytes == null || bitmapBuff.bytes.length < len) {
			// Same 10% headroom rule as in BitmapCreatorThread; a 50000-byte frame gets a
			// 55000-byte array.
			bitmapBuff.bytes = new byte[len + len / 10];
		}


		dis.readFully(bitmapBuff.bytes, 0, len);
		bitmapBuff.id=idCounter++;

		// Decoding runs on the executor, so the reader thread can go straight on to the next
		// length prefix.
		executorService.execute(new BitmapDecoderRunnable(bitmapBuff, len));
	}


	public void connect() {

		try {
			try {
				if (clientSocket!=null){
					clientSocket.close();
				}
			} catch (Exception e) {
				log.error("",e);
			}
			clientSocket = new Socket();
			// Reads and the connect both time out after 60 s. A read timeout throws
			// SocketTimeoutException, which is not a SocketException, so the reader loop handles
			// it in its generic catch: it sleeps 1 s and keeps connected true.
			clientSocket.setSoTimeout(60000);

			clientSocket.connect(new InetSocketAddress(ip, port), 60000);

			dis = new DataInputStream(clientSocket.getInputStream());
			connected = true;
		} catch (Exception e) {
			log.error("",e);
			connected=false;
		}
	}

	public void stop() {
		try {
			// stop is set before the socket is closed, so the SocketException this causes in the
			// reader thread is not logged.
			stop=true;
			clientSocket.close();
			connected = false;
			buffersPool.close();
			buffersPool = createbuffersPool();
			setCurrent(null);
			executorService.shutdownNow();
		} catch (Exception e) {
			log.error("", e);
		}
	}


	/**
	 * Each call clears the shown frame and replaces the pool and executor. If the reader thread is
	 * still running, it keeps that thread instead of starting another.
	 */
	public void start() {

		try {
			setCurrent(null);
		} catch (Exception e) {
			log.error("", e);
		}
		stop=false;
		try {
			if (buffersPool != null) {
				buffersPool.close();
			}
			buffersPool = createbuffersPool();
		} catch (Exception e) {
			log.error("", e);
		}

		try {
			if (executorService!=null){
				executorService.shutdownNow();;
			}
		} catch (Exception e) {
			log.error("", e);
		}
		executorService = Executors.newCachedThreadPool();



		if (running){
			return;
		}

		thread = new Thread(new Runnable() {

			private void _sleep(Exception e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					log.error("", e);
				}
			}

			@Override
			public void run() {
				running = true;
				while (stop==false){
					try {
						if (connectionInfoChanged) {
							connectionInfoChanged = false;
							connect();
						}
						if (!connected) {
							connect();
						}
						readMjpegFrame();
					} catch (SocketException e) {
						// A socket error or end of stream marks the connection lost, so the next
						// loop iteration reconnects without sleeping.
						connected = false;
						if (!stop) {
							log.error("", e);
						}
					} catch (EOFException e) {
						log.error("", e);
						connected = false;
					} catch (Exception e) {
						log.error("", e);
						_sleep(e);
					}
				}
				running = false;
			}
		});
		thread.setName("screen reader");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Pooled buffers keep both their byte array and their bitmap between borrows, which lets them
	 * be reused for later frames.
	 */
	class BitmapBuffer {
		public byte[] bytes;
		public Bitmap bitmap;
		public int id;
	}


	public class BuffersFactory extends BasePoolableObjectFactory<BitmapBuffer> {

		@Override
		public BitmapBuffer makeObject() {
			return new BitmapBuffer();
		}

	}


	class BitmapDecoderRunnable implements Runnable {
		private final BitmapBuffer data2;
		private final int len;

		public BitmapDecoderRunnable(BitmapBuffer data, int len) {
			this.data2 = data;
			this.len = len;
		}

		public void run() {
			try {

				// A buffer that already holds a bitmap decodes into it through inBitmap; a new
				// buffer gets a fresh bitmap.
				if(data2.bitmap!=null){
					BitmapFactory.Options options=new BitmapFactory.Options();
					options.inMutable=true;
					options.inSampleSize=1;
					options.inBitmap=data2.bitmap;
					data2.bitmap = BitmapFactory.decodeByteArray(data2.bytes, 0, len, options);
				}else{
					data2.bitmap = BitmapFactory.decodeByteArray(data2.bytes, 0, len);
				}

				// A failed decode yields null; the buffer is then returned to the pool instead of
				// being published.
				if (data2.bitmap!=null){
					setCurrent(data2);
				}else{
					buffersPool.returnObject(data2);
				}

			} catch (ArrayIndexOutOfBoundsException e) {
				log.error("",e);
			}catch (Exception e) {
				log.error("", e);
			}
		}

	}



}
