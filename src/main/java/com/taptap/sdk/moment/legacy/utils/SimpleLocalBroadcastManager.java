/*
 * One process-wide list of receivers keyed by action string. Registering and snapshotting are
 * synchronized, and delivery happens outside the lock on the sender's thread, in registration
 * order.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.content.Intent;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 进程内广播：发给用 registerReceiver 登记了该 action 的接收者。 */
public class SimpleLocalBroadcastManager {
  public interface Receiver {
    void onReceive(Intent intent);
  }

  private static final SimpleLocalBroadcastManager INSTANCE = new SimpleLocalBroadcastManager();
  private final List<Pair<Receiver, String>> receivers = new ArrayList<>();

  public static SimpleLocalBroadcastManager getInstance() {
    return INSTANCE;
  }

  /**
   * Duplicates are kept, so a receiver added twice for an action is called twice.
   */
  public synchronized void registerReceiver(Receiver receiver, String action) {
    receivers.add(new Pair<>(receiver, action));
  }

  public void sendBroadcast(String action) {
    sendBroadcast(action, null);
  }

  public void sendBroadcast(String action, Map<String, String> extras) {
    Intent intent = new Intent(action);
    if (extras != null) {
      for (Map.Entry<String, String> e : extras.entrySet()) {
        intent.putExtra(e.getKey(), e.getValue());
      }
    }
    sendBroadcast(intent);
  }

  public void sendBroadcast(Intent intent) {
    List<Pair<Receiver, String>> copy;
    synchronized (this) {
      // The copy lets receivers register others during delivery without a concurrent modification
      // error; receivers added that way miss the current broadcast.
      copy = new ArrayList<>(receivers);
    }
    for (Pair<Receiver, String> r : copy) {
      // Matching uses the exact action string.
      if (intent.getAction().equals(r.second)) {
        r.first.onReceive(intent);
      }
    }
  }
}
