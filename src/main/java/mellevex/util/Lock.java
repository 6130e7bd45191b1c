package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.util.Properties;

public class Lock {
  static File sm_dirLock = null;
  static Syslog sm_logger = null;
  static Object sm_locker = new Object();

  static {
    sm_dirLock = new File(IMEnv.getEnv("LOCK_VAR"));
    if (!sm_dirLock.exists()) {
      sm_dirLock.mkdir();
    }

    sm_logger = new Syslog("lock", 0, IMEnv.getEnv("LOG_FACILITY"));
  }
  
  static void log(String msg, int priority) {
    try {
      sm_logger.syslog(priority, msg);
    } catch (Throwable t) {
    }
  }
  
  static void log(String msg) {
    log(msg, 6);
  }

  String m_name = null;
  String m_user = null;
  String m_id = null;
  int m_counter = 0;
  File m_lockFile = null;

  /**
   * Constructor.
   * @param name lock name
   * @param user user (name)
   * @param id id (to be used for non-blocking locking)
   */
  public Lock(String name, String user, String id) {
    m_name = name;
    m_user = user;
    m_id = id;
    m_counter = 0;
    m_lockFile = new File(sm_dirLock, m_name);
  }

  /**
   * Constructor.
   * @param name lock name
   * @param user user (name)
   */
  public Lock(String name, String user) {
    this(name, user, null);
  }
  
  boolean checkLockID() {
    if (m_id == null) {
      return false;
    }

    boolean ret = false;
	String msg = "";

    try {
      IMProperties ht = new IMProperties();
      ht.recRead(m_lockFile.getAbsolutePath());
	  msg = m_id + " =!= " + ht.getProperty("id");
      ret = (m_id.equals(ht.getProperty("id")));
	  if (ret) {
		m_counter = Integer.parseInt(ht.getProperty("counter"));
	    msg = " counter = " + m_counter;
	  } else {
	    msg = " counter = " + Integer.parseInt(ht.getProperty("counter"));
	  }
    } catch (Throwable t) {
      msg += "| Exception " + t.toString();
    }

    if (!msg.equals("")) {
      log(msg, 7);
    }

    return ret;
  }

  void createLockFile() {
    if (m_lockFile.exists()) {
      m_lockFile.delete();
    }

    IMProperties ht = new IMProperties();
    ht.setProperty("id", m_id);
    ht.setProperty("userid", m_user);
    ht.setProperty("counter", "" + m_counter);
    ht.recWrite(m_lockFile.getAbsolutePath());
  }

  /**
   * Generates an ID.
   * @return lock ID
   */
  public static String generateID() {
    return "" + System.currentTimeMillis() + "." + Helper.getCounter();
  }

  /**
   * Locks.
   * @return the ID of the lock if lock is performed, otherwise null
   */
  public String lock() {
    log("lock " + m_name + " " + m_user + " " + m_id, 7);

    if (m_id == null) {
      m_id = generateID();
      log("lock ID created: " + m_id, 7);
    }

    String ret = null;
    
    synchronized (sm_locker) {
      boolean lock_acquired = true;
      if (m_lockFile.exists()) {
	    lock_acquired = checkLockID();
      }

      if (lock_acquired) {
	    // lock can be acquired
   	    m_counter++;
	    createLockFile();
	    ret = m_id;
      }
    }
    
	if (ret != null) {
	  log("lock " + m_name + " succeed [" + m_user + "/" + m_id + "/" + m_counter + "]");
	} else {
	  log("lock " + m_name + " failed [" + m_user + "/" + m_id + "/" + m_counter + "]");
	}
    return ret;
  }
  
  /**
   * Tries to lock, retrying at random short intervals until the given time (ms) has passed.
   * @return the ID of the lock if lock is performed, otherwise null
   */
  public String lock(long waitingTime) {
    String ret = null;
    ret = lock();
    
    long cumulativeWaitingTime = 0;
    while (ret == null && cumulativeWaitingTime < waitingTime) {
      long waitTime = Math.round(Math.random() * 20 + 15);
      try {
		Thread.sleep(waitTime);
      } catch (InterruptedException e) {}
      
      cumulativeWaitingTime += waitTime;
      
      ret = lock();
    }
    
    return ret;
  }

  /**
   * Forces locking.
   * @return the ID of the lock if lock is performed, otherwise null
   */
  public String breakLock() {
    log("breaklock " + m_name + " " + m_user + " " + m_id, 7);

    if (m_id == null) {
      m_id = generateID();
      log("breaklock ID created: " + m_id, 7);
    }

    String ret = null;
    
    synchronized (sm_locker) {
      boolean lock_acquired = true;
      if (m_lockFile.exists()) {
	IMProperties oldLock = new IMProperties();
	oldLock.recRead(m_lockFile.getAbsolutePath());
	if ("#SYSTEM#".equals(oldLock.getProperty("userid"))) {
	  lock_acquired = false;
	}
      }
      
      if (lock_acquired) {
	// lock can be acquired
	m_counter = 1;
	createLockFile();
	ret = m_id;
      }
    }
    
	if (ret != null) {
	  log("breaklock " + m_name + " succeed [" + m_user + "/" + m_id + "/" + m_counter + "]");
	} else {
	  log("breaklock " + m_name + " failed [" + m_user + "/" + m_id + "/" + m_counter + "]");
	}
    return ret;
  }

  /**
   * Unlocks (if lock is owned by instance).
   */
  public void unlock() {
    log("unlock " + m_name + " " + m_user + " " + m_id, 7);

    if (m_id == null) {
      return;
    }

    synchronized (sm_locker) {
      if (!m_lockFile.exists()) {
	// file does not exist
      } else if (!checkLockID()) {
	// check failed
      } else {
	// 1st condition: file exists
	// 2nd condition: lock ID is the same
	m_counter--;
	if (m_counter == 0) {
	  m_lockFile.delete();
	} else {
	  createLockFile();
	}
      }
    }

    log("unlock " + m_name + " " + m_user + " " + m_id + "/" + m_counter, 7);
  }

  /**
   * Checks lock (if lock is owned by instance).
   * @return true if the lock is owned by the instance
   */
  public boolean checkLock() {
    log("checklock " + m_name + " " + m_user + " " + m_id, 7);

    if (m_id == null) {
      return false;
    }

    boolean ret = false;
    synchronized (sm_locker) {
      if (m_lockFile.exists()) {
	ret = checkLockID();
      }
    }
    
    log("checklock " + m_name + " " + m_user + " " + m_id + " returns " + ret, 7);
    return ret;
  }

  /**
   * Checks whether the lock has been acquired.
   * @return true if the lock has been acquired
   */
  public boolean isLocked() {
    boolean ret = true;
    synchronized (sm_locker) {
      if (!m_lockFile.exists()) {
        ret = false;
      }
    }

    return ret;
  }

  /**
   * Gets lock owner (user ID).
   * @return lock owner (System/user ID), null if none
   */
  public String getLockOwner() {
    String std = null;
    try {
      File stdFile = new File(Lock.sm_dirLock, m_name);
      IMProperties ht = new IMProperties();
      ht.recRead(stdFile.getAbsolutePath());
      std = ht.getProperty("userid");
      if ("#SYSTEM#".equals(std)) {
        std = "System";
      }
    } catch (Throwable t) {
    }

    return std;
  }

  /**
   * Gets lock age (ms).
   * @return lock age, null if no lock
   */
  public String getLockAge() {
    String std = null;
    try {
      File stdFile = new File(Lock.sm_dirLock, m_name);
      if (stdFile.exists()) {
		long fileMTime = stdFile.lastModified();
		std = String.valueOf(System.currentTimeMillis() - fileMTime);
      }
    } catch (Throwable t) {
    }

    return std;
  }
  
  IMProperties readLockInfo() {
    IMProperties ht = null;
    try {
      File stdFile = new File(Lock.sm_dirLock, m_name);
      ht = new IMProperties();
      ht.recRead(stdFile.getAbsolutePath());
    } catch (Throwable t) {
      ht = null;
    }
    return ht;
  }

  /**
   * Gets lock information.
   * @param content results
   */
  public void getLockInfo(Properties content) {
    IMProperties ht = readLockInfo();
    if (ht == null) {
	return;
    }

    String std = null;
    std = getLockAge();
    if (std != null) {
	content.setProperty("IMLockAge", std);
    }
    
    std = null;
    std = ht.getProperty("userid");
    if ("#SYSTEM#".equals(std)) {
      std = "System";
    }
    if (std != null) {
        content.setProperty("IMLockOwner", std);
    }
    
    std = null;
    std = ht.getProperty("id");
    if (std != null) {
        content.setProperty("IMLockID", std);
    }
  }
  
  public String getLockID() {
    return m_id;
  }
}
