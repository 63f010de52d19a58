/*
 * Singleton that sends local touch events to a remote host over TCP. Callers queue events with
 * write, and a daemon sender thread takes them off the queue and opens the socket when needed.
 * Before the first event of each connection it writes a 12-byte header of width, height and
 * orientation, then sends each event as three big-endian ints. start replaces any earlier sender
 * by notifying the onStop observers and joining it, while stop only notifies, so the sender exits
 * after its current pass. width and height are public and are read only when the header is
 * written.
 */
package com.bellalia.screenstreamserver;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.bellalia.uscmedia.TouchServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commons.tools.UscObservable;

public class TouchClient {
	static Logger log = LoggerFactory.getLogger(TouchClient.class);
	
	/**
	 * Holder idiom: INSTANCE is created on the first get(), and class initialization makes that
	 * thread-safe.
	 */
	public static class Holder {
		static final TouchClient INSTANCE = new TouchClient();
	}
	public static TouchClient get() {
		return Holder.INSTANCE;
	}

	private String ip;
	public int width;
	public int height;
	
	 senderthread sender;
	 /**
	  * Created without a capacity, so put in write does not block, and events pile up while no
	  * connection is open.
	  */
	 public LinkedBlockingQueue<TouchEvent> concurrentLinkedQueue = new LinkedBlockingQueue<TouchEvent>();
		private Context context;
	
	private TouchClient() {

	}

	public UscObservable onStop = new UscObservable();
	
	/**
	 * Synchronized so two overlapping starts cannot both create senders. Each sender registers an
	 * onStop observer that clears its run flag, so join returns once the old loop notices the
	 * flag.
	 */
	public synchronized void start(Context context, String ip ) {
		this.context = context;
		this.ip = ip;
		if (sender != null) {
			try{
			onStop.notifyObservers();
			sender.join();
			}catch(Exception e ){
				log.error("", e);
			}
		}
		sender = new senderthread(this);
		sender.start();
	}

	public void stop() {
		try{
			onStop.notifyObservers();
		}
		catch( Exception e ){
			log.error("", e);
		}
	}

	class senderthread extends Thread {

		/**
		 * Cleared from another thread by doStop and checked once per loop pass.
		 */
		boolean run = true;
		TouchClient touchClient;
		
		public senderthread(TouchClient touchClient) {
			this.touchClient = touchClient;
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");  
			Date date = new Date();  
			setName("senderThread ["+formatter.format(date)+"]");
			setDaemon(true);
			
			touchClient.onStop.addObserver(new Observer() {
				
				@Override
				public void update(Observable observable, Object data) {
					doStop();
				}
			});
			
		}

		public void doStop(){
			run = false;
		}
		
		@Override
		public void run() {
			super.run();
			Socket s = null;
			boolean mustSend = true;
			
			try {
				while (run) {
					try {
						
						// A null socket means not yet connected or dropped after an error.
						// Connecting resets mustSend so the new peer receives the header first.
						if (s == null) {
							s = new Socket(ip, TouchServer.PORT);
							s.setTcpNoDelay(true);
							mustSend = true;
						}

						// The 2-second timeout lets the loop recheck run even when no touches
						// arrive.
						TouchEvent e = concurrentLinkedQueue.poll(2,TimeUnit.SECONDS );
						if( e == null ){
							continue;
						}
						
						// screen size and orientation header, sent before the first event of a connection
						if( mustSend ){
							int rotation = getDeviceDefaultOrientation();
							// For example width 1080, height 1920 and a portrait result are
							// written as three 4-byte big-endian ints, 12 bytes in total.
							ByteBuffer buffer = ByteBuffer.allocate(12);
							buffer.putInt( width );
							buffer.putInt( height );
							buffer.putInt( rotation );
							
							s.getOutputStream().write( buffer.array());
							mustSend = false;
						}
						s.getOutputStream().write(e.toBytes());
					} catch (SocketException e3) {
						// After a socket error the connection is closed and cleared following a
						// 1-second pause, so the next pass reconnects.
						log.error("", e3);
						Thread.sleep(1000);
						try{
							s.close();
						}catch( Exception e2 ){
							log.error("", e3);
						}
						s = null;
					} catch (Exception e) {
						// Other failures keep the current socket and retry after a 1-second pause.
						log.error("", e);
						Thread.sleep(1000);
					}

				}
			} catch (Exception e2) {
				// An interrupt during one of the 1-second pauses escapes to here and ends the
				// sender.
				log.error("", e2);
			}
		}
	}

   /**
    * Returns the device's natural orientation, not the current one. Rotation 0 or 180 with a
    * landscape configuration, or 90 or 270 with a portrait one, yields landscape: a device
    * reporting ROTATION_90 while portrait is naturally landscape. Every other case yields
    * portrait. It needs the context set by start.
    */
   public int getDeviceDefaultOrientation() {

		WindowManager windowManager =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Configuration config = context.getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();

		log.debug("default orientation check= current rotation: "+rotation+" current orientation: "+config.orientation );
		
		
		if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && 
		 
		        config.orientation == Configuration.ORIENTATION_LANDSCAPE)||

		    ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && 
		 
		        config.orientation == Configuration.ORIENTATION_PORTRAIT)){ 
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		else {
        return Configuration.ORIENTATION_PORTRAIT;
		}
   }

	
	
	/**
	 * Truncates the coordinates toward zero, so 12.9 becomes 12, then queues the event for the
	 * sender. This works before start too, because the queue exists from construction.
	 */
	public void write( byte action , float f, float g){
		TouchEvent e = new TouchEvent( action, (int)f, (int)g);
		try{
			concurrentLinkedQueue.put( e );
		}catch( Exception error ){
			log.error("", error);
		}
	}

	class TouchEvent {
		public byte action;
		public int x,y;
		
		
		
		public TouchEvent( byte action, int f, int g) {
			this.action = action;
			this.x = f;
			this.y = g;
		}

		@Override
		public String toString() {
			return "TouchEvent [action=" + action + ", x=" + x + ", y="
					+ y + "]";
		}

		public byte[] toBytes(){
			ByteBuffer buffer = ByteBuffer.allocate(12);
			// The action byte is widened to a full 4-byte int, giving a 12-byte event of action, x
			// and y.
			buffer.putInt(action);
			buffer.putInt( x);
			buffer.putInt( y);
			
			return buffer.array();
		}
	}
	

	

	
}
