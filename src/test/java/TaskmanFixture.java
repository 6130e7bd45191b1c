import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnv;

/** Starts Taskman the way Taskman.main does, once per test JVM, and talks its line protocol. */
public class TaskmanFixture
{
  static int port = -1;
  static boolean runtime = false;

  /** The data tables cases.SqlTables creates from the metadata (besides its defaults Dcstudy, Dcobject, Dcreport). */
  static final String DATA_TABLES = "Archive CacheState Access Groups SchedulerOrder SchedulerPatient SchedulerDevice"
    + " SchedulerFacility SchedulerDeviceProcedure SchedulerProcedure SchedulerReferrer SchedulerOrderReferrer"
    + " SchedulerInsurer SchedulerOrderInsurer SchedulerPatientInsurer SchedulerProcedureInterRelation"
    + " SchedulerCombinedProcedure SchedulerProcedureICD9 SchedulerICD9 SchedulerLog";

  /**
   * Once per JVM: installs the runtime into ${user.home} (src/main/runtime/install.sh), recreates database
   * imagemedical from schema.sql (db-setup.sh --recreate: starts MariaDB when needed), starts Taskman
   * (the scripts' TASKMAN_PORT set to its port) and creates the data tables with the task cases.SqlTables, then this server's $CONF/dotcom.jcfg with dotcom.ReCollect.
   */
  public static synchronized void startRuntime() throws Exception
  {
    // The flag is set only after every step has succeeded. If any step throws, the next call
    // installs and recreates everything again.
    if (runtime) return;
    String rt = new File("src/main/runtime").getAbsolutePath();
    // This is the directory or jar that Taskman was loaded from. install.sh takes it as its second
    // argument.
    String classes = new File(Taskman.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    String home = System.getProperty("user.home");
    sh(rt + "/install.sh", home, classes);
    sh(rt + "/db-setup.sh", "--recreate", home);
    // Taskman has to run before setenv.prp is rewritten, because its port is chosen only when it
    // starts.
    startTaskman();
    java.nio.file.Path prp = java.nio.file.Paths.get(home, "etc", "setenv.prp");
    // Only the exact text TASKMAN_PORT=5555 is replaced. Any other value in setenv.prp is left as
    // it is.
    java.nio.file.Files.write(prp, new String(java.nio.file.Files.readAllBytes(prp)).replace("TASKMAN_PORT=5555", "TASKMAN_PORT=" + port).getBytes());
    // SqlTables first runs with no table names and then with DATA_TABLES. Any answer other than
    // "OK 0" stops the setup.
    for (String task : new String[] { "0 cases.SqlTables", "0 cases.SqlTables " + DATA_TABLES, "0 dotcom.ReCollect" })
    {
      String answer = run(task);
      if (!"OK 0".equals(answer)) throw new IllegalStateException(task + " answered " + answer);
    }
    runtime = true;
  }

  static void sh(String... command) throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add("sh");
    for (String c : command) cmd.add(c);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The output is read to its end before waitFor(), so the script cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
  }

  /** A setting of the installation (IMEnv.getEnv). */
  public static String env(String key)
  {
    return IMEnv.getEnv(key);
  }

  /** Runs a query on imagemedical through IMEnv; one String[] per row. */
  public static List<String[]> query(String sql, Object... args) throws Exception
  {
    List<String[]> rows = new ArrayList<String[]>();
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql))
    {
      for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
      try (ResultSet rs = ps.executeQuery())
      {
        int n = rs.getMetaData().getColumnCount();
        while (rs.next())
        {
          String[] row = new String[n];
          // getString keeps SQL NULL as null in the row.
          for (int i = 0; i < n; i++) row[i] = rs.getString(i + 1);
          rows.add(row);
        }
      }
    }
    return rows;
  }

  /** Runs an insert/update/delete on imagemedical through IMEnv; returns the row count. */
  public static int update(String sql, Object... args) throws Exception
  {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql))
    {
      for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
      return ps.executeUpdate();
    }
  }

  public static synchronized int startTaskman() throws Exception
  {
    // A positive port means Taskman already runs in this JVM, so the same port is returned.
    if (port > 0) return port;
    // Binding port 0 picks a free port. The socket is closed so that Taskman can bind that port
    // itself.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    // As a daemon thread, Taskman does not keep the test JVM alive.
    Thread t = new Thread(() -> Taskman.main(new String[] { "-n", "8", Integer.toString(port) }), "Taskman");
    t.setDaemon(true);
    t.start();
    // A refused connection is retried every 100 ms, for about 10 s in all. An answer without an OK
    // line retries at once, with no sleep.
    for (int i = 0; i < 100; i++)
    {
      // List.contains matches only a line that is exactly "OK".
      try { if (send("ping").contains("OK")) return port; }
      catch (java.io.IOException notYet) { Thread.sleep(100); }
    }
    throw new IllegalStateException("Taskman did not answer on port " + port);
  }

  /** Sends one line; returns the lines answered up to the closing OK/ERROR line (or the end of the connection). */
  public static List<String> send(String line) throws java.io.IOException
  {
    List<String> answer = new ArrayList<String>();
    try (Socket s = new Socket("localhost", port))
    {
      // Reads wait up to 10 minutes, which leaves room for slow tasks.
      s.setSoTimeout(600000);
      Writer out = new OutputStreamWriter(s.getOutputStream());
      out.write(line + "\n");
      out.flush();
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      String l;
      while ((l = in.readLine()) != null)
      {
        answer.add(l);
        // The answer ends at "OK", at a line starting "OK " or at a line starting "ERROR". A line
        // such as "OKAY" does not end it.
        if (l.equals("OK") || l.startsWith("OK ") || l.startsWith("ERROR")) break;
      }
    }
    return answer;
  }

  /** The last line of the answer, e.g. "OK 0". */
  public static String run(String line) throws java.io.IOException
  {
    List<String> a = send(line);
    // This is null when the connection closes before any line arrives.
    return a.isEmpty() ? null : a.get(a.size() - 1);
  }
}
