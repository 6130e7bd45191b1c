/*
 * Implements a file-based lock on a named resource, tied to a user session. A lock file records
 * the lock ID, user, counter and session. lock and isLocked read that file under the inherited
 * sm_locker monitor and use checkLockID to tell whether the caller holds the lock. A lock held by
 * someone else counts as stale once its file is older than SYSTEM_LOCK_TIMEOUT minutes from the
 * system configuration. Lock IDs travel with requests and are recovered from "cLocks" values, a
 * header, a parameter or session variables. The static lock method runs a named operation and
 * reports through a Properties object, and lockStudy chooses between a local lock and forwarding
 * to a proxy host.
 */
package mellevex.util;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class IMLock extends Lock {
    /**
     * Session ID taken from the cookie, or a fixed placeholder when absent; it is written into the
     * lock file.
     */
    String m_session;

    // system configuration file holding SYSTEM_LOCK_TIMEOUT (in minutes)
    static String ms_confFileName;

    static {
        ms_confFileName = null;
        ms_confFileName = IMEnv.getEnv("CONF") + "/system.rec";
    }

    public IMLock(String id, IMSession ses, String sid) {
        super(id, ses.regID, sid);
        m_session = (String) ses.COOKIE.getProperty("sessionid");
        if (m_session == null) {
            m_session = "AutoTestSessionJustInCase...";
        }

        // If neither the caller nor the superclass supplied a lock ID, it is looked up from the
        // request or session before any lock call.
        if (m_id == null) {
            m_id = getLockIDFromIS(ses, id);
        }
    }

    public IMLock(String id, IMSession ses) {
        this(id, ses, null);
    }

    /**
     * Looks up the lock ID for the given resource in the request's "cLocks"
     * values, then in the request header, the request parameter and the
     * session variables.
     * 
     * @param ses
     * @param id
     * @return the lock ID, or null if none was found
     */
    public static String getLockIDFromIS(IMSession ses, String id) {
        if (ses.imRequest != null && id != null) {

            // Normalises the resource name so "abc" and "r_abc" match the same cLocks entry.
            if (!id.startsWith("r_")) {
                id = "r_" + id;
            }
            // Each cLocks value decodes to a list whose first element is a resource name and
            // second a lock ID; the first matching entry wins.
            String v[] = (String[]) ses.imRequest.getVals("cLocks");
            if (v != null) {
                for (int i = 0; i < v.length; i++) {
                    List l = Helper.decomposeEncodedList(v[i]);
                    if (id.equals(l.get(0))) {
                        return (String) (l.get(1));
                    }
                }

            }
        }

        // Reached when there is no request, no id or no matching cLocks entry; header, then
        // parameter, then session variable are tried, empty strings count as absent, and none of
        // these depends on id.
        if (ses.request != null && ses.request.getHeader("IMLockID") != null
                && ses.request.getHeader("IMLockID").length() > 0) {

            return ses.request.getHeader("IMLockID");
        } else if (ses.request != null && ses.request.getParameter("cIMLockID") != null
                && ses.request.getParameter("cIMLockID").length() > 0) {

            return ses.request.getParameter("cIMLockID");

        } else if (ses.sessionVariables != null && ses.sessionVariables.getProperty("IMLockID") != null
                && ses.sessionVariables.getProperty("IMLockID").length() > 0) {

            return ses.sessionVariables.getProperty("IMLockID");
        } else {
            return null;
        }

    }

    /**
     * 
     * @param ses
     * @return the lock ID, or null if none was found
     */
    public static String getLockIDFromIS(IMSession ses) {
        // A null id skips the cLocks search, so only the header, parameter and session-variable
        // sources apply.
        return getLockIDFromIS(ses, null);
    }

    /**
     * 
     * @param ses
     * @param info
     * @return the "cIMLockID=..." URL parameter, or null if there is no lock ID
     */
    public static String getPassLockID(IMSession ses, Properties info) {
        String id = getLockIDFromIS(ses);
        if (id == null)
            return null;

        // Also hands the found ID back to the caller through info under IMLockID.
        if (info != null) {
            info.setProperty("IMLockID", id);
        }
        return "cIMLockID=" + Helper.URLEncode(id);
    }

    /**
     * 
     * @return true if the lock file is younger than the configured timeout,
     *         or no timeout is configured
     */
    private boolean isWithinTimeout() {
        long to = 0;
        long del = 0;
        try {
            IMProperties props = new IMProperties();
            props.recRead(ms_confFileName);
            // A missing key yields 0, meaning no timeout, so any existing lock file counts as
            // current; if reading or parsing throws, del stays 0 and the result is true.
            to = Integer.parseInt(props.getProperty("SYSTEM_LOCK_TIMEOUT", "0"));

            if (to == 0) {
                return (true);
            }

            // Minutes to milliseconds, e.g. 5 becomes 300000.
            to *= 60000;

            // Example: with a 5 minute timeout and a file last modified 6 minutes ago, del is
            // 360000, which exceeds 300000, so the lock is reported as expired.
            long timestamp = m_lockFile.lastModified();
            del = System.currentTimeMillis() - timestamp;

        } catch (Throwable x) {
            log(x.toString() + " [" + to + " " + del + "]");
        }

        if (del > to)
            return false;
        else
            return true;
    }

    /**
     * Called from lock while sm_locker is held; replaces any previous lock file with the current
     * holder's record.
     */
    void createLockFile() {
        if (m_lockFile.exists()) {
            m_lockFile.delete();
        }
        IMProperties props = new IMProperties();
        props.setProperty("id", m_id);
        props.setProperty("userid", m_user);
        props.setProperty("counter", "" + m_counter);
        props.setProperty("session", m_session);

        props.recWrite(m_lockFile.getAbsolutePath());
    }

    /**
     * 
     * @return the lock ID, or null if the lock could not be obtained.
     */
    public String lock() {
        String lid = null;
        log("lock " + m_name + " " + m_user + " " + m_id, 7);

        // No ID came from the constructor or request, so a fresh one is generated and becomes this
        // lock's ID.
        if (m_id == null) {
            m_id = generateID();
            log("lock ID created: " + m_id, 7);
        }
        boolean  lck = true;

        synchronized (sm_locker) {

            // Without a lock file lck stays true and the lock is granted; with one, it is granted
            // when checkLockID accepts our ID or the foreign lock has outlived the timeout.
            if (m_lockFile.exists()) {
                lck = checkLockID();
                if (!lck && !isWithinTimeout()) {
                    lck = true;
                    // Taking over a stale lock restarts the counter, so it becomes 1 after the
                    // increment below.
                    m_counter = 0;
                }
            }

            if (lck) {
                // Counts repeated locks by the same holder; two successful lock calls on the same
                // ID leave the file with counter 2.
                m_counter++;
                lid = m_id;
                createLockFile();
            }
        }

        if (lid != null) {
            log("lock " + m_name + " succeed [" + m_user + "/" + m_id + "/" + m_counter + "]");
        } else {
            log("lock " + m_name + " failed [" + m_user + "/" + m_id + "/" + m_counter + "]");
        }

        return lid;
    }

    /**
     * 
     * @return true if the lock is held by someone else and has not timed out
     */
    public boolean isLocked() {
        // Ends true only when a lock file exists, its ID is not ours and it is still within the
        // timeout.
        boolean lck = true;
        synchronized (sm_locker) {

            if (!m_lockFile.exists()) {
                lck = false;
            } else if (checkLockID()) {
                lck = false;
            } else if (!isWithinTimeout()) {
                lck = false;
            }

        }
        return lck;

    }

    public void getLockInfo(Properties props) {
        super.getLockInfo(props);
        try {
            String handle = props.getProperty("IMLockOwner");
            // Keeps the raw owner handle as IMLockerID before IMLockOwner is replaced by a display
            // name; any exception is swallowed so the superclass info stays in props.
            props.setProperty("IMLockerID", handle);
            if (null != handle) {
                String lockName = Helper.getUserName(handle);
                if (null != lockName) {
                    props.setProperty("IMLockOwner", lockName);
                }
            }

        } catch (Throwable x) {
        }
    }

    /**
     * 
     * @param ses
     * @param id
     * @param operation
     * @param props
     * @return "OK" or "FAILED"
     */
    public static String lock(IMSession ses, String id, String operation, Properties props) {
        // A new lock object per call, whose ID comes from the session; an unrecognised operation
        // falls through to "OK" without touching props.
        IMLock l = new IMLock(id, ses);

        if ("Lock".equals(operation)) {
            String s = l.lock(100);
            if (null == s) { // failed
                props.setProperty("IMLock", "FAILED");
                l.getLockInfo(props);
                return "FAILED";
            } else {
                props.setProperty("IMLock", "OK");
                props.setProperty("IMLockID", s);
            }
        } else if ("Break".equals(operation)) {
            String s = l.breakLock();
            if (null == s) { // failed
                props.setProperty("IMLock", "FAILED");
                l.getLockInfo(props);
                return "FAILED";
            } else {
                props.setProperty("IMLock", "OK");
                props.setProperty("IMLockID", s);
            }

        } else if ("CheckLock".equals(operation)) {
            // CheckLock succeeds when checkLock returns true, and lock info is added in both
            // outcomes.
            if (!l.checkLock()) { // not locked
                props.setProperty("IMLock", "FAILED");
                l.getLockInfo(props);
                return "FAILED";
            } else {
                l.getLockInfo(props);
                props.setProperty("IMLock", "OK");
            }
        } else if ("IsLocked".equals(operation)) {
            // IsLocked reports OK when someone else holds a live lock, so OK here means the
            // resource is busy.
            if (!l.isLocked()) {
                props.setProperty("IMLock", "FAILED");
                return "FAILED";
            } else {
                props.setProperty("IMLock", "OK");
                l.getLockInfo(props);
            }
        } else if ("Unlock".equals(operation)) {
            // Unlock always returns "OK" and sets no IMLock property.
            l.unlock();
        }
        return "OK";

    }

    /**
     * 
     * @param ses
     * @param id
     * @param operation
     * @param props
     * @return the lock ID on success, otherwise null
     */
    public static String lockStudy(IMSession ses, String id, String operation, Properties props) {
        String proxyIP = null;

        try {
            // A null proxy IP means the study is served locally; a lookup failure is reported as
            // FAILED.
            proxyIP = Dotcom.getProxyIP(ses, id, false);
        } catch (IMException x) {
            props.setProperty("IMLock", "FAILED");
            return null;
        } catch (SQLException x) {
            props.setProperty("IMLock", "FAILED");
            return null;

        }

        log("lockStudy " + id + " proxyIP:" + proxyIP, 7);
        if (proxyIP == null) { // local
            boolean editable = false;
            StoreState ss = new StoreState(id);

            // A load failure is ignored, and a missing DontEdit attribute defaults to "no", so the
            // study then counts as editable.
            try {
                ss.load();
            } catch (IMException ix) {
            }

            editable = "yes".equals(ss.getAttribute("DontEdit", "no")) ? false : true;

            if (!editable) {
                log("lockStudy " + id + " UNEDITABLE", 7);
                props.setProperty("IMLock", "UNEDITABLE");
                return null;
            } else {
                log("lockStudy " + id + " EDITABLE", 7);
            }

            // The outcome is read back from props because the static lock method reports through
            // them; the "r_" prefix matches the form getLockIDFromIS searches for.
            IMLock.lock(ses, "r_" + id, operation == null ? "Lock" : operation, props);
            return "OK".equals(props.getProperty("IMLock")) ? props.getProperty("IMLockID") : null;

        } else { // remote
            String parms = "cStudy=" + Helper.URLEncode(id);
            parms += "&cOp=" + (operation == null ? "Lock" : operation);

            // if the calling session does not have the lock, but "knows" about
            // it
            // then pass IMLockID as a parameter
            if ("Unlock".equals(operation)) {
                // The local lock on the resource is released before the remote host is asked to
                // unlock.
                IMLock.lock(ses, "r_" + id, "Unlock", props);
                String l = IMLock.getLockIDFromIS(ses, "r_" + id);
                if (l != null && IMLock.getLockIDFromIS(ses) == null) {

                    parms += "&cIMLockID=" + Helper.URLEncode(l);
                }
            }

            // When the proxy call returns true, the result is read from props as in the local
            // branch; otherwise null.
            if (Proxy.proxyRepURL(ses, proxyIP, "/cases/lockstudy.jsp", parms, props)) {
                return "OK".equals(props.getProperty("IMLock")) ? props.getProperty("IMLockID") : null;
            }

            return null;
        }

    }

}
