/*
 * Holds the state kept for one target: its id, properties, description and owning GenericTA, plus
 * a map from socket name to Session that starts empty and is filled through addSession and read
 * through getSession.
 */
package edu.valdezo.trace.uch.ta.generictarget;

import edu.valdezo.trace.uch.util.Session;
import edu.valdezo.trace.uch.util.socket.TargetDescription;

import java.util.HashMap;
import java.util.Map;

class TADetails {

  private String targetId;
  private Map<String, Object> targetProps;

  private TargetDescription targetDescription;

  private GenericTA genericTA;

  private Map<String, Session> socketNameSessionMap;

  protected TADetails(String targetId, Map<String, Object> targetProps,
      TargetDescription targetDescription, GenericTA genericTA) {
    this.targetId = targetId;
    this.targetProps = targetProps;
    this.targetDescription = targetDescription;
    this.genericTA = genericTA;

    this.socketNameSessionMap = new HashMap<String, Session>();

  }

  /**
   * Stores under the socket name with HashMap.put, so a second session for the same name replaces
   * the first; the result is always true.
   */
  protected boolean addSession(String socketName, Session session) {
    socketNameSessionMap.put(socketName, session);
    return true;
  }

  /**
   * Returns null for any socket name that was never added.
   */
  protected Session getSession(String socketName) {
    return socketNameSessionMap.get(socketName);
  }

  protected TargetDescription getTargetDescription() {
    return targetDescription;
  }

  protected String getTargetId() {
    return targetId;
  }

  /**
   * Returns the same map given to the constructor, so changes made through it are seen by every
   * holder.
   */
  protected Map<String, Object> getTargetProps() {
    return targetProps;
  }

  protected GenericTA getGenericTA() {
    return genericTA;
  }

}
