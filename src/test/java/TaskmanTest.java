/*
 * Checks Taskman's line protocol twice: against the fixture's in-JVM instance, where ping answers
 * the single line "OK", and against a separate JVM. The second test starts Taskman on a free port
 * and points the fixture's shared static port at it. It runs a database task, sends "restart" and
 * expects the process to exit and leave restart.javataskman behind. The port is restored in
 * finally so other tests keep reaching the in-JVM instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskmanTest
{
  @Test
  public void answersPing() throws Exception
  {
    TaskmanFixture.startTaskman();
    assertEquals("[OK]", TaskmanFixture.send("ping").toString());
  }

  /** Started as the README does (own JVM, its class path), Taskman ends on restart after a database task and leaves $TMP/restart.javataskman. */
  @Test
  public void restartAfterADatabaseTaskEndsTaskmanForTheWatchdog() throws Exception
  {
    TaskmanFixture.startRuntime();
    File restart = new File(TaskmanFixture.env("TMP"), "restart.javataskman");
    // Deleting the file first means its presence afterwards comes from this run.
    restart.delete();
    String classes = new File(Taskman.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // Climbing four levels up from the JDBC driver's jar (version, artifact and group directories)
    // reaches the local repository root used for the class path.
    String m = new File(Class.forName("com.mysql.jdbc.Driver").getProtectionDomain().getCodeSource().getLocation().toURI())
        .getParentFile().getParentFile().getParentFile().getParent();
    String cp = classes + ":" + m + "/mysql/mysql-connector-java/5.1.18/mysql-connector-java-5.1.18.jar:" + m
        + "/javax/servlet/jsp/jsp-api/2.1/jsp-api-2.1.jar:" + m + "/javax/servlet/servlet-api/2.5/servlet-api-2.5.jar";
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + System.getProperty("user.home"),
        "-cp", cp, "Taskman", Integer.toString(port)).redirectErrorStream(true).redirectOutput(new File(restart.getParent(), "taskman.out")).start();
    int saved = TaskmanFixture.port;
    try
    {
      TaskmanFixture.port = port;
      // Polls every 100 ms until a ping connects, the process dies, or about 10 seconds pass.
      for (int i = 0; i < 100 && p.isAlive(); i++)
      {
        try { TaskmanFixture.send("ping"); break; }
        catch (java.io.IOException notYet) { Thread.sleep(100); }
      }
      assertEquals("OK 0", TaskmanFixture.run("0 mellevex.imsession.TimeoutUsers"));
      TaskmanFixture.send("restart");
      assertTrue("Taskman still runs after restart", p.waitFor(30, TimeUnit.SECONDS));
      assertTrue(restart.exists());
    }
    finally
    {
      TaskmanFixture.port = saved;
      p.destroyForcibly();
    }
  }
}
