/*
 * Asks one remote address for the lock owners of a set of studies and keeps, in a Properties
 * object, the owner of each asked-for study that the reply names.
 */
package mellevex.util;

import mellevex.imsession.IMSession;

import java.util.Properties;
import java.util.Set;

class LockQueryTask extends Thread {
  private final Set<String> m_studies;
  private Properties m_result = null;
  private final IMSession m_is;
  private final String m_remoteIP;

  public LockQueryTask(IMSession is, String remoteIP, Set<String> studies) {
    m_remoteIP = remoteIP;
    m_studies = studies;
    m_is = is;
  }

  public void run() {
    // Created fresh at the start of each run, so a failed query leaves an empty result rather than
    // null; before run is called, getResult returns null.
    m_result = new Properties();

    Properties tmpResult = new Properties();
    // For studies a and b this builds cOp=lockOwners&cStudy=a&cStudy=b, in the set's iteration
    // order.
    StringBuffer path = new StringBuffer("cOp=lockOwners");
    for (String study: m_studies) {
      path.append("&cStudy=" + study);
    }

    if (Proxy.proxyRepURL(m_is,
                          m_remoteIP,
                          "/cases/lockstudy.jsp",
                          path.toString(),
                          tmpResult)) {
      // Only studies that were asked for are copied, so any extra keys in the reply are dropped.
      for (String study: m_studies) {
        if (tmpResult.containsKey(study)) {
          m_result.setProperty(study, tmpResult.getProperty(study));
        }
      }
    } else {
      Helper.DEBUG("LockStatManager", "Failed to query " + m_remoteIP);
    }
  }

  public Properties getResult() {
    return m_result;
  }
}
