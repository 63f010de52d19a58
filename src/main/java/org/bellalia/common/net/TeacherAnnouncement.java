/*
 * Announcement that also carries the port a teacher listens on for local discovery, refreshing its
 * JSON text whenever the port is set.
 */
package org.bellalia.common.net;

public class TeacherAnnouncement extends Announcement {
  private static final long serialVersionUID = 1L;
  int localDiscoveryListenPort;
  public TeacherAnnouncement() {
  }
  
  public int getLocalDiscoveryListenPort() {
    return localDiscoveryListenPort;
  }

  public void setLocalDiscoveryListenPort(int localDiscoveryListenPort) {
    this.localDiscoveryListenPort = localDiscoveryListenPort;
    updateJsonStr();
  }

  
  /**
   * updateJsonStr runs after the port is assigned, just as in the setter.
   */
  public TeacherAnnouncement(String id, String name, int aLocalDiscoveryListenPort) {
    super(id,name);
    localDiscoveryListenPort=aLocalDiscoveryListenPort;
    updateJsonStr(); 
  }
}
