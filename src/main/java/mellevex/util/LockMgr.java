package mellevex.util;

import java.util.HashSet;
import java.util.Set;

/**
 * In-process, non-blocking locks on string keys (e.g. study UIDs).
 */
public class LockMgr {

  private final Set<String> m_locked = new HashSet<String>();

  public LockMgr() {
  }

  /**
   * Takes the lock on key if it is free.
   * @return true if the lock was taken, false if the key is already locked
   */
  public synchronized boolean lockOnce(String key) {
    return m_locked.add(key);
  }

  /**
   * Releases the lock on key.
   */
  public synchronized void release(String key) {
    m_locked.remove(key);
  }
}
