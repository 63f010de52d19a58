/*
 * Keeps a /system/bin/sh process running, sends command lines to it and relays its output line by
 * line to onNewLine observers. start runs a ProcessStarterThread and blocks until that thread
 * signals the ResetEvent, or throws TimeoutException after 15 seconds. The starter thread opens
 * the streams, starts one reader thread per output stream, signals, then waits for the shell to
 * exit. It also signals when startup throws, so a normal return from start does not prove the
 * shell is running. write needs writer, which is set only after a successful start.
 */
package org.bellalia.common.tools.android;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commons.tools.UscObservable;

public class ADBAdapter
{
	static Logger log = LoggerFactory.getLogger(ADBAdapter.class);
	private InputStream stdout;
	private InputStream stderr;
	public UscObservable onNewLine = new UscObservable();
	public ADBAdapter()
	{
	}

	public void start() throws IOException, InterruptedException,
			TimeoutException
	{
		ResetEvent resetEvent = new ResetEvent(false);
		ProcessStarterThread psThread = new ProcessStarterThread(resetEvent);
		
		psThread.start();
		if(!resetEvent.waitOne(15000))
			throw new TimeoutException();
	}
	public Process process;
	/**
	 * Reads its stream until end of stream and passes each line, without its terminator, to
	 * onNewLine.notifyObservers on this reader thread. It stops when the shell closes the stream.
	 */
	public class StreamHandler extends Thread
	{
		InputStream is;
		String name;
		private final String level;

		public StreamHandler(String level, InputStream is, String name)
		{
			super();
			this.level = level;
			 this.is = is;
		     this.name = name;
		}

		public void run()
		{
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null){
					onNewLine.notifyObservers(line);
				}
									
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}
	
	private OutputStream stdin;
	public class ProcessStarterThread extends Thread
	{
		private ResetEvent resetEvent;

		public ProcessStarterThread(ResetEvent resetEvent)
		{
			this.resetEvent = resetEvent;
		}

		public void run()
		{
			try
			{
				ProcessBuilder pb = new ProcessBuilder("/system/bin/sh");
				// With the error stream merged, getErrorStream returns a stream that is empty from
				// the start. The "err" handler ends at once, and all output arrives through the
				// "out" handler.
				pb.redirectErrorStream(true);
				process = pb.start();
				
				stdin = process.getOutputStream();
				stderr = process.getErrorStream();
				stdout = process.getInputStream();
				
				writer = new BufferedWriter(new OutputStreamWriter(stdin));
				
				StreamHandler stderrHandler = new StreamHandler("debug",stderr, "err");
				StreamHandler stdoutHandler = new StreamHandler("debug",stdout, "out");
				stderrHandler.start();
				stdoutHandler.start();
				// Signals before waitFor, because waitFor blocks for the whole life of the shell.
				resetEvent.set();
				
				int retval = process.waitFor();
				log.debug("done!!! " + retval);
			} catch (Exception ex)
			{
				log.error("", ex);
				resetEvent.set();
			}
		}
	}

	private BufferedWriter writer;
	
	/**
	 * The appended newline makes the shell run the text as one command, and flush sends it at once
	 * instead of leaving it in the buffer.
	 */
	public void write(String line) throws IOException
	{
		line += "\n";
		writer.write(line);
		writer.flush();
	}

	public void stop()
	{
	}

}
