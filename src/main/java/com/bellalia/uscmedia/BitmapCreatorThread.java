/*
 * Hands encoded images from a reading thread to a decoding thread and keeps the most recent
 * decoded Bitmap. A producer calls setImageBuff, which reads one image into nextImageBuff under
 * the lock and signals the condition. The run loop waits in waitForNewObject, which copies the
 * pending bytes into currImageBuff while still holding the lock and then releases it. The copy is
 * then decoded outside the lock, so reading and decoding can overlap. Only one pending frame is
 * kept: a second setImageBuff before the copy overwrites the first. doStop clears running and
 * wakes the waiter so run can exit.
 */
package com.bellalia.uscmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This runnable class is used to create bitmaps and reuse bitmaps it also has
 * two buffers one for storing currently used image and one for storing incoming
 * image.
 * <p>
 * 
 * 
 *
 */
public class BitmapCreatorThread implements Runnable {

	static Logger log = LoggerFactory.getLogger(BitmapCreatorThread.class);
	
	Bitmap currentBitmap;
	Bitmap tempBitmap;

	boolean newObject = false;
	private boolean running = true;
	private final ReentrantLock lock = new ReentrantLock();
	final Condition newObjectCondition = lock.newCondition();
	byte[] nextImageBuff = null;
	byte[] currImageBuff = null;
	int len;
	int currLen;

	public void setImageBuff(DataInputStream cis, int len) {
		try {
			if (!lock.tryLock(5, TimeUnit.SECONDS)) {
				log.warn("lock timedout after 5 seconds");
				return;
			}
		} catch (Exception e) {
			// interrupted: the lock is not held
			log.error("", e);
			return;
		}
		try {
			if (len < 0) {
				log.warn("invalid image length " + len);
				return;
			}
			if (nextImageBuff == null || nextImageBuff.length < len) {
				// The buffer gets 10% headroom so that slightly larger later frames avoid a new
				// allocation, e.g. len 1000 gives 1100 bytes. The long arithmetic and the min cap
				// keep a len near Integer.MAX_VALUE from overflowing.
				nextImageBuff = new byte[(int) Math.min((long) len / 10 + len, Integer.MAX_VALUE)];
			}
			cis.readFully(nextImageBuff, 0, len);
			this.len = len;
			newObject = true;
			newObjectCondition.signal();
		} catch (Exception e) {
			log.error("", e);
		} catch (OutOfMemoryError e) {
			log.error("cannot allocate image buffer of length " + len, e);
		} finally {
			lock.unlock();
		}
	}

	public void waitForNewObject() throws Exception {
		//update currentImage from next image if new object is available otherwise wait here
		if (!lock.tryLock(20, TimeUnit.SECONDS)) {
			log.warn("lock timedout after 5 seconds");
			throw new TimeoutException("lock timedout after 5 seconds");
		}
		try {
			do {
				// The flag is checked before waiting, so a frame posted before the consumer
				// arrives is not missed. The loop rechecks after each wake-up.
				if (newObject) {
					newObject = false;
					copyNextToCurrent();
					return;
				} else if (!running)
					return;
				// A timeout only logs, and waiting continues while running is set.
				if (!newObjectCondition.await(60 * 1, TimeUnit.SECONDS)) { // 1 min
					log.warn("wait timed out");
				}
			} while (running);
		} catch (Exception e) {
			log.error("", e);
		} finally {
			lock.unlock();
		}
		
	}

	public void copyNextToCurrent() {
		// The buffer is sized from nextImageBuff's capacity, not from len, so it keeps pace with
		// the producer's buffer. Only len bytes are copied.
		if (currImageBuff == null || currImageBuff.length < nextImageBuff.length) {
			currImageBuff = new byte[nextImageBuff.length];
		}
		System.arraycopy(nextImageBuff, 0, currImageBuff, 0, len);
		currLen = len;
	}
	
	private void setCurrent(Bitmap bp) throws InterruptedException {
		// The displaced bitmap becomes the inBitmap target for the next decode, so two bitmaps
		// alternate.
		tempBitmap = currentBitmap;
		currentBitmap = bp;
	}

	public synchronized Bitmap getCurrent() throws InterruptedException {
		return currentBitmap;
	}

	@Override
	public void run() {
		while (running) {
			try {
				waitForNewObject();
				if (!running)
					break;

				Bitmap image = null;
				if (tempBitmap != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inBitmap = tempBitmap;
					options.inMutable = true;
					options.inSampleSize = 1;
					image = BitmapFactory.decodeByteArray(currImageBuff, 0, currLen, options); 
				} else {
					image = BitmapFactory.decodeByteArray(currImageBuff, 0, currLen); 
				}
				
				setCurrent(image);
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}

	public void doStop() {
		running = false;
		// Taking the lock is required to signal. The woken consumer sees running false and
		// returns.
		lock.lock();
		try {
			newObjectCondition.signalAll();
		} catch (Exception e) {
			log.error("", e);
		} finally {
			lock.unlock();
		}
	}
}
