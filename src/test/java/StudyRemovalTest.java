/*
 * Registers studies through the receive chain, then sends removal, release and housekeeping tasks
 * to Taskman. The tests check the study and object tables, the reference counters, the study
 * directory and the follow-up lines queued. A removal answers and queues a release line, which the
 * test reads out of the queue and runs as taskd would, so each handler of the chain is checked in
 * turn. Tests that rewrite daily.rec or integrity.conf keep the old bytes and write them back in
 * finally. addToFolder adds a folder copy of a study row with its STUDYDB reference, and the
 * cleaners are expected to keep such studies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Study removal, the reference-count release handlers and the housekeeping tasks, each sent to
 * Taskman on studies registered through the receive chain (cases.StorescpReg, then the Dcreg and
 * DcAutoForward it queues) with objects made by dcmtk's dump2dcm.
 */
public class StudyRemovalTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    TaskmanFixture.startRuntime();
  }

  /**
   * Counter shared by the registered calls; the clock plus this suffix keeps the UIDs apart.
   */
  static int n = 0;

  /**
   * A study of the given number of objects (files <uid>.1.1, <uid>.1.2, ...) received from an unknown sender and
   * registered: per object StudyFlowTest.object (dump2dcm), cases.StorescpReg, then the Dcreg and DcAutoForward it queued.
   */
  static String registered(int objects) throws Exception
  {
    // Uses the class's own UID root; checkIntegrity passes another root.
    return registered("1.2.826.0.1.3680043.2.93.66.", objects);
  }

  static String registered(String root, int objects) throws Exception
  {
    // The UID is the root, the clock and a pre-incremented counter, and the objects are named
    // <study>.1.1, <study>.1.2 and so on.
    String study = root + System.currentTimeMillis() + "." + (++n);
    for (int i = 1; i <= objects; i++)
    {
      String file = study + ".1." + i;
      StudyFlowTest.object(study, file, "CT");
      assertEquals("OK 0", TaskmanFixture.run("0 cases.StorescpReg -s " + study + " -f " + file));
      List<String> tasks = StudyFlowTest.queued("TASKD_CPU_QUEUE", study);
      // Sorting on "does not contain .Dcreg" puts Dcreg lines first, since false sorts before
      // true, so the object is registered before DcAutoForward runs on it; List.sort is stable, so
      // the other lines keep their priority order.
      tasks.sort(Comparator.comparing((String t) -> !t.contains(".Dcreg ")));
      for (String task : tasks)
        assertEquals(task, "OK 0", StudyFlowTest.run(task));
    }
    return study;
  }

  static String table(String key)
  {
    return TaskmanFixture.env(key);
  }

  static int rows(String key, String study) throws Exception
  {
    // Counts study rows in the table that the environment key names; a study in a folder has two
    // rows.
    return TaskmanFixture.query("select STYIUID from " + table(key) + " where STYIUID=?", study).size();
  }

  static boolean ref(String type, String id) throws Exception
  {
    // load is expected to answer false once no counter exists for the id, so this tells whether
    // the reference is still held.
    return new ReferenceCounter(type, id).load();
  }

  static File dir(String study)
  {
    return new File(TaskmanFixture.env("REPOSITORY_DICOM_DATA"), study);
  }

  /**
   * Prefix of the STUDYDB release line; the tests append the study UID and the closing quote.
   */
  static final String RELEASED_DB = "0100 class cases.OnStudyDbReleased -t STUDYDB -e RELEASED -i \"";

  @Test
  public void rmStudyDeletesTheRowAndReleasesTheDatabaseReference() throws Exception
  {
    String study = registered(1);
    assertTrue(ref("STUDYDB", study));
    assertEquals("OK 0", TaskmanFixture.run("0 cases.RmStudy -s " + study + " -u admin"));
    assertEquals(0, rows("STUDYTBL", study));
    // Deleting the row is expected to release the STUDYDB reference and mark the store state
    // Deleted.
    assertFalse(ref("STUDYDB", study));
    StoreState ss = new StoreState(study);
    ss.load();
    assertEquals("Deleted", ss.getAttribute("ProcessMode"));
    // The exact queue entry shows that the release queued its handler.
    assertEquals(Arrays.asList(RELEASED_DB + study + "\""), StudyFlowTest.queued("TASKD_CPU_QUEUE", study));
  }

  @Test
  public void releaseHandlersDropTheObjectRowsAndTheStudyDirectories() throws Exception
  {
    String study = registered(2);
    assertEquals("OK 0", TaskmanFixture.run("0 cases.RmStudy -s " + study));
    // the handler line RmStudy's release queued, sent as taskd sends it
    String released = StudyFlowTest.queued("TASKD_CPU_QUEUE", study).get(0);
    assertEquals("OK 0", StudyFlowTest.run(released));
    assertEquals(0, rows("OBJECTTBL", study));
    // The handler drops the object rows and their OBJECTFILE counters.
    assertFalse(ref("OBJECTFILE", study + "/" + study + ".1.1"));
    // the released objects left the study directory, their STUDYDIR referrers with them: the last one queued its release
    assertFalse(new File(dir(study), study + ".1.1").exists() || new File(dir(study), study + ".1.2").exists());
    released = StudyFlowTest.queued("TASKD_CPU_QUEUE", study).get(0);
    assertEquals("0100 class cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i \"" + study + "\"", released);

    File studyData = new File(TaskmanFixture.env("STUDY_DATA"), study), lock = new File(TaskmanFixture.env("LOCK_VAR"), "r_" + study);
    // Both calls answer false if the path already exists, so the assertion proves each one was
    // made here and must be removed by the handler.
    assertTrue(studyData.mkdirs() && lock.createNewFile());
    assertEquals("OK 0", StudyFlowTest.run(released));
    assertFalse(dir(study).exists());
    assertFalse(studyData.exists());
    // The study directory, its $STUDY_DATA directory and its lock file r_<study> are expected to
    // be removed by the STUDYDIR handler.
    assertFalse(lock.exists());
  }

  @Test
  public void releaseHandlersRefuseAWrongEventOrType() throws Exception
  {
    String study = registered(1);
    // Each handler accepts only its own type (STUDYDB or STUDYDIR) with the event RELEASED; any
    // other pair answers -3.
    assertEquals("OK -3", TaskmanFixture.run("0 cases.OnStudyDbReleased -t STUDYDIR -e RELEASED -i " + study));
    assertEquals("OK -3", TaskmanFixture.run("0 cases.OnStudyDbReleased -t STUDYDB -e CREATED -i " + study));
    assertEquals("OK -3", TaskmanFixture.run("0 cases.OnStudydirReleased -t STUDYDB -e RELEASED -i " + study));
    assertEquals("OK -3", TaskmanFixture.run("0 cases.OnStudydirReleased -t STUDYDIR -e CREATED -i " + study));
    // The refused calls left the object row and the directory in place.
    assertEquals(1, rows("OBJECTTBL", study));
    assertTrue(dir(study).isDirectory());
  }

  @Test
  public void nukeStudyFlagsAndDeletesTheStudy() throws Exception
  {
    String study = registered(1);
    assertEquals("OK 0", TaskmanFixture.run("0 cases.NukeStudy -s " + study + " -u admin"));
    // The nuke is expected to leave a nuked.<study> flag file in $TMP besides deleting the row.
    assertTrue(new File(TaskmanFixture.env("TMP"), "nuked." + study).exists());
    assertEquals(0, rows("STUDYTBL", study));
    assertEquals(Arrays.asList(RELEASED_DB + study + "\""), StudyFlowTest.queued("TASKD_CPU_QUEUE", study));
  }

  @Test
  public void obsoleteStudyKeepsACopyAndDeletesTheStudy() throws Exception
  {
    String study = registered(1);
    assertEquals("OK 0", TaskmanFixture.run("0 cases.ObsoleteStudy -s " + study));
    File copy = new File(TaskmanFixture.env("TMP") + "/obsoleted/" + study + "/" + study + ".1.1");
    // Polls for the copy up to 50 times, 100 ms apart (about 5 s), before asserting it.
    for (int i = 0; i < 50 && !copy.exists(); i++) Thread.sleep(100);
    assertTrue(copy.isFile());
    assertEquals(0, rows("STUDYTBL", study));
    assertEquals(Arrays.asList(RELEASED_DB + study + "\""), StudyFlowTest.queued("TASKD_CPU_QUEUE", study));
  }

  @Test
  public void removeFilesDropsTheObjectAndUpdatesTheCounts() throws Exception
  {
    String study = registered(2);
    assertEquals("OK 0", TaskmanFixture.run("0 cases.RemoveFiles -s " + study + " -f " + study + ".1.1"));
    // Only the named object's row is gone; the other file's row stays.
    assertEquals(Arrays.asList(study + ".1.2"), StudyFlowTest.rows("select FNAME from " + table("OBJECTTBL") + " where STYIUID=?", study));
    // NUMOFOBJ and NUMOFIMG drop from 2 to 1.
    assertEquals(Arrays.asList("1|1"), StudyFlowTest.rows("select NUMOFOBJ, NUMOFIMG from " + table("STUDYTBL") + " where STYIUID=?", study));
    assertFalse(ref("OBJECTFILE", study + "/" + study + ".1.1"));
  }

  @Test
  public void dailyCleanerPurgesOldStudiesButNotWhatIsInAFolder() throws Exception
  {
    String old = registered(1), inFolder = registered(1);
    // RCVDATE 20200101 lies more than 30 days back, so both studies are purge candidates under
    // PurgeStudy="-30".
    TaskmanFixture.update("update " + table("STUDYTBL") + " set RCVDATE='20200101' where STYIUID in (?,?)", old, inFolder);
    addToFolder(inFolder, "teaching");
    File daily = new File(TaskmanFixture.env("CONF"), "daily.rec");
    // The old daily.rec bytes are kept and written back in finally.
    byte[] rec = Files.readAllBytes(daily.toPath());
    try
    {
      Files.write(daily.toPath(), "PurgeStudy=\"-30\"\n".getBytes());
      assertEquals("OK 0", TaskmanFixture.run("0 cases.DailyCleanerTask |Report|"));
      // The Report run must change nothing: the old study's row is still there.
      assertEquals(1, rows("STUDYTBL", old));
      assertEquals("OK 0", TaskmanFixture.run("0 cases.DailyCleanerTask |Purge|"));
    }
    finally
    {
      Files.write(daily.toPath(), rec);
    }
    assertEquals(0, rows("STUDYTBL", old));
    // Only the folder copy of inFolder is left; its unfiled row is expected to be purged.
    assertEquals(Arrays.asList("teaching"), StudyFlowTest.rows("select FOLDER from " + table("STUDYTBL") + " where STYIUID=?", inFolder));
    assertTrue(ref("STUDYDB", inFolder));
    // The folder still holds a STUDYDB reference, so no release was queued for the study.
    assertEquals(Collections.emptyList(), StudyFlowTest.queued("TASKD_CPU_QUEUE", inFolder));
  }

  @Test
  public void makeSpaceDeletesTheOldDeletableStudiesAndMeasuresAgain() throws Exception
  {
    String deletable = registered(1), kept = registered(1), inFolder = registered(1);
    // All three studies get an old receive date, so only the --dontdelete flag and the folder copy
    // protect two of them.
    TaskmanFixture.update("update " + table("STUDYTBL") + " set RCVDATE='20200101' where STYIUID in (?,?,?)", deletable, kept, inFolder);
    StoreState ss = new StoreState(kept);
    ss.setMode(StoreState.EXISTING_ONLY);
    assertTrue(ss.modify(new Vector<String>(Arrays.asList("--dontdelete", "yes"))));
    addToFolder(inFolder, "teaching");
    String sh = TaskmanFixture.env("CASES_HOME") + "/isStudyDeletable.sh";
    // isStudyDeletable.sh prints why a study is kept, or "None" when it may be deleted; the
    // --dontdelete study is expected to report ArchiveFwd.
    assertEquals("ArchiveFwd", output(sh, "-f", "-s", kept));
    assertEquals("None", output(sh, "-f", "-s", deletable));
    // the data disk is full: no space is free, the cache holds nothing
    File diskInfo = new File(TaskmanFixture.env("VAR"), "disk_info");
    String full = "FS=/full\nTOTAL=1000000\nUSED=1000000\nMYUSED=0\nFREE=0\n";
    // Every section shows FREE=0 on a filesystem /full, so MakeSpace sees no free space and must
    // delete.
    Files.write(diskInfo.toPath(), ("CACHE:\n" + full + "PROCESSED:\n" + full + "DATA:\n" + full).getBytes());
    assertEquals("OK 0", TaskmanFixture.run("0 mellevex.util.MakeSpaceTask"));
    assertEquals(0, rows("STUDYTBL", deletable));
    assertEquals(1, rows("STUDYTBL", kept));
    // Two rows, the unfiled one and its folder copy, both kept.
    assertEquals(2, rows("STUDYTBL", inFolder));
    // chackspace.sh measured the disks again
    String info = new String(Files.readAllBytes(diskInfo.toPath()));
    // The test expects the rewritten disk_info to hold measured sections again, with no trace of
    // the /full lines written above.
    assertTrue(info, info.startsWith("CACHE:\nFS=/") && info.contains("\nDATA:\n") && !info.contains("/full"));
  }

  @Test
  public void checkIntegrityFixesTheCountsAndQueuesUnregisteredFiles() throws Exception
  {
    // the sweep walks both tables to the end: the last study (its UID sorts after all others) is checked too
    String unregistered = registered(1), miscounted = registered(2), last = registered("2.25.", 1);
    addToFolder(miscounted, "teaching");
    // Deleting the object rows leaves the files of unregistered and last on disk without
    // registration.
    TaskmanFixture.update("delete from " + table("OBJECTTBL") + " where STYIUID in (?,?)", unregistered, last);
    // NUMOFSER 9 and NUMOFIMG 9 do not match the study's 1 series and 2 objects, and SUMSIZE 0
    // does not match the files.
    TaskmanFixture.update("update " + table("STUDYTBL") + " set NUMOFIMG=9, NUMOFSER=9, SUMSIZE=0 where STYIUID=?", miscounted);
    // The expected SUMSIZE is the two object files' lengths added together.
    long size = new File(dir(miscounted), miscounted + ".1.1").length() + new File(dir(miscounted), miscounted + ".1.2").length();
    assertEquals("OK 0", TaskmanFixture.run("0 cases.CheckIntegrity"));
    // Both rows of the folder study are corrected to 2 images, 1 series and the summed size.
    assertEquals(Arrays.asList("2|1|" + size, "2|1|" + size), StudyFlowTest.rows("select NUMOFIMG, NUMOFSER, SUMSIZE from " + table("STUDYTBL") + " where STYIUID=?", miscounted));
    // The unregistered file is queued for Dcreg with -r at priority 0095.
    assertEquals(Arrays.asList("0095 class cases.Dcreg -r -f \"" + unregistered + ".1.1\" -s \"" + unregistered + "\""),
        StudyFlowTest.queued("TASKD_CPU_QUEUE", unregistered));
    assertEquals(1, StudyFlowTest.queued("TASKD_CPU_QUEUE", last).size());
    // the study in a folder (two rows) is registered: nothing queued for it
    assertEquals(Collections.emptyList(), StudyFlowTest.queued("TASKD_CPU_QUEUE", miscounted));
  }

  @Test
  public void checkStudyLogsItsResultAndRecoversWhatIntegrityConfSays() throws Exception
  {
    String study = registered(1), object = study + "/" + study + ".1.1";
    File log = File.createTempFile("checkstudy", ".log");
    assertEquals("OK 0", TaskmanFixture.run("0 mellevex.checkintegrity.CheckStudy -s " + study + " -l " + log));
    assertEquals("RESULT: OK", lastLine(log));

    // the counter lost its 'database' referrer (written by hand: removing the last referrer would release the object)
    Files.write(Paths.get(TaskmanFixture.env("REFCOUNT_VAR"), "OBJECTFILE", object), new byte[0]);
    // The missing database referrer makes the check answer -1 and log FAILED.
    assertEquals("OK -1", TaskmanFixture.run("0 mellevex.checkintegrity.CheckStudy -s " + study + " -l " + log));
    assertEquals("RESULT: FAILED", lastLine(log));

    File conf = new File(TaskmanFixture.env("CHECKINTEGRITY_VAR"), "integrity.conf");
    byte[] saved = Files.readAllBytes(conf.toPath());
    try
    {
      // One key naming the case (OBJECTFILE reference, referrer database, missing, study row
      // present) and the action addReference.
      Files.write(conf.toPath(), "Reference.OBJECTFILE.database.MissingReference.HasStudyEntry=addReference\n".getBytes());
      // recovered (1): Taskman answers the delay of the check that follows
      assertEquals("OK 120", TaskmanFixture.run("0 mellevex.checkintegrity.CheckStudy -s " + study + " -r -l " + log));
    }
    finally
    {
      Files.write(conf.toPath(), saved);
    }
    assertEquals("RESULT: OK", lastLine(log));
    assertTrue(ref("OBJECTFILE", object));

    // a forward task still queued for its reference (cleanupTask.sh has Taskman release it), and object rows
    // of a study without a study row or database reference (onStudydbReleased.sh); two unknown study referrers
    assertTrue(ReferenceCounter.addReference("OBJECTFILE", object, "forward_DEV9"));
    assertTrue(ReferenceCounter.addReference("STUDYDB", study, "foo") && ReferenceCounter.addReference("STUDYDB", study, "bar"));
    // Queues an ObjectForward line for DEV9 into the net queue with priority 195 and extension
    // class, alongside the forward_DEV9 referrer.
    Helper.startTask("cases.ObjectForward -s " + study + " -o " + study + ".1.1 -H DEV9", "195", "class", TaskmanFixture.env("TASKD_NET_QUEUE"));
    String gone = registered(2);
    // The study row and STUDYDB counter of gone are removed by hand, leaving only its object rows
    // and files.
    TaskmanFixture.update("delete from " + table("STUDYTBL") + " where STYIUID=?", gone);
    assertTrue(new File(TaskmanFixture.env("REFCOUNT_VAR") + "/STUDYDB/" + gone).delete());
    try
    {
      Files.write(conf.toPath(), ("Reference.OBJECTFILE.forward_DEV9.TaskFound.UNSCHEDULED.ObjectForward=remove\n"
          + "ObjectEntryWithoutStudyEntry.Process=releaseDB\n"
          + "Reference.STUDYDB.foo=removeReference\nReference.STUDYDB.bar=removeReference\n").getBytes());
      // The answers are not checked here; the last log line, and the queues, counters and rows
      // afterwards, are.
      TaskmanFixture.run("0 mellevex.checkintegrity.CheckStudy -s " + study + " -r -l " + log);
      assertEquals("RESULT: OK", lastLine(log));
      TaskmanFixture.run("0 mellevex.checkintegrity.CheckStudy -s " + gone + " -r -l " + log);
      assertEquals("RESULT: OK", lastLine(log));
    }
    finally
    {
      Files.write(conf.toPath(), saved);
    }
    // The queued forward line was removed from the net queue.
    assertEquals(Collections.emptyList(), StudyFlowTest.queued("TASKD_NET_QUEUE", study));
    ReferenceCounter counter = new ReferenceCounter("OBJECTFILE", object);
    // The forward_DEV9 referrer is gone while database stays.
    assertTrue(counter.load() && !counter.containsReferrer("forward_DEV9") && counter.containsReferrer("database"));
    counter = new ReferenceCounter("STUDYDB", study);
    assertTrue(counter.load() && !counter.containsReferrer("foo") && !counter.containsReferrer("bar"));
    // The releaseDB action dropped the object rows of the study that has no study row.
    assertEquals(Collections.emptyList(), StudyFlowTest.rows("select FNAME from " + table("OBJECTTBL") + " where STYIUID=?", gone));
    log.delete();
  }

  /** What FolderToolbox.addToFolder does: a copy of the study row in the folder and the folder's STUDYDB reference. */
  static void addToFolder(String study, String folder) throws Exception
  {
    // Every column except ID, FOLDER and FOLDERLF, so the insert copies the row's values under the
    // new folder.
    List<String> columns = StudyFlowTest.rows("select COLUMN_NAME from information_schema.COLUMNS where TABLE_SCHEMA='imagemedical'"
        + " and TABLE_NAME=? and COLUMN_NAME not in ('ID','FOLDER','FOLDERLF')", table("STUDYTBL"));
    String c = String.join(",", columns);
    // Copies only the row outside any folder (FOLDER='') and marks the copy with FOLDERLF 'L'.
    TaskmanFixture.update("insert into " + table("STUDYTBL") + " (FOLDER,FOLDERLF," + c + ") select ?,'L'," + c + " from "
        + table("STUDYTBL") + " where STYIUID=? and FOLDER=''", folder, study);
    assertTrue(ReferenceCounter.addReference("STUDYDB", study, folder));
  }

  static String output(String... command) throws Exception
  {
    Process p = new ProcessBuilder(command).start();
    // Reads stdout to its end, then waits for the exit, and returns the trimmed text.
    String out = new String(p.getInputStream().readAllBytes()).trim();
    p.waitFor();
    return out;
  }

  static String lastLine(File log) throws Exception
  {
    List<String> lines = Files.readAllLines(log.toPath());
    // The last line of the log; the check appends one RESULT line per run.
    return lines.get(lines.size() - 1);
  }
}
