/*
 * Holds the process-wide state that Taskman's accept loop and every TaskSession thread share: hard
 * and soft stop flags, a restart request, a connection count, and a cache of script instances
 * keyed by class name. Sessions fetch scripts through getScript, which counts calls and requests a
 * soft stop with restart once the count reaches the restart limit. The accept loop polls isStopped
 * and isSoftStopped to decide whether to keep accepting, wait for sessions, or exit.
 */
import mellevex.util.IMScript;

import java.util.Hashtable;
import java.util.StringTokenizer;

class TaskHelper {

  static boolean m_isStopped     = false;
  static boolean m_isSoftStopped = false;
  static boolean m_doRestart     = false;

  /**
   * Cached script objects, one per class name, reused by each later request for that name until
   * clearTasks removes them.
   */
  static Hashtable<String, IMScript> m_taskObjects = new Hashtable<>();

  static int m_currentConnections = 0; // Counter for concurrent connections
  static boolean m_isDebug = false;
  static int m_defaultRestartLimit = 5000;
  /**
   * Number of getScript calls allowed before a restart is requested; clearSoftStop may replace it
   * with a positive value.
   */
  static int m_restartLimit = m_defaultRestartLimit;
  static int m_taskCounter = 0;


  public static void setDebug(boolean mode) {
    m_isDebug = mode;
  }

  static synchronized void  debugPrint(String msg)
  {
    if (m_isDebug)
    {
      System.out.println("["+Thread.currentThread().getName()+"] "+msg);
    }
  }

  static boolean  isDebug()
  {
    return m_isDebug;
  }


  //----------------- Stop / Restart / Softstop
  static void stop()
  {
    // A hard stop overrides any pending soft stop, so doRestart becomes false and no restart
    // marker is written.
    m_isStopped = true;
    m_isSoftStopped = false;
    m_doRestart = false;
  }


  static boolean isStopped()
  {
    return  m_isStopped || m_isSoftStopped;
  }

  static boolean isSoftStopped()
  {
    return  m_isSoftStopped;
  }

  static boolean doRestart()
  {
    return m_doRestart;
  }

  static void softStop(boolean restart)
  {
    // A hard stop already in effect is never turned into a soft one.
    if (!m_isStopped)
    {
      m_isSoftStopped = true;
      m_doRestart  = restart;
    }
  }

  static void clearSoftStop(int limit)
  {
    m_isSoftStopped = false;
    m_doRestart     = false;
    // A limit of zero or less keeps the current restart limit, as when the accept loop resumes
    // after a failed soft stop.
    if (limit > 0)
    {
      m_restartLimit = limit;
    }
  }

  //----------------- Threads ------------------
  //
  static synchronized void addThread()
  {
    m_currentConnections++;
    debugPrint("New Thread: concurrent threads: "+m_currentConnections);
  }

  static synchronized void removeThread()
  {
    m_currentConnections--;
    debugPrint("End Thread: concurrent threads: "+m_currentConnections);
  }

  //---------------- Get Task object --------------
  //
  static synchronized IMScript getScript(String name) throws ClassNotFoundException,
                                                       InstantiationException,
                                                       IllegalAccessException
  {
    // With the default limit of 5000, the call that finds 5000 earlier calls counted triggers the
    // soft stop and resets the count, yet it still returns a script and leaves the count at 1.
    if (m_taskCounter >= m_restartLimit)
    {
     System.out.println("["+Thread.currentThread().getName()+"] Restart limit has been reached");
     debugPrint("Restart limit has been reached ["+m_taskCounter+"]");
     TaskHelper.softStop(true);
     m_taskCounter = 0;
    }

   IMScript script = m_taskObjects.get(name);
   if (script == null)
   {
      debugPrint("Create new task object for "+name);
      script = (IMScript) Class.forName(name).newInstance();
      m_taskObjects.put(name, script);
   }

   debugPrint("Return script for "+name+" ["+m_taskCounter+"]");
   m_taskCounter++;
   return script;
  }


  //------------- Clear Task Objects ----------------------------
  //
  static void clearTasks(String args)
  {
    debugPrint(" clear tasks ["+args+"]");
    // The argument is what follows the word clear, so "clear all" arrives as " all"; anything else
    // is split on spaces into class names, and an empty argument removes nothing.
    if ("all".equals(args.trim()))
    {
      debugPrint("     remove all tasks");
      m_taskObjects.clear();
      System.gc();
      return;
    }

    StringTokenizer toks = new StringTokenizer(args," ");
    while (toks.hasMoreTokens())
    {
      String name = toks.nextToken();
      debugPrint("     remove task: "+name);
      m_taskObjects.remove(name);
    }

    System.gc();
  }
}
