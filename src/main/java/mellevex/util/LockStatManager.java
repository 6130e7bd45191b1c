/*
 * Finds the lock owner of each study in a fixed set once, at construction, and answers later
 * lookups from that snapshot. Studies with no proxy address are checked through a local IMLock.
 * The rest are grouped by proxy address, each address is queried once through a LockQueryTask, and
 * the tasks' results are merged in.
 */
package mellevex.util;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class LockStatManager {
  private Properties m_studyOwners = null;
  private final Set<String> m_studySet;
  
  public LockStatManager(IMSession is, Set<String> studies) {
    m_studySet = studies;
    m_studyOwners = new Properties();
    
    Set<String> internalStudies = new HashSet<String>();
    Map<String, Set<String>> externalStudies = new HashMap<String, Set<String>>();
    for (String study: m_studySet) {
      String remoteIP = "";
      try {
	// A study whose lookup throws goes into neither group, so it ends up with no owner.
	remoteIP = Dotcom.getProxyIP(null, study, false);
	if (remoteIP == null) {
	  internalStudies.add(study);
	} else {
	  if (!externalStudies.containsKey(remoteIP)) {
	    externalStudies.put(remoteIP, new HashSet<String>());
	  }
	  externalStudies.get(remoteIP).add(study);
	}
      } catch (IMException e) {
	Helper.DEBUG("LockStateManager", Helper.throwable2String(e));
      } catch (SQLException e) {
	Helper.DEBUG("LockStateManager", Helper.throwable2String(e));
      }
    }
    
    Map<String, LockQueryTask> tasks = new HashMap<String, LockQueryTask>();
    for (String remoteIP: externalStudies.keySet()) {
      LockQueryTask t = new LockQueryTask(is, remoteIP, externalStudies.get(remoteIP));
      tasks.put(remoteIP, t);
      t.run();
    }
    
    for (String study: internalStudies) {
      IMLock lock = new IMLock("r_" + study, is);
      String lockOwner = lock.getLockOwner();
      // An owner name alone does not count; the owner is recorded only if the lock also reports
      // itself locked, so free studies get no entry.
      if (!lock.isLocked()) {
	lockOwner = null;
      }
      if (lockOwner != null) {
	m_studyOwners.setProperty(study, lockOwner);
      }
    }
    
    for (String remoteIP: externalStudies.keySet()) {
      LockQueryTask t = tasks.get(remoteIP);
      
      try {
	t.join();
	// Each study sits in exactly one group, so remote entries never overwrite local ones.
	m_studyOwners.putAll(t.getResult());
      } catch (InterruptedException e) {
        Helper.DEBUG("LockStateManager", Helper.throwable2String(e));
      }
    }

  }

  public String getLockOwner(String study) {
    // Asking about a study outside the constructor's set is an error; a known study that is
    // unlocked, or whose lookup failed, returns null.
    if (!m_studySet.contains(study)) {
      throw new RuntimeException("Invalid query: study " + study + " is not amongst " + Helper.array2String(m_studySet.toArray()));
    }
    
    return m_studyOwners.getProperty(study);
  }
}
