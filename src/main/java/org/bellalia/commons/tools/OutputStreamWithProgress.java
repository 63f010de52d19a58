/*
 * Counts bytes written and tells an observer the running total against an expected file size,
 * calling it on the writing thread.
 */
package org.bellalia.commons.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Observer;

import org.apache.commons.io.output.CountingOutputStream;

public class OutputStreamWithProgress extends CountingOutputStream {
	private long fileSize = 0;
	UscObservable writeEventUscObservable = new UscObservable();
	public boolean stopNotify;
	private long progress = 0;

	public OutputStreamWithProgress(OutputStream out) {
		super(out);
	}
	
	public OutputStreamWithProgress(OutputStream out,long fileSize, Observer _observer) {
		super(out);
		this.fileSize = fileSize;
		this.writeEventUscObservable.addObserver(_observer);
	}
	
	protected void afterWrite(int n) throws IOException {
		super.afterWrite(n);
		progress += n;
		// Progress is capped at fileSize and notices stop once it is reached: with fileSize 100,
		// writes of 60 and 60 report 60 then 100, and later writes report nothing.
		if(progress>fileSize){
			progress=fileSize;
		}
		
		notifyProg();
		
		if(progress==fileSize){
			stopNotify=true;
		}
		
	}
	
	private void notifyProg() {
		if(stopNotify){
			return;
		}
		WriteEventData writeEventData = new WriteEventData(fileSize, progress);
		writeEventUscObservable.notifyObservers(writeEventData);
	}

	/**
	 * Sends the full-size notice unless it was already sent, then silences any further ones.
	 */
	public void forceDone() {
		progress=fileSize;
		notifyProg();
		stopNotify=true;
	}
}
