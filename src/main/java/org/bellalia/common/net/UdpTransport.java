/*
 * Sends and receives UDP datagrams for discovery and commands, each as UTF-8 text
 * "destination|senderId|className|json" sent to a broadcast address on announcePort. The
 * constructor opens the sockets through init; start then submits a receive loop and a periodic
 * announcer to the controller's executor. The announcer keeps its Announcement current as the id,
 * local port and client or connection counts change. Received datagrams are split, filtered
 * through forMe, limited to command or announcement classes, parsed from JSON, and published to
 * the connection manager's announce or message observers. stop cancels the tasks and closes both
 * sockets.
 */
package org.bellalia.common.net;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.teacher.ConnectionsLimiterManger;
import org.bellalia.commons.tools.JsonTools;
import org.bellalia.commons.tools.NamedRunnable;

public abstract class UdpTransport {
  static Logger log = LoggerFactory.getLogger(UdpTransport.class);

  MulticastSocket multicastSocketSend;
  MulticastSocket multicastSocketRecieve;
  ConcurrentHashMap<String,Announcement> announceConcurrentHashMap=new ConcurrentHashMap<String,Announcement>();
  
  int listenPort=7;
  int announcePort=0;
  SimpleConnectionManager simpleConnectionManager;
  public ConnectionsLimiterManger connectionsLimiterManger;
  
  public UdpTransport(SimpleConnectionManager aSimpleConnectionManager,int aListenPort,int aAnnouncePort) {
    simpleConnectionManager=aSimpleConnectionManager;
    listenPort=aListenPort;
    announcePort=aAnnouncePort;
    init();
  }
  
  public int getListenPort() {
    return listenPort;
  }

  public void setListenPort(int listenPort) {
    this.listenPort = listenPort;
  }

  public int getAnnouncePort() {
    return announcePort;
  }

  public void setAnnouncePort(int announcePort) {
    this.announcePort = announcePort;
  }



  void init() {
    try {
      // A port of 0 leaves that socket null, which makes startAnnounce or startListen do nothing;
      // equal ports share a single socket.
      if (announcePort != 0) {
        log.info("setting multicastSocketSend port to :"+announcePort);
        multicastSocketSend = new MulticastSocket(announcePort);
        multicastSocketSend.setBroadcast(true);
      }
      
      if (listenPort!=0) {
        if(listenPort==announcePort){
          multicastSocketRecieve=multicastSocketSend;
        }
        else{
          log.info("setting multicastSocketRecieve port to :"+listenPort);
          multicastSocketRecieve = new MulticastSocket(listenPort);
          multicastSocketRecieve.setBroadcast(true);
        }
      }
    } catch (Exception e) {
      // Socket creation failures are only logged, so a socket field that failed stays null.
      log.error("MainActivity.LongOperation", "onInit",e);
    }
  }
  
  private Future<?> futureListen;
  private Future<?> announceFuture;
  private Future<?> discoveryTrackerFuture;
  /**
   * Each step has its own try so one failure does not skip the rest. cancel(true) sets the
   * interrupt flag; closing the receive socket makes receive throw, and the loop then exits when
   * its retry sleep is interrupted.
   */
  public void stop() {
    try {
      if (futureListen!=null) {
        futureListen.cancel(true);
      }
    }
    catch(Exception e){
      log.error("",e);
    }
    
    try {
      if (announceFuture!=null) {
        announceFuture.cancel(true);
      }
    }
    catch(Exception e){
      log.error("",e);
    }
    
    try {
      if (discoveryTrackerFuture!=null) {
        discoveryTrackerFuture.cancel(true);
      }
    }
    catch(Exception e){
      log.error("",e);
    }
    
    try {
      multicastSocketRecieve.close();
    }
    catch(Exception e){
      log.error("",e);
    }
    try {
      if(multicastSocketSend!=null)
        multicastSocketSend.close();
    }
    catch(Exception e){
      log.error("",e);
    }
  }

  
  protected ClassControlerBase getClassControlerBase() {
    return simpleConnectionManager.getClassControlerBase();
  }

  
  public void SendCommand(String address, CommandBase command) {
      try {
        // Failures while serializing or sending are logged and not passed to the caller.
        String commandJsonStr = JsonTools.get().ObjToString(command);
        _send(address,commandJsonStr, command.getClass().getCanonicalName(), null);
      } catch(Exception e){
        log.error("",e);
      }
  }
  
  public void _send(String address,Object message,String classCanonicalName,HashMap<String,String> extraData) throws Exception {
    // The message must already be a String; for address "ALL", id "abc", class "x.Y" and json
    // "{}", the payload is "ALL|abc|x.Y|{}".
    String strMessage=(String)message;
    
    String senderUuid = getClassControlerBase().getID();
    String payload = address + "|" + senderUuid + "|" + classCanonicalName + "|" + strMessage;

    String broadcastAddressStr = getClassControlerBase().sharedPrefrencesAdapter.getString("broadcast_address_prefrences", "");
    
    InetAddress broadcast=null;
    // A non-empty address in the preferences takes priority; otherwise the subclass's broadcast
    // address is used, and if that is null the datagram is dropped with a warning.
    if (StringUtils.isNotEmpty(broadcastAddressStr)) {
        broadcast = InetAddress.getByName(broadcastAddressStr);
    }
    else {
      broadcast=getBroadcastAddress();
    }
    
    if (broadcast==null) {
      log.warn("no broadcast address found");
      return;
    }
    
    byte[] buffer = payload.getBytes(Charset.forName("UTF-8"));
    // Datagrams always go to announcePort, whatever port this side listens on.
    DatagramPacket packet = new DatagramPacket(buffer, buffer.length, broadcast, announcePort);
    multicastSocketSend.send(packet);
  }

  
  /**
   * Supplies the broadcast address used when the preferences hold none; a null result means
   * nothing is sent.
   */
  public abstract InetAddress getBroadcastAddress() throws SocketException ;

  public void start() {
    log.info("udp transport start");
    
    startListen(); 
    
    startAnnounce();
    log.info("udp transport started");
  }

  
  private void startListen() {
    if (multicastSocketRecieve == null) return;
    // The future is kept so stop can cancel the receive loop.
    futureListen = getClassControlerBase().getThreadExecutor().submit(new Runnable() {public void run() {
      _startListen();
    }});
  }
  
   /**
    * The ann field is replaced by observer callbacks on other threads while the send loop keeps
    * reading it.
    */
   class AnnouncementRunnable extends NamedRunnable {
     Announcement ann;
  
    public AnnouncementRunnable() {
    }
  
    public AnnouncementRunnable(String aName) {
      super(aName);
    }

    @Override
    public void run() {
      try {
        log.info("starting announce runnable");
        doAnnounce();
      } catch (Exception e1) {
          log.error("", e1);
      }
    }
    
    /**
     * Registers observers that keep the announcement current, then broadcasts it to "ALL" every
     * announceInterval milliseconds. Send errors are logged and the loop continues; an interrupt
     * during the sleep ends the loop.
     */
    private void doAnnounce () {
      ann = simpleConnectionManager.generateAnnouncement();
      
      
      simpleConnectionManager.getClassControlerBase().getOnIdChanged().addObserver(new Observer() {
        
        @Override
        public void update(Observable observable, Object data) {
          try {
            String idChange = (String) data;
            // A changed id is written into the existing announcement rather than generating a new
            // one.
            ann.setId(idChange);
          }
          catch (Exception e) {
            log.error("", e);
          }
        }
      });
      
      simpleConnectionManager.getClassControlerBase().getOnLocalPortChanged().addObserver(new Observer() {
        
        @Override
        public void update(Observable observable, Object data) {
          try {
            ann = simpleConnectionManager.generateAnnouncement();
          }
          catch (Exception e) {
            log.error("", e);
          }
        }
      });
      
      simpleConnectionManager.classControlerBase.activationManager.onClientCountChanged.addObserver(new Observer() {
        
        @Override
        public void update(Observable observable, Object data) {
          ann = simpleConnectionManager.generateAnnouncement();
          
        }
      });
      
      
      ConnectionsLimiterManger.get().onConnectionsFull.addObserver(new Observer() {
        
        @Override
        public void update(Observable observable, Object data) {
          ann = simpleConnectionManager.generateAnnouncement();
        }
      });
      ConnectionsLimiterManger.get().onConnectionsNotFull.addObserver(new Observer() {
        
        @Override
        public void update(Observable observable, Object data) {
          ann = simpleConnectionManager.generateAnnouncement();
          
        }
      });
      
      ConnectionsLimiterManger.get().onClientCountChanged.addObserver(new Observer() {
        
        @Override
        public void update(Observable observable, Object data) {
          ann = simpleConnectionManager.generateAnnouncement();
          
        }
      });
      try {
        while(true) {
          try {
            _send("ALL",ann.getString(),ann.getClass().getCanonicalName(),null);
          }
          catch(Exception e){
            log.error("",e);
          }  
          Thread.sleep(simpleConnectionManager.announceInterval);
        }
      }
      catch (InterruptedException e) {
        log.info("doAnnounce, interrupted");
        return;
      }
    }
  }
  
  public void startAnnounce() {
    if (multicastSocketSend == null) return;
    announceFuture = getClassControlerBase().getThreadExecutor().submit(new AnnouncementRunnable("announcer"));
  }
  
  private void _startListen() {
    // 65535 bytes covers the largest UDP payload, so a datagram is not cut short.
    byte[] b = new byte[65535];
    do {
      try {
        DatagramPacket dgram = new DatagramPacket(b, b.length);
        multicastSocketRecieve.receive(dgram);
        String message = new String(dgram.getData(), 0, dgram.getLength(),Charset.forName("UTF-8"));
        final Map bundle = new HashMap();
        bundle.put("msg", message);
        bundle.put("address", dgram.getAddress());
        // Parsing and dispatch run on the executor, so the receive loop goes straight back to
        // waiting.
        getClassControlerBase().getThreadExecutor().execute(new Runnable() {public void run() {
          onDatagramReceived(bundle);
        }});
        b = new byte[65535];
      } catch (Exception e) {
        log.error("",e);
        try {
          // After an error the loop waits one second before retrying; an interrupt during that
          // wait is the only way out of the loop.
          Thread.sleep(1000);
        } catch (InterruptedException e1) {
          log.info("interupted");
          break;
        }
      }
    } while (true);
  }

  /**
   * Splits only at the first three "|" characters, so the JSON may contain more. "ALL|abc|x.Y|{}"
   * gives destination "ALL", sender "abc", class "x.Y" and body "{}". Text with no "|" makes
   * subSequence throw, and the error is logged.
   */
  private void onDatagramReceived(Object bundle) {
    try {
      Map m = (Map) bundle;
      String _msg = (String) m.get("msg");
      InetAddress inetAddress = (InetAddress) m.get("address");
      
      int index = _msg.indexOf("|");
      String msg = _msg.substring(index+1);
      
      String destUuid = _msg.subSequence(0,index).toString();
      index = msg.indexOf("|");
      String senderUuid = msg.subSequence(0,index).toString();
      msg = msg.substring(index+1);
      
      if (!simpleConnectionManager.forMe(destUuid,senderUuid)) {
        log.debug("message no fore me ["+getClassControlerBase().getID()+"] : "+m);
        return;
      }
      
      index = msg.indexOf("|");
      String className = msg.subSequence(0,index).toString();
      msg = msg.substring(index+1);
      Object object;
      
      try {
        // The class is loaded without initializing it and must be a CommandBase or an Announcement
        // before any JSON is parsed into it.
        Class<?> type = Class.forName(className, false, UdpTransport.class.getClassLoader());
        if (!CommandBase.class.isAssignableFrom(type) && !Announcement.class.isAssignableFrom(type)) {
          throw new ClassNotFoundException("not a command or announcement: " + className);
        }
        object = JsonTools.get().StrToObj(msg, type);
        
        if ((object instanceof Announcement)) {
            Announcement ann=(Announcement)object;
            // The sender's address is attached to the announcement before observers see it.
            ann.setInetAddress(inetAddress);
            simpleConnectionManager.getOnAnnounceArrived().notifyObservers(ann);
        }
        else {
          log.info("command arrived: "+m);
          simpleConnectionManager.getOnMessageArrived().notifyObservers(new UscMessage(object,senderUuid));
        }
      }
      catch(Exception e){
          log.error("",e);
      }
      
    } catch(Exception e){
      log.error("",e);
    }
  }
  
  /**
   * Decodes four bytes at offset as a big-endian int, so 00 00 01 02 gives 258; returns -1 for a
   * null array or fewer than four bytes left, the same value that FF FF FF FF decodes to.
   */
  public final int byteArrayToInt(byte[] b, int offset) {
    if (b == null || b.length-offset < 4) return -1;
    int i = 0;
    i |= b[offset+0] & 0xFF; i <<= 8;
    i |= b[offset+1] & 0xFF; i <<= 8;
    i |= b[offset+2] & 0xFF; i <<= 8; 
    i |= b[offset+3] & 0xFF; 

    return i;
  }
}
