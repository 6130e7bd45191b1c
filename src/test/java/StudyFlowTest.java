/*
 * Drives DICOM objects through Taskman one task at a time: most tests make an object with dump2dcm
 * under $IMAGE_TMP, run cases.StorescpReg as if MOD1 had sent it, then take the task lines it left
 * in the queue directories and hand them back to Taskman, checking database rows, store state,
 * reference counts and the files a real storescp peer receives. Class setup must run first: it
 * starts the Taskman runtime, launches storescp on a free port and inserts the MOD1 and PEERSCP
 * target rows plus MOD1's ComU service, which teardown removes. queued deletes each entry it
 * returns, so a queued line is seen only once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import mellevex.imsession.IMEnv;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Receive, register, auto-forward, forward and storage commitment of DICOM objects through Taskman,
 * each task line as the previous task queued it. Objects are made with dcmtk's dump2dcm; the forwarding peer
 * is dcmtk's storescp on a free localhost port (Target row PEERSCP); the sender is the Target row MOD1.
 */
public class StudyFlowTest
{
  /**
   * The storescp process started in start and destroyed in stop; received is the directory it
   * writes incoming objects into.
   */
  static Process storescp;
  static File received;

  @BeforeClass
  public static void start() throws Exception
  {
    TaskmanFixture.startRuntime();
    int port;
    // The port is read from a throwaway ServerSocket bound to port 0 and closed again, so that
    // storescp can bind it.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    received = Files.createTempDirectory("storescp").toFile();
    storescp = new ProcessBuilder("storescp", "-aet", "PEERSCP", "-od", received.getPath(), "" + port)
        .redirectErrorStream(true).redirectOutput(new File(received, "storescp.log")).start();
    // Polls up to 100 times at 100 ms, about ten seconds, until storescp accepts a connection; if
    // it never does, the loop simply ends and setup goes on.
    for (int i = 0; i < 100; i++)
    {
      try (Socket s = new Socket("localhost", port)) { break; }
      catch (java.io.IOException notYet) { Thread.sleep(100); }
    }
    String target = TaskmanFixture.env("TARGETTBL"), service = TaskmanFixture.env("DEVSERVTBL");
    // Rows of these IDs are deleted first so the inserts start from a known state even after an
    // aborted run.
    TaskmanFixture.update("delete from " + target + " where ID in ('MOD1','PEERSCP','CHILD5')");
    TaskmanFixture.update("delete from " + service + " where DEVICE='MOD1'");
    // PEERSCP gets the storescp port through the ? parameter, so forwards to it reach the process
    // started above.
    TaskmanFixture.update("insert into " + target + " (ID, TYPE, HOST, PORT, AE) values"
        + " ('MOD1','D','127.0.0.1',104,'MOD1AE'), ('PEERSCP','D','127.0.0.1',?,'PEERSCP')", port);
    // MOD1 asks for storage commitment
    TaskmanFixture.update("insert into " + service + " (DEVICE, SERVICE) values ('MOD1','ComU')");
  }

  @AfterClass
  public static void stop() throws Exception
  {
    storescp.destroy();
    // CHILD5 is removed here as well, in case the commitment test failed between its insert and
    // its delete.
    TaskmanFixture.update("delete from " + TaskmanFixture.env("TARGETTBL") + " where ID in ('MOD1','PEERSCP','CHILD5')");
    TaskmanFixture.update("delete from " + TaskmanFixture.env("DEVSERVTBL") + " where DEVICE='MOD1'");
  }

  static int n = 0;

  /**
   * The millisecond clock plus a counter keeps UIDs unique within a run, so no two tests share a
   * study.
   */
  static String uid()
  {
    return "1.2.826.0.1.3680043.2.93.55." + System.currentTimeMillis() + "." + (++n);
  }

  /** A small secondary-capture object of the study, made by dump2dcm, at $IMAGE_TMP/<study>_<file> as the store SCP leaves it. */
  static void object(String study, String file, String modality) throws Exception
  {
    // The fixed patient, date and modality are what dcregRegistersTwoObjectsIntoOneStudy expects
    // in the study row; the 2x2 pixel data keeps the object small.
    dump2dcm(study, file, Arrays.asList(
        "(0008,0016) UI =SecondaryCaptureImageStorage",
        "(0008,0018) UI [" + file + "]",
        "(0008,0020) DA [20240131]",
        "(0008,0060) CS [" + modality + "]",
        "(0010,0010) PN [Flow^Anna]",
        "(0010,0020) LO [PID55]",
        "(0020,000d) UI [" + study + "]",
        "(0020,000e) UI [" + study + ".1]",
        "(0028,0010) US 2",
        "(0028,0011) US 2",
        "(7fe0,0010) OW 0000\\0001\\0002\\0003"));
  }

  /** Writes the object of the dump text lines with dcmtk's dump2dcm to $IMAGE_TMP/<study>_<file>. */
  static void dump2dcm(String study, String file, List<String> lines) throws Exception
  {
    File dump = File.createTempFile("obj", ".dump");
    Files.write(dump.toPath(), lines);
    // The paths go in as $0 and $1 of sh -c, so they are passed as arguments rather than spliced
    // into the command text.
    TaskmanFixture.sh("-c", "dump2dcm -q \"$0\" \"$1\"", dump.getPath(), TaskmanFixture.env("IMAGE_TMP") + "/" + study + "_" + file);
    dump.delete();
  }

  /** The task lines queued in a queue directory for the study (the files are taken out of the queue). */
  static List<String> queued(String queue, String study) throws Exception
  {
    List<String> lines = new ArrayList<String>();
    for (File f : new File(TaskmanFixture.env(queue)).listFiles())
    {
      if (!f.isFile()) continue;
      String line = new String(Files.readAllBytes(f.toPath())).trim();
      if (line.contains(study))
      {
        // An entry is the first four characters of the file name (the priority), the extension
        // after its last dot, then the file's text, e.g. 0100 class cases.Dcreg -f ...; sorting
        // puts lower priority numbers first and makes the order fixed.
        lines.add(f.getName().substring(0, 4) + " " + f.getName().substring(f.getName().lastIndexOf('.') + 1) + " " + line);
        f.delete();
      }
    }
    Collections.sort(lines);
    return lines;
  }

  /** Receives the object from MOD1 with cases.StorescpReg; returns the queued task lines. */
  static List<String> receive(String study, String file) throws Exception
  {
    object(study, file, "OT");
    // The -i and -a options make the sender MOD1, which is why queued lines carry -H "MOD1" and,
    // with MOD1's ComU service, a CommitmentSender is queued.
    assertEquals("OK 0", TaskmanFixture.run("0 cases.StorescpReg -s " + study + " -f " + file + " -i 127.0.0.1 -a MOD1AE"));
    return queued("TASKD_CPU_QUEUE", study);
  }

  /** The task line of a queued "<prio> <ext> <line>" entry, sent to Taskman as taskd sends it. */
  static String run(String entry) throws Exception
  {
    // The space search starts at index 5, past the priority, so it finds the space after the
    // extension: for 0100 class cases.Dcreg -f x, Taskman gets 0 cases.Dcreg -f x, the leading
    // number being the retry count.
    return TaskmanFixture.run("0 " + entry.substring(entry.indexOf(' ', 5) + 1));
  }

  @Test
  public void reCollectWritesThisServersDotcomConfiguration() throws Exception
  {
    assertEquals("OK 0", TaskmanFixture.run("0 dotcom.ReCollect"));
    String conf = TaskmanFixture.env("CONF");
    // ReCollect writes serverid.cfg and dotcom.jcfg under $CONF; the configuration read back
    // through IMEnv names MELLEVEX as this device.
    assertEquals("SELF_SERVER_ID=\"MELLEVEX\"", new String(Files.readAllBytes(new File(conf, "serverid.cfg").toPath())).trim());
    assertTrue(new File(conf, "dotcom.jcfg").isFile());
    assertEquals("MELLEVEX", IMEnv.getDotcomConfig().getSelfDevice().getId());
  }

  @Test
  public void storescpRegMovesTheObjectIntoTheStudyAndQueuesItsTasks() throws Exception
  {
    String study = uid(), file = study + ".1.1";
    List<String> tasks = receive(study, file);
    File dir = new File(TaskmanFixture.env("REPOSITORY_DICOM_DATA"), study);
    assertTrue(new File(dir, file).isFile());
    StoreState ss = new StoreState(study);
    assertTrue(ss.load());
    assertEquals("Process", ss.getAttribute("ProcessMode"));
    assertEquals("yes", ss.getAttribute("StudyOwner"));
    // The object file has one referrer per task that still needs it, dcreg and autofwd; the study
    // directory has the object file as its referrer.
    ReferenceCounter objectRefs = new ReferenceCounter("OBJECTFILE", study + "/" + file);
    assertTrue(objectRefs.load());
    assertEquals(new java.util.HashSet<String>(Arrays.asList("dcreg", "autofwd")), objectRefs.copyReferrers().keySet());
    ReferenceCounter dirRefs = new ReferenceCounter("STUDYDIR", study);
    assertTrue(dirRefs.load());
    assertEquals(Collections.singleton(file), dirRefs.copyReferrers().keySet());
    // The three tasks come back in priority order: 0100 for DcAutoForward and Dcreg, 0229 for
    // CommitmentSender.
    assertEquals(Arrays.asList(
        "0100 class cases.DcAutoForward -f \"" + file + "\" -s \"" + study + "\" -H \"MOD1\"",
        "0100 class cases.Dcreg -f \"" + file + "\" -s \"" + study + "\" -H \"MOD1\"",
        "0229 class cases.CommitmentSender -s \"" + study + "\" -o \"" + file + "\" -H \"MOD1\""), tasks);
  }

  @Test
  public void dcregRegistersTwoObjectsIntoOneStudy() throws Exception
  {
    String study = uid();
    for (String file : new String[] { study + ".1.1", study + ".1.2" })
    {
      // Only Dcreg lines are run; the other tasks are dropped because queued already removed their
      // files.
      for (String task : receive(study, file))
        if (task.contains("cases.Dcreg ")) assertEquals(task, "OK 0", run(task));
    }
    // Counts of 2 show the second registration updated the same study row rather than adding one;
    // 1.2.840.10008.5.1.4.1.1.7 is the secondary-capture SOP class.
    assertEquals(Arrays.asList("Flow^Anna|PID55|20240131|OT|2|2"), rows("select PNAME, PID, STYDATE, MODALITY, NUMOFOBJ, NUMOFIMG from "
        + TaskmanFixture.env("STUDYTBL") + " where STYIUID=?", study));
    assertEquals(Arrays.asList(study + ".1.1|" + study + ".1.1|1.2.840.10008.5.1.4.1.1.7|OT",
        study + ".1.2|" + study + ".1.2|1.2.840.10008.5.1.4.1.1.7|OT"), rows("select FNAME, SOPIUID, SOPCLUID, OMODALITY from "
        + TaskmanFixture.env("OBJECTTBL") + " where STYIUID=? order by FNAME", study));
  }

  @Test
  public void theFirstImageOfAnOrderCompletesTheOrder() throws Exception
  {
    // an order: its Dcstudy row (MAINST -1) is there before the study's first image
    String study = uid(), file = study + ".1.1";
    // MAINST -1 stands for an order whose row exists before any image of the study arrives.
    TaskmanFixture.update("insert into " + TaskmanFixture.env("STUDYTBL") + " (STYIUID, MAINST) values (?, -1)", study);
    for (String task : receive(study, file))
      if (task.contains("cases.Dcreg ")) assertEquals(task, "OK 0", run(task));
    // checkCompleted ran processorder.sh and made the study editable and deletable again
    StoreState ss = new StoreState(study);
    assertTrue(ss.load());
    assertEquals("no", ss.getAttribute("DontEdit"));
    assertEquals("no", ss.getAttribute("DontDelete"));
  }

  @Test
  public void autoForwardToTheStagedDeviceReachesTheStorescpPeer() throws Exception
  {
    String study = uid(), file = study + ".1.1";
    List<String> tasks = receive(study, file);
    // the study is staged on PEERSCP (as a forward to a device stages it)
    StoreState ss = new StoreState(study);
    ss.setMode(StoreState.EXISTING_ONLY);
    assertTrue(ss.modify(new Vector<String>(Arrays.asList("--setstaged", "PEERSCP"))));
    for (String task : tasks)
      if (task.contains("cases.DcAutoForward ")) assertEquals(task, "OK 0", run(task));
    // Running DcAutoForward with the study staged on PEERSCP queues a single ObjectForward into
    // the net queue, with MOD1 passed as -C.
    List<String> forwards = queued("TASKD_NET_QUEUE", study);
    assertEquals(Arrays.asList("0197 class cases.ObjectForward -s \"" + study + "\" -o \"" + file + "\" -u system -H PEERSCP -C \"MOD1\""), forwards);
    assertEquals("OK 0", run(forwards.get(0)));
    // The match is by suffix because storescp prefixes the names it writes; on failure the message
    // lists the directory.
    assertTrue(Arrays.asList(received.list()).toString(), Arrays.stream(received.list()).anyMatch(f -> f.endsWith("." + file)));
  }

  @Test
  public void commitmentSenderCommitsForComUAndQueuesCommitChildForAChild() throws Exception
  {
    String study = uid(), file = study + ".1.1";
    for (String task : receive(study, file))
      if (task.contains("cases.CommitmentSender ")) assertEquals(task, "OK 0", run(task));
    // The commitment written for the object holds its SOP class UID and its file name.
    File committed = new File(TaskmanFixture.env("DICOM_VAR") + "/committed/" + file);
    assertEquals("1.2.840.10008.5.1.4.1.1.7 " + file, new String(Files.readAllBytes(committed.toPath())).trim());
    // For MOD1 the commitment is done in place, so nothing is left in the net queue.
    assertEquals(Collections.emptyList(), queued("TASKD_NET_QUEUE", study));

    // A target of type C gets commitChild.sh queued instead; its row is deleted right after the
    // run so later tests don't see it.
    TaskmanFixture.update("insert into " + TaskmanFixture.env("TARGETTBL") + " (ID, TYPE, HOST) values ('CHILD5','C','127.0.0.5')");
    assertEquals("OK 0", TaskmanFixture.run("0 cases.CommitmentSender -s " + study + " -o " + file + " -H CHILD5"));
    TaskmanFixture.update("delete from " + TaskmanFixture.env("TARGETTBL") + " where ID='CHILD5'");
    assertEquals(Arrays.asList("0230 sh " + TaskmanFixture.env("CASES_HOME") + "/commitChild.sh -f \"" + file + "\" -s \""
        + study + "\" -H \"CHILD5\""), queued("TASKD_NET_QUEUE", study));
  }

  @Test
  public void missingArgumentsAndAbsentObjectsAreRefused() throws Exception
  {
    String study = uid(), file = study + ".1.1";
    // Missing required options are answered with -3, an absent object with -1.
    assertEquals("OK -3", TaskmanFixture.run("0 cases.Dcreg -s " + study));
    assertEquals("OK -3", TaskmanFixture.run("0 cases.DcAutoForward -f " + file));
    assertEquals("OK -3", TaskmanFixture.run("0 cases.ObjectForward -s " + study + " -o " + file));
    // nothing received under $IMAGE_TMP: StorescpReg retries later (answer: seconds until the retry)
    assertEquals("OK 120", TaskmanFixture.run("0 cases.StorescpReg -s " + study + " -f " + file));
    // the delay grows with the retry count, up to DEFAULT_MAX_DELAY_SEC of $TASKD_RC
    assertEquals("OK 7200", TaskmanFixture.run("100 cases.StorescpReg -s " + study + " -f " + file));
    assertFalse(new File(TaskmanFixture.env("REPOSITORY_DICOM_DATA") + "/" + study + "/" + file).exists());
    assertEquals("OK -1", TaskmanFixture.run("0 cases.DcAutoForward -s " + study + " -f " + file));
    assertEquals("OK -1", TaskmanFixture.run("0 cases.ObjectForward -s " + study + " -o " + file + " -H PEERSCP"));
    // Refused tasks leave nothing in the CPU queue for the study.
    assertEquals(Collections.emptyList(), queued("TASKD_CPU_QUEUE", study));
  }

  static List<String> rows(String sql, Object... args) throws Exception
  {
    List<String> out = new ArrayList<String>();
    // Each result row becomes one string with its columns joined by |, so whole rows compare with
    // one assertEquals.
    for (String[] r : TaskmanFixture.query(sql, args)) out.add(String.join("|", r));
    return out;
  }
}
