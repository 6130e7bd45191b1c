/*
 * Exercises the RepositoryHandler, StoreState and ReferenceCounter classes against the runtime
 * that TaskmanFixture starts once for the class. Each result is checked both through the Java API
 * and on disk. Every test works on a fresh study UID from newStudy, so the tests share no study.
 * The release test also reads and empties the CPU task queue through StudyFlowTest, then runs the
 * queued line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JNI libraries of src/main/c, through the Java classes as the tasks call them. */
public class NativeLibrariesTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    TaskmanFixture.startRuntime();
  }

  /**
   * Counter shared by all tests of the class; together with the clock it keeps two UIDs made in
   * the same millisecond apart.
   */
  static int n = 0;

  static String newStudy()
  {
    // The pre-increment makes the first suffix 1, e.g. root + "<millis>.1", then root +
    // "<millis>.2".
    return "1.2.826.0.1.3680043.2.93.99." + System.currentTimeMillis() + "." + (++n);
  }

  static Vector<String> args(String... a)
  {
    return new Vector<String>(Arrays.asList(a));
  }

  @Test
  public void repositoryHandlerCreatesAndFindsAStudyDirectory()
  {
    String study = newStudy();
    String dir = RepositoryHandler.createDirectory(RepositoryHandler.DATA, study, false);
    // The directory is expected as $REPOSITORY_DICOM_DATA/<study>, and getLocation and listDirs
    // must report that same path.
    assertEquals(TaskmanFixture.env("REPOSITORY_DICOM_DATA") + "/" + study, dir);
    assertTrue(new File(dir).isDirectory());
    assertEquals(dir, RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
    assertTrue(Arrays.asList(RepositoryHandler.listDirs(RepositoryHandler.DATA)).contains(dir));
    // removeResource answers 0 here, and the directory must be gone afterwards.
    assertEquals(0, RepositoryHandler.removeResource(RepositoryHandler.DATA, study));
    assertFalse(new File(dir).exists());
  }

  @Test
  public void storeStateModifyThenLoadReadsBackWhatWasSet() throws Throwable
  {
    String study = newStudy();
    StoreState ss = new StoreState(study);
    // In CREATE_ONLY mode the first modify creates the state; the second one must fail because the
    // state now exists.
    ss.setMode(StoreState.CREATE_ONLY);
    assertTrue(ss.modify(args("--processmode", "Process", "--setowner", "CHILD1")));
    assertFalse("created twice", ss.modify(args("--processmode", "Database")));
    ss.setMode(StoreState.EXISTING_ONLY);
    // The EXISTING_ONLY modify is made between lock and unlock.
    assertTrue(ss.lock());
    assertTrue(ss.modify(args("--setstaged", "CHILD2", "--archive", "@Archive-ARCH", "--dontedit", "yes")));
    ss.unlock();

    // A separate instance that loads from disk shows the values were written, not only held in ss.
    StoreState read = new StoreState(study);
    assertTrue(read.load());
    assertEquals("Process", read.getAttribute("ProcessMode"));
    assertEquals("CHILD1", read.getAttribute("OwnerDevice"));
    // Setting another owner device is expected to leave StudyOwner at "no".
    assertEquals("no", read.getAttribute("StudyOwner"));
    assertEquals(Collections.singleton("CHILD2"), read.getStagedDevices());
    // The archive is given as "@Archive-ARCH" and read back as just the device id "ARCH".
    assertEquals("ARCH", read.getArchiveDevice());
    assertEquals("yes", read.getAttribute("DontEdit"));
    assertEquals("1", read.getAttribute("Version"));

    // as StudyRemover marks a removed study
    assertTrue(read.modify(args("--processmode", "Deleted", "--owner", "no", "--stagestate", "")));
    assertEquals("Deleted", read.getAttribute("ProcessMode"));
    // An empty --stagestate reads back as "None".
    assertEquals("None", read.getAttribute("StageState"));
  }

  @Test
  public void referenceCounterBatchThenLoadShowsTheReferrers() throws Exception
  {
    String study = newStudy();
    // Worked count: "database" is given twice and counts 2, "stored" is given twice but counts 1,
    // and "child_A" counts 1 until it is removed below.
    assertTrue(ReferenceCounter.batch("STUDYDIR", study, new String[] { "database", "database", "child_A" },
        new String[] { "stored", "stored" }, null, "registered", ReferenceCounter.REFERENCE_MODE_DEFAULT));
    assertTrue(ReferenceCounter.removeReference("STUDYDIR", study, "child_A"));

    ReferenceCounter rc = new ReferenceCounter("STUDYDIR", study);
    assertTrue(rc.load());
    Map<String, Integer> expected = new HashMap<String, Integer>();
    expected.put("database", 2);
    expected.put("stored", 1);
    assertEquals(expected, rc.copyReferrers());
    assertEquals("registered", rc.getComment());
    // The counter file is read directly at $REFCOUNT_VAR/STUDYDIR/<study>; each referrer is
    // expected on its own quoted REFERRER line.
    String file = new String(Files.readAllBytes(new File(TaskmanFixture.env("REFCOUNT_VAR") + "/STUDYDIR/" + study).toPath()));
    assertTrue(file, file.contains("\nREFERRER=\"stored\"\n"));
  }

  @Test
  public void removingTheLastStudydirReferrerStartsTheReleaseHandler() throws Exception
  {
    String study = newStudy();
    RepositoryHandler.createDirectory(RepositoryHandler.DATA, study, false);
    assertTrue(ReferenceCounter.addReference("STUDYDIR", study, "database"));
    // Removing the only referrer must delete the counter file and queue the release handler.
    assertTrue(ReferenceCounter.removeReference("STUDYDIR", study, "database"));
    assertFalse(new File(TaskmanFixture.env("REFCOUNT_VAR") + "/STUDYDIR/" + study).exists());

    List<String> queued = StudyFlowTest.queued("TASKD_CPU_QUEUE", study);
    // Entries read as "<prio> <ext> <task line>"; see StudyFlowTest.queued.
    assertEquals(Arrays.asList("0100 class cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i \"" + study + "\""), queued);
    // Taskman runs the queued task line
    String answer = StudyFlowTest.run(queued.get(0));
    assertTrue(answer, answer.startsWith("OK "));
  }
}
