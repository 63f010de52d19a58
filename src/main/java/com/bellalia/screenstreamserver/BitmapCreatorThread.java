/*
 * Decodes JPEG frames on a worker thread into Bitmaps, with one producer handing over frames
 * through a lock and condition. setImageBuff reads a length-prefixed frame from a stream into
 * nextImageBuff, raises newObject and signals. run() loops on waitForNewObject, which copies that
 * frame into currImageBuff while still holding the lock. run() then decodes the copy outside the
 * lock, so the producer can refill nextImageBuff meanwhile. doStop clears running and wakes the
 * waiter so the loop ends.
 */
package com.bellalia.screenstreamserver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapCreatorThread implements Runnable  {
	static Logger log = LoggerFactory.getLogger(BitmapCreatorThread.class);

	Bitmap currentBitmap;
	Bitmap tempBitmap;

	boolean newObject = false;
	private boolean running=true;

	private final ReentrantLock lock = new ReentrantLock();
	final Condition newObjectCondition = lock.newCondition();
	byte[] nextImageBuff = null;
	byte[] currImageBuff = null;
	int len;
	int currLen;

	/**
	 * If the lock is not free within 5 seconds, the method returns without consuming the frame's
	 * bytes from the stream.
	 */
	public void setImageBuff(DataInputStream dataInputStream, int len) {
		try {
			if(!lock.tryLock(5, TimeUnit.SECONDS)){
				log.warn("lock timedout after 5 seconds");
				return ;
			}
		} catch (Exception e) {
			// interrupted: the lock is not held
			log.error("", e);
			return;
		}
		
		try {
			if (len < 0 || len > MjpegInputStream.MAX_IMAGE) {
				log.error("illegal data size: " + len);
				return;
			}
			if (nextImageBuff==null || nextImageBuff.length<len){
				// The buffer grows with 10% headroom, so slightly larger later frames reuse it.
				// For example, len 1000 allocates 1100 bytes.
				nextImageBuff = new byte[len+len/10];
			}
			dataInputStream.readFully(nextImageBuff, 0, len);
			this.len=len;
			newObject=true;
			newObjectCondition.signal();
		} catch (Exception e) {
			log.error("", e);
		}finally{
			lock.unlock();
		}

	}


	/**
	 * Returns once a frame has been copied, or once running is false. await releases the lock
	 * while waiting, which lets setImageBuff take it and signal.
	 */
	public void waitForNewObject() throws Exception {

		if(!lock.tryLock(20, TimeUnit.SECONDS)){
			log.warn("lock timedout after 5 seconds");
			throw new TimeoutException("lock timedout after 5 seconds");
		}
		
		try {
			while (true) {
				if (newObject) {
					newObject = false;
					copyNextToCurrent();
					return;
				}

				if (running==false) {
					return;
				}

				if(newObjectCondition.await(60, TimeUnit.SECONDS)==false){
					log.warn("wait timed out");
				};

				if (running==false) {
					return;
				}

			}

		} catch (Exception e) {
			log.error("", e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Called with the lock held. Only the first len bytes are valid afterwards, and currLen
	 * records that count for the decoder.
	 */
	public void copyNextToCurrent() {
		if (currImageBuff==null || currImageBuff.length<nextImageBuff.length){
			currImageBuff=new byte[nextImageBuff.length];
		}
		System.arraycopy(nextImageBuff, 0, currImageBuff, 0, len);
		this.currLen = len;
	}
	
	/**
	 * The bitmap being replaced is kept in tempBitmap, and the next decode in run() uses it as its
	 * inBitmap target.
	 */
	private void setCurrent(Bitmap currentBitmap) throws InterruptedException{
		tempBitmap = this.currentBitmap;
		this.currentBitmap =currentBitmap;
	}


	public synchronized Bitmap getCurrent() throws InterruptedException{
		return this.currentBitmap;
	}


	@Override
	public void run() {

		while(running){
			try{

				waitForNewObject();
				if (running==false) {
					return;
				}
				Bitmap bitmap;
				if(tempBitmap!=null){
					BitmapFactory.Options options=new BitmapFactory.Options();
					options.inBitmap=tempBitmap;
					options.inMutable=true;
					options.inSampleSize=1;
					bitmap = BitmapFactory.decodeByteArray(currImageBuff,  0, currLen, options);
				}else{
					bitmap = BitmapFactory.decodeByteArray(currImageBuff,0, currLen);
				}

				
				setCurrent(bitmap);
			} catch (Exception e) {
				log.error("",e);
			}
		}
	}


	/**
	 * running is cleared before signalling, so a woken waitForNewObject sees it and returns
	 * instead of waiting again.
	 */
	public void doStop() {
		this.running=false;
		lock.lock();
		try {
			newObjectCondition.signalAll();
		} catch (Exception e) {
			log.error("", e);
		}finally{
			lock.unlock();
		}

	}
}
