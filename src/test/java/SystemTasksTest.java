/*
 * Drives three server tasks through a running Taskman and checks what each leaves on disk or in
 * the database. The runtime is started once for the class, and each test sends a task line through
 * TaskmanFixture.run, expecting "OK 0" as the last answer line. The tests share the installation's
 * messages directory, session table and archive table. Each test therefore clears or makes unique
 * its own keys, SIDs or study UID before it acts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.IMProperties;

import org.junit.BeforeClass;
import org.junit.Test;

/** Repository messages, session timeout and the archive SQL files, run through Taskman. */
public class SystemTasksTest
{
  /**
   * startRuntime returns at once after its first success, so the install, database recreation and
   * table setup run once per JVM, even if other test classes call it too.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    TaskmanFixture.startRuntime();
  }

  /**
   * One day in milliseconds (86,400,000), used to back-date acknowledgement times.
   */
  static final long DAY = 24L * 60 * 60 * 1000;

  /**
   * Reads the file at f's path into a fresh IMProperties through recRead.
   */
  static IMProperties rec(File f)
  {
    IMProperties p = new IMProperties();
    p.recRead(f.getPath());
    return p;
  }

  @Test
  public void imMessageWrapperPostsTheMessageAndClearsOldAcknowledgements() throws Exception
  {
    File dir = new File(TaskmanFixture.env("MAIN_DATA") + "/messages");
    String key = "WARN_TESTREPO";
    // Deleting any earlier message for the key makes the first run post a fresh message, not one
    // left by an earlier run.
    IMMessage.delete(key);
    // The task line is "0", then the task class, then its arguments: here the repository name and
    // its state.
    assertEquals("OK 0", TaskmanFixture.run("0 cases.IMMessageWrapper TESTREPO WARN"));
    IMProperties msg = rec(new File(dir, key + ".msg"));
    assertEquals("RepositoryHandler", msg.getProperty("creator"));
    assertEquals("Admin\nSupport", msg.getProperty("groups"));
    assertTrue(new IMMessage(key).getContent().contains("\"TESTREPO\" is in the \"WARN\" state"));

    // acknowledged 8 days ago (older than the 7 days of WARN) and yesterday
    long now = System.currentTimeMillis();
    // The .ack file holds one notified_<user>="<millis>" line per user, so a WARN rerun must drop
    // olduser and keep newuser's exact timestamp.
    Helper.writeTextFile(new File(dir, key + ".ack").getPath(),
        "notified_olduser=\"" + (now - 8 * DAY) + "\"\nnotified_newuser=\"" + (now - DAY) + "\"\n");
    assertEquals("OK 0", TaskmanFixture.run("0 cases.IMMessageWrapper TESTREPO WARN"));
    IMMessage again = new IMMessage(key);
    assertEquals(null, again.whenNotified("olduser"));
    assertEquals(Long.valueOf(now - DAY), again.whenNotified("newuser"));

    // FULL is posted afresh each time: no acknowledgement survives
    IMMessage.doAcknowledge("FULL_TESTREPO", "newuser");
    assertEquals("OK 0", TaskmanFixture.run("0 cases.IMMessageWrapper TESTREPO FULL"));
    assertTrue(new File(dir, "FULL_TESTREPO.msg").exists());
    assertTrue(new IMMessage("FULL_TESTREPO").getNotifiedUsers().isEmpty());
    // MISSING replaces the FULL message
    assertEquals("OK 0", TaskmanFixture.run("0 cases.IMMessageWrapper TESTREPO MISSING"));
    assertTrue(new File(dir, "MISSING_TESTREPO.msg").exists());
    assertFalse(new File(dir, "FULL_TESTREPO.msg").exists());

    // With the state argument left out, the task answers "OK -1" instead of "OK 0".
    assertEquals("OK -1", TaskmanFixture.run("0 cases.IMMessageWrapper TESTREPO"));
  }

  @Test
  public void timeoutUsersSignsOffIdleSessions() throws Exception
  {
    String tbl = TaskmanFixture.env("SESSIONTBL");
    long now = System.currentTimeMillis();
    // rows as IMSession writes them at login; optTimeout is 60 minutes in $CONF/security.rec
    TaskmanFixture.update("delete from " + tbl + " where SID in ('T7IDLE','T7ACTIVE')");
    // Both sessions signed on 3 hours ago, but LASTSEEN is 61 minutes back for T7IDLE and 5
    // minutes back for T7ACTIVE, so only T7IDLE is past the 60-minute limit.
    TaskmanFixture.update("insert into " + tbl + " (SID, USERID, SIGNSTAT, IPADDR, SIGNON, LASTSEEN) values"
        + " ('T7IDLE','idle','Y','127.0.0.1',?,?), ('T7ACTIVE','active','Y','127.0.0.1',?,?)",
        Helper.longToDateTimeSeparated(now - 3 * 3600000), Helper.longToDateTimeSeparated(now - 61 * 60000),
        Helper.longToDateTimeSeparated(now - 3 * 3600000), Helper.longToDateTimeSeparated(now - 5 * 60000));

    assertEquals("OK 0", TaskmanFixture.run("0 mellevex.imsession.TimeoutUsers"));

    // SIGNOFF<>'' yields 1 or 0, which checks whether a sign-off time was written without
    // comparing its value; ordering by SID puts T7ACTIVE first.
    List<String[]> rows = TaskmanFixture.query("select SID, SIGNSTAT, OTHERS, SIGNOFF<>'' from " + tbl
        + " where SID in ('T7IDLE','T7ACTIVE') order by SID");
    assertEquals("[T7ACTIVE, Y, , 0]", Arrays.toString(rows.get(0)));
    assertEquals("[T7IDLE, T, Timeout, 1]", Arrays.toString(rows.get(1)));
  }

  @Test
  public void createSqlScriptWritesTheInsertFileOfAnArchivedStudy() throws Exception
  {
    String tbl = TaskmanFixture.env("ARCHIVETBL");
    // The current time in the UID keeps the row and its insert.sql apart from earlier runs.
    String study = "1.2.826.0.1.3680043.2.93.7.1." + System.currentTimeMillis();
    // a row as Archive.insertStudyFromFile writes it
    TaskmanFixture.update("insert into " + tbl + " (STYIUID, PNAME, PID, ARCHDIR, ARCHST, NUMOFOBJ) values (?,?,?,?,?,?)",
        study, "DOE^JOHN", "P7", "203601/1", "1", 2);
    // The script path is ARCHIVE_DIR, then the row's ARCHDIR, then the study UID, then
    // .info/insert.sql.
    File sql = new File(TaskmanFixture.env("ARCHIVE_DIR") + "/203601/1/" + study + "/.info/insert.sql");

    assertEquals("OK 0", TaskmanFixture.run("0 archive.CreateSQLScript -s " + study));
    String first = new String(Files.readAllBytes(sql.toPath()), "ISO-8859-1");
    assertTrue(first, first.startsWith("replace into " + tbl + " ("));
    assertTrue(first, first.contains("'DOE^JOHN'"));

    // without -o an existing file stays; with -o it is rewritten
    TaskmanFixture.update("update " + tbl + " set PNAME='ROE^JANE' where STYIUID=?", study);
    assertEquals("OK 0", TaskmanFixture.run("0 archive.CreateSQLScript -s " + study));
    assertEquals(first, new String(Files.readAllBytes(sql.toPath()), "ISO-8859-1"));
    assertEquals("OK 0", TaskmanFixture.run("0 archive.CreateSQLScript -o -s " + study));
    String second = new String(Files.readAllBytes(sql.toPath()), "ISO-8859-1");

    // the file restores the row
    TaskmanFixture.update("delete from " + tbl + " where STYIUID=?", study);
    // The file's text is run as one statement; its "replace into" re-creates the row just deleted.
    TaskmanFixture.update(second);
    assertEquals("[ROE^JANE, 203601/1, 2]", Arrays.toString(TaskmanFixture.query(
        "select PNAME, ARCHDIR, NUMOFOBJ from " + tbl + " where STYIUID=?", study).get(0)));
    assertFalse(first.equals(second));
  }
}
