/*
 * Accepts TCP connections on one port and hands each to a pooled worker that reads one
 * length-prefixed message. The worker either forwards the raw text for peers whose recorded OS is
 * iOS, or deserializes a command and acts on its type: ping, network throughput test, file send
 * into local storage, file collect back to the peer, or thumbnail stream. The accept loop in run
 * and the stop method share the isStopped flag under the object's lock; stop closes the server
 * socket so a blocked accept throws and the loop ends. File transfers raise the controller's
 * isFileTransfer flag while they run and report progress and results through the controller, and
 * each connection is closed after its one message.
 */
package org.bellalia.common.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandBytesMessage;
import org.bellalia.common.commands.CommandFileCollect;
import org.bellalia.common.commands.CommandFileSend;
import org.bellalia.common.commands.CommandFileTransfer;
import org.bellalia.common.commands.CommandFileTransferFactory;
import org.bellalia.common.commands.CommandPing;
import org.bellalia.common.commands.CommandTestNetwork;
import org.bellalia.common.commands.CommandThumbnailStream;
import org.bellalia.common.commands.StreamCommand;
import org.bellalia.common.model.Repository;
import org.bellalia.commons.tools.ObjectTools;
import org.bellalia.commons.tools.OutputStreamWithProgress;
import org.bellalia.commons.tools.UscObservable;
import org.bellalia.commons.tools.WriteEventData;

public class SimpleThreadPooledServer implements Runnable{

    static Logger log = LoggerFactory.getLogger(SimpleThreadPooledServer.class);

    protected int          serverPort;
    protected ExecutorService threadPool;
    protected ServerSocket serverSocket = null;
    /**
     * Read and written only inside synchronized methods, so a stop called from another thread is
     * seen by the accept loop.
     */
    protected boolean          isStopped   = false;
    protected Thread           runningThread = null;
    
    /**
     * Receives the iOS text maps, finished file commands and thumbnail commands; workers read this
     * field when they notify, so a replacement through the setter affects only later messages.
     */
    private UscObservable onMessageArrived=new UscObservable();
    private final ClassControlerBase classControlerBase;
    
    
    public UscObservable getOnMessageArrived() {
      return onMessageArrived;
    }
    
    public void setOnMessageArrived(UscObservable onMessageArrived) {
      this.onMessageArrived = onMessageArrived;
    }
    
    /**
     * The pool receives one WorkerRunnable per accepted connection; run shuts it down only when
     * the loop ends through the isStopped check, not on the return taken after a failed accept.
     */
    public SimpleThreadPooledServer(int port, ExecutorService _threadPool, ClassControlerBase classControlerBase){
        this.serverPort = port;
        this.threadPool=_threadPool;
        this.classControlerBase=classControlerBase;
    }
    
    @Override
    public void run(){
        // Records the thread running the accept loop under the same lock that guards the stop
        // flag.
        synchronized(this){
            this.runningThread = Thread.currentThread();
        }
        // Throws RuntimeException if the port cannot be bound, ending run before any connection is
        // accepted.
        openServerSocket();
        while(! isStopped()){
            Socket clientSocket = null;
            try {
                clientSocket = this.serverSocket.accept();
            } catch (IOException e) {
                // A closed socket makes accept throw; if stop set the flag, the exception is the
                // normal shutdown path, otherwise it propagates and ends the server thread.
                if(isStopped()) {
                    System.out.println("Server Stopped.") ;
                    return;
                }
                throw new RuntimeException(
                    "Error accepting client connection", e);
            }
            // Each client is served on the pool, so the accept loop goes straight back to
            // accepting without waiting for the client.
            this.threadPool.execute(
                new WorkerRunnable(clientSocket, "Thread Pooled Server"));
        }
        this.threadPool.shutdown();
        log.error("Server Stopped.") ;
    }
    
    private synchronized boolean isStopped() {
        return this.isStopped;
    }

    public synchronized void stop(){
        // The flag is set before closing so that the accept failure the close causes is read as a
        // stop and not as an error.
        this.isStopped = true;
        try {
            this.serverSocket.close();
        } catch (IOException e) {
            throw new RuntimeException("Error closing server", e);
        }
    }

    private void openServerSocket() {
        try {
            this.serverSocket = new ServerSocket(this.serverPort);
        } catch (IOException e) {
            throw new RuntimeException("Cannot open port" + this.serverPort, e);
        }
    }
    
    /**
     * Serves one connection: a 4-byte length, that many message bytes, and for some commands
     * further data exchanged on the same socket.
     */
    public class WorkerRunnable implements Runnable{

        protected Socket clientSocket = null;
        protected String serverText   = null;
        
        public WorkerRunnable(Socket clientSocket, String serverText) {
            this.clientSocket = clientSocket;
            this.serverText   = serverText;
        }

        public void run() {
          DataInputStream inputStream=null;
          try {
          InputStream input  = clientSocket.getInputStream();
          inputStream=new DataInputStream(input);
          byte[] message=null;
          int size=0;
          try {
            // DataInputStream reads the length big-endian, so bytes 00 00 01 00 give 256;
            // readFully then blocks until all 256 bytes arrive or throws at end of stream.
            size = inputStream.readInt();
            message = new byte[size];
            // A zero length is logged and the worker returns, and the finally block still closes
            // the socket.
            if (size<=0) {
              log.error("size is 0");
              return;
            }
            inputStream.readFully(message);
            } catch(Exception e) {
            throw e;
          }
          try {
            // iOS clients send a plain UTF-8 string instead of a serialized command
            String ip=clientSocket.getInetAddress().toString().replace("/","");
            String userUuid=Repository.get().getUserByIp(ip);
            
            // If the lookup or any call in this chain throws, the error is logged and the message
            // falls through to the command path below.
            if(Repository.get().findStudent(userUuid).getUserData().getOs().equalsIgnoreCase("IOS")){
              String cmd=new String(message, "UTF-8");
              HashMap onMessageArrivedMap = new HashMap<String,String>();
              // Observers receive a map with the keys "commnad" and "address"; the address has no
              // slash left, so the second replace leaves it unchanged.
              onMessageArrivedMap.put("commnad", cmd);
              onMessageArrivedMap.put("address", StringUtils.replace(ip, "/", ""));
              onMessageArrived.notifyObservers(onMessageArrivedMap);
              return;
            }
            }
              catch(Exception e){
            log.error("",e);
          }
          try {
          // Deserialization errors and a wrong type both land in the catch below, which answers
          // with an int 0.
          CommandBase command=(CommandBase)ObjectTools.BytesToObjs(message);
          if (command instanceof CommandPing) {
            try {
              log.debug("recevied ping from: "+clientSocket.getInetAddress().toString().replace("/",""));
            }
            catch(Exception e){
                log.error("",e);
            }
            // A ping is answered with the single byte 1, and the socket is then closed.
            clientSocket.getOutputStream().write(1);
            return;
          }
          if (command instanceof CommandTestNetwork) {
              CommandTestNetwork cmd = (CommandTestNetwork) command;
            // A timed test drains input until the peer closes; a sized test with a size of 1000
            // reads 1000 bytes and then writes back 1000 random bytes.
            if (cmd.isByTime()) {
                IOUtils.copy(inputStream, new ByteArrayOutputStream());
            }
            else {
              IOUtils.copyLarge(inputStream, new ByteArrayOutputStream(),0, cmd.getTestSize());
              byte[] testData=new byte[cmd.getTestSize()];
              new Random().nextBytes(testData);
              IOUtils.copyLarge(new ByteArrayInputStream(testData), clientSocket.getOutputStream());
            }
          }
          if (command instanceof CommandFileSend) {
              handleCommandFileSend(inputStream, command);
          }
          if (command instanceof CommandFileCollect) {
              handleCommandFileCollect(command);
          }
          if (command instanceof CommandThumbnailStream) {
            CommandThumbnailStream cmd=(CommandThumbnailStream)command;
                // Reads everything up to end of stream into memory and attaches it to the command
                // before it is published.
                byte[] streamBytes = IOUtils.toByteArray(inputStream);
                cmd.setImageBytes(streamBytes);
                onMessageArrived.notifyObservers(cmd);
          }
              }
              catch(Exception e){
              log.error("",e);
              // An int 0 tells the peer the command failed; rethrowing sends control to the outer
              // catch, so the error is logged and the socket is closed.
              OutputStream output = clientSocket.getOutputStream();
              DataOutputStream outputStream = new DataOutputStream(output);
              outputStream.writeInt(0);
              outputStream.flush();
              throw e;
          }
          }
          catch(Exception e){
            log.error("connection closed by peer",e);
            log.error( "exiting socket loop on: "+ clientSocket.getInetAddress().getHostAddress());
          }
          finally {
            // Closing the socket also closes its streams, and any error from the close is ignored.
            IOUtils.closeQuietly(clientSocket);
          }
        }

        /**
         * The controller flag stays true while the collect runs and is reset in finally, even when
         * the transfer throws.
         */
        private void handleCommandFileCollect(CommandBase command) throws IOException {
            try {
              classControlerBase.isFileTransfer=true;
              _handleCommandFileCollect(command);
            }
            finally {
              classControlerBase.isFileTransfer=false;
            }
        }

      /**
       * Sends the local file's MD5 as an int length plus bytes and reads one byte back; 2 means
       * the peer already has the same file and no content follows. Otherwise a long size and the
       * raw file bytes follow. Observers are notified in both cases.
       */
      private void _handleCommandFileCollect(CommandBase command) throws IOException {
        CommandFileCollect cmd=(CommandFileCollect) command;
        cmd.setSrcPath(classControlerBase.convertEnvtiromentPath(cmd.getSrcPath()));
        OutputStream output = clientSocket.getOutputStream();
        DataOutputStream outputStream = new DataOutputStream(output);
        String path = cmd.getSourceFullPath(classControlerBase.getStorageDownloadsDefDir());
        
        byte[] md5sum = classControlerBase.getMD5Sum(path).getBytes();
        outputStream.writeInt(md5sum.length);
        outputStream.write(md5sum, 0, md5sum.length);
        
        //read is equal
        int md5AreEqual = clientSocket.getInputStream().read();
        if (md5AreEqual == 2) {
          log.debug("md5sum equal");
        }
        else {
          long size = cmd.calcSize();
          // The size goes ahead of the content so the peer knows how many bytes to read.
          outputStream.writeLong(size);
          // Only the file source is closed here; the socket output stays open until the worker's
          // finally block.
          try (InputStream source = cmd.getInputStream(classControlerBase.getStorageDownloadsDefDir())) {
            IOUtils.copy(source, output);
          }
          outputStream.flush();
        }
        onMessageArrived.notifyObservers(command);
      }
      
      /**
       * The controller flag brackets the whole receive and is reset in finally even on failure.
       */
      private void handleCommandFileSend(DataInputStream inputStream, CommandBase command) throws IOException {
        try {
          classControlerBase.isFileTransfer=true;
          _handleCommandFileSend(inputStream, command);
        }
        finally {
          classControlerBase.isFileTransfer=false; 
        }
      }
      /**
       * After the command frame this side answers one byte: 2 if an identical file already exists,
       * 0 to ask for the content. The peer then sends getStreamSize bytes. A final byte 1 is
       * written on both paths, then the controller and observers are told.
       */
      private void _handleCommandFileSend(DataInputStream inputStream,
          CommandBase command) throws IOException {
        
        final CommandFileTransfer aFinalCommandFileTransfer = (CommandFileTransfer)command;
        aFinalCommandFileTransfer.setDestPath(classControlerBase.convertEnvtiromentPath(aFinalCommandFileTransfer.getDestPath()));
        
        StreamCommand streamCommand=(StreamCommand)command;
        
        
        String srcMd5 = null;
        String dstMd5 = null;
        // check if file exists and is same 
        try {
          // If computing either checksum throws, for example because the destination file does not
          // exist yet, one value stays null and the content is requested.
          dstMd5=classControlerBase.getMD5Sum(aFinalCommandFileTransfer.getDestinationFullPath(classControlerBase.getStorageDownloadsDefDir()));
          srcMd5=aFinalCommandFileTransfer.getMd5sum();
        }
        catch(Exception e){
          log.error("",e);
        }
        
        classControlerBase.fileRecieveStudentStart(aFinalCommandFileTransfer);
        // Byte messages always take the transfer path; checksums are compared ignoring case, so
        // hex text in upper and lower case still counts as equal.
        if (!(aFinalCommandFileTransfer instanceof CommandBytesMessage) && (dstMd5!=null) && (srcMd5!=null) && StringUtils.equalsIgnoreCase(dstMd5, srcMd5)) {
            log.debug("md5sum equal");
            clientSocket.getOutputStream().write(2);   // send equal...2
            classControlerBase.fileRecieveAlreadyExists(aFinalCommandFileTransfer);
        }
        else {
          clientSocket.getOutputStream().write(0);
        
        OutputStream outputStream;
        try {
          // If the destination stream cannot be opened, the socket input is closed and the error
          // is rethrown, which reaches the worker's reply of int 0.
          outputStream = streamCommand.getOutputStream(classControlerBase.getStorageDownloadsDefDir());
        } catch(Exception e){
          log.error("",e);
          clientSocket.getInputStream().close();
          throw e;
        }
        
        StreamObserver onCopy = new StreamObserver(classControlerBase,streamCommand);
        
        // Copies at most getStreamSize bytes from offset 0, fewer if the stream ends first; the
        // wrapper is given the expected size and the StreamObserver so write progress can reach
        // the controller.
        IOUtils.copyLarge(inputStream, new OutputStreamWithProgress(outputStream,streamCommand.getStreamSize(),onCopy),0,streamCommand.getStreamSize());
        outputStream.close();
        log.debug("Copy finished");
        if (aFinalCommandFileTransfer.properties!=null) {
          // Extraction happens only when extract_zip is exactly Boolean.TRUE and dest_extract_to
          // is present; the target path is converted, BASEDIR is replaced by the storage
          // directory, and the result is stored back in the properties.
          if(Boolean.TRUE.equals(aFinalCommandFileTransfer.properties.get("extract_zip"))){
            log.debug("Extracting zip");
            if(aFinalCommandFileTransfer.properties.containsKey("dest_extract_to")){
              String dest_extract_to = (String) aFinalCommandFileTransfer.properties.get("dest_extract_to");
              dest_extract_to = classControlerBase.convertEnvtiromentPath(dest_extract_to);
              final String finalDest = StringUtils.replace(dest_extract_to, CommandFileTransfer.BASEDIR,classControlerBase.getStorageDownloadsDefDir());
              aFinalCommandFileTransfer.properties.put("dest_extract_to", finalDest);
              // The zip is extracted on its own thread, so the byte 1 below is sent without
              // waiting for extraction to finish.
              new Thread(new Runnable() {
                public void run() {
                  CommandFileTransferFactory.extractZip(aFinalCommandFileTransfer.getDestinationFullPath(classControlerBase.getStorageDownloadsDefDir()),finalDest,true,aFinalCommandFileTransfer);
                }
              }).start();
            }
          }
        }
        }
        clientSocket.getOutputStream().write(1);
        classControlerBase.fileRecieveStudentDone(aFinalCommandFileTransfer);
        
        onMessageArrived.notifyObservers(command); 
      }
      }
    

    /**
     * Forwards each WriteEventData it receives, together with the command being streamed, to the
     * controller's streamDataArrived; any other update object fails the cast.
     */
    class StreamObserver implements Observer {
      
      private ClassControlerBase classControlerBase;
      private StreamCommand streamCommand;
      
      public StreamObserver(ClassControlerBase aClassControlerBase,StreamCommand aStreamCommand) {
          classControlerBase=aClassControlerBase;
          streamCommand=aStreamCommand;
      }

      @Override
        public void update(Observable observable, Object object) {
          final WriteEventData writeEventData=(WriteEventData)object;
          classControlerBase.streamDataArrived(writeEventData,streamCommand);
        }
    }
}
