/*
 * Adapts the shared PDF player for the student side. Files are looked up in the student downloads
 * directory. While the activity is started it listens for class messages and for a "usc_stop"
 * broadcast that closes it. Goto-page and annotation commands from the message stream are moved
 * onto the UI thread before they touch the reader.
 */
package org.bellalia.student.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandPDFGotoPage;
import org.bellalia.common.commands.CommandPDFSendAnnot;
import org.bellalia.common.net.UscMessage;
import org.bellalia.common.pdf.PDFPlayerActivity;
import org.bellalia.student.StudentClassControler;

public class PDFPlayerStudentActivity extends PDFPlayerActivity{

	static Logger log=LoggerFactory.getLogger(PDFPlayerStudentActivity.class);
	
	/**
	 * Runs on whichever thread notifies the message observable, so it only casts and dispatches. A
	 * payload that is not a UscMessage fails the cast.
	 */
	private Observer onMessage=new Observer() {
		public void update(Observable observable, final Object data) {
			   handleMessageArrived((UscMessage)data);
		}
	};

	
	  private BroadcastReceiver receiver = new BroadcastReceiver() {
	       @Override
	       public void onReceive(Context context, Intent intent) {
	    	   PDFPlayerStudentActivity.this.finish();
	       }
	     };

	     
	       
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public String fixFilePath(String path)
	{
		// Keeps only the file name and puts it under the downloads directory. For example,
		// "/x/y/doc.pdf" becomes the downloads directory plus "/doc.pdf".
		String fileName = FilenameUtils.getName(path);
		fileName = StudentClassControler.get().getStorageDownloadsDefDir() +"/"+fileName;
		
		return fileName;
		
	}	
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Both registrations are undone in onStop, so commands and the stop broadcast only reach
		// the activity between onStart and onStop.
		StudentClassControler.get().getConnectionManagerBase().getOnMessageArrived().addObserver(onMessage);
		    registerReceiver(receiver, new IntentFilter("usc_stop"));

	}

	@Override
	protected void onStop() {
		super.onStop();
		StudentClassControler.get().getConnectionManagerBase().getOnMessageArrived().deleteObserver(onMessage);
	      unregisterReceiver(receiver);

	}

	protected void handleMessageArrived(final UscMessage data) {
		if(data.getData() instanceof CommandPDFGotoPage){
	            runOnUiThread(new Runnable()
	            {
	                @Override
	                public void run()
	                {
	        			try{               
	        				handleCommandPDFGotoPage((CommandPDFGotoPage)data.getData());
	        			}
	        			catch(Exception e){
	        				log.error("", e);
	        			}
	                }
	            });			
		}
		else if(data.getData() instanceof CommandPDFSendAnnot){
			try{               
				handleCommandPDFSendAnnot((CommandPDFSendAnnot)data.getData());
			}
			catch(Exception e){
				log.error("", e);
			}
		}
	}

	protected void handleCommandPDFSendAnnot(CommandPDFSendAnnot cmd) {
		try{ runOnUiThread(new AnnotLoader(cmd.getAnnotationsXml()));}					
		catch(Exception e){log.error("", e);}		
	}

	protected synchronized void handleCommandPDFGotoPage(CommandPDFGotoPage cmd) {
		try{
			// The command's page index is reduced by one before the reader gets it, so a command
			// for page 1 goes to index 0. Failures are logged, not thrown.
			extendedSimpleDocumentReader.goToPage(cmd.getPageIdx()-1);
		}
		catch(Exception e){log.error("", e);}
		
	}

	@Override
	public String getCode() {
		return "DDB9CE66DGDDC69GED3478G3G8GG55G83C444A97E3CF5H7582C2FBF5";
	}
	
	  /**
	   * Carries the annotation XML into a UI-thread task, so loadAnnot runs on the main thread and
	   * its errors are only logged.
	   */
	  class AnnotLoader implements Runnable{
		  String annotXml;
		  
		  public AnnotLoader(String xml){
			  annotXml=xml;
		  }
		  
				
					    public void run()
					    {
				        	try{ 
				        		loadAnnot(annotXml);
							} 
				        	catch(Exception e)						
				        	{
				        		log.error("", e);
				        	} 	
					    }
				}
	


}
