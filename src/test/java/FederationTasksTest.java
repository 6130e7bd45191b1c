/*
 * Exercises the multi-server tasks against a DotcomPeer that is registered as Target row PEER7.
 * State shared across tests lives in self.rec, the PEER7 Target row, the PEER7.down marker and the
 * peer's processMode. topology rewrites these and then runs dotcom.ReCollect, so the configuration
 * is only read after each change. Before every test the marker is removed and the server is made a
 * child of a DB-only parent; after all tests the original self.rec is restored and configuration
 * is collected again. Tests register a study, run the queued task and inspect the rows and resync
 * requests the peer received.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The multi-server ("dotcom") tasks against the stand-in peer stubs/src/DotcomPeer (Target row PEER7 on
 * 127.0.0.1, the peers' HTTP port). Each test starts as a child of PEER7, a DB-only parent.
 */
public class FederationTasksTest
{
  static DotcomPeer peer;
  static String selfRec;

  @BeforeClass
  public static void start() throws Exception
  {
    TaskmanFixture.startRuntime();
    // Saved so that topology can rewrite self.rec and stop can put it back.
    selfRec = Helper.readTextFile(TaskmanFixture.env("CONF") + "/self.rec");
    peer = new DotcomPeer("PEER7", "Database");
    // The peer listens on this installation's HTTP port on 127.0.0.1.
    peer.start("127.0.0.1", Integer.parseInt(TaskmanFixture.env("HTTP_PORT")));
  }

  @AfterClass
  public static void stop() throws Exception
  {
    peer.stop();
    TaskmanFixture.update("delete from " + TaskmanFixture.env("TARGETTBL") + " where ID='PEER7'");
    Helper.writeTextFile(TaskmanFixture.env("CONF") + "/self.rec", selfRec);
    new File(TaskmanFixture.env("VAR"), "PEER7.down").delete();
    // Re-collecting after restoring self.rec and dropping the row clears PEER7 from the active
    // configuration.
    assertEquals("OK 0", TaskmanFixture.run("0 dotcom.ReCollect"));
  }

  /** This server as self.rec says and PEER7 as its Target row says (TYPE P parent or C child); dotcom.ReCollect. */
  static void topology(String selfMode, String peerType, String peerMode) throws Exception
  {
    // This relies on self.rec holding the mode "Process" in quotes; with selfMode "Process" the
    // file stays as it was.
    Helper.writeTextFile(TaskmanFixture.env("CONF") + "/self.rec", selfRec.replace("\"Process\"", "\"" + selfMode + "\""));
    TaskmanFixture.update("delete from " + TaskmanFixture.env("TARGETTBL") + " where ID='PEER7'");
    TaskmanFixture.update("insert into " + TaskmanFixture.env("TARGETTBL") + " (ID, TYPE, HOST, PORT, AE) values"
        + " ('PEER7', ?, '127.0.0.1', 104, 'PEER7')", peerType);
    // The mode the peer reports for itself, which ReCollect reads to decide whether the parent is
    // DB-only.
    peer.processMode = peerMode;
    assertEquals("OK 0", TaskmanFixture.run("0 dotcom.ReCollect"));
  }

  @Before
  public void childOfADbOnlyParent() throws Exception
  {
    // The marker goes first so every test starts with the peer up.
    new File(TaskmanFixture.env("VAR"), "PEER7.down").delete();
    topology("Process", "P", "Database");
  }

  /** A study registered here; returns the task lines its registration queued in $TASKD_NET_QUEUE. */
  static List<String> study(String study) throws Exception
  {
    // The accession number is "A" plus the last 8 characters of the UID, so the UID needs at least
    // 8 characters.
    SchedulerTasksTest.image(study, "P" + study, "A" + study.substring(study.length() - 8));
    return StudyFlowTest.queued("TASKD_NET_QUEUE", study);
  }

  @Test
  public void reCollectReadsTheParentsConfiguration() throws Exception
  {
    assertEquals("PEER7", IMEnv.getDotcomConfig().getSelfDevice().getParent());
    assertTrue(DotcomConfig.isParentDbOnly());
    String jcfg = Helper.readTextFile(DotcomConfig.DOTCOM_CONFIG_FILE);
    // The generated configuration file pads the parent id with spaces inside the element.
    assertTrue(jcfg, jcfg.contains("<ParentId>  PEER7 </ParentId>"));
  }

  @Test
  public void studySynchronizerTaskSendsTheStudyRowsToTheDbOnlyParent() throws Exception
  {
    String study = SchedulerTasksTest.uid();
    List<String> tasks = study(study);
    // Exactly one network task must be queued: StudySynchronizerTask with the quoted UID.
    assertEquals(Arrays.asList("0060 class dotcom.StudySynchronizerTask -s\"" + study + "\""), tasks);
    assertEquals("OK 0", StudyFlowTest.run(tasks.get(0)));

    assertEquals("P" + study, peer.rows(study, "Dcstudy").get(0).get("PID"));
    assertEquals("0", peer.rows(study, "Dcstudy").get(0).get("MAINST"));
    assertEquals(study + ".1.1", peer.rows(study, "Dcobject").get(0).get("FNAME"));
    // No report was made for the study, so the peer receives no Dcreport rows.
    assertEquals(Collections.emptyList(), peer.rows(study, "Dcreport"));
    // A successful sync leaves the querymd5sum file in the study's .info directory.
    assertTrue(new File(TaskmanFixture.env("REPOSITORY_DICOM_DATA") + "/" + study + "/.info/querymd5sum").isFile());
  }

  @Test
  public void studySynchronizerTaskRefusesAParentThatIsNotDbOnly() throws Exception
  {
    String study = SchedulerTasksTest.uid();
    study(study);
    // The parent now reports Process mode; the task answers -1 and sends nothing.
    topology("Process", "P", "Process");
    assertEquals("OK -1", TaskmanFixture.run("0 dotcom.StudySynchronizerTask -s " + study));
    assertEquals(Collections.emptyList(), peer.rows(study, "Dcstudy"));
  }

  @Test
  public void aPeerMarkedDownAnswersRetry() throws Exception
  {
    String study = SchedulerTasksTest.uid();
    study(study);
    // The marker file makes the task treat PEER7 as down, so nothing reaches it.
    Helper.writeTextFile(TaskmanFixture.env("VAR") + "/PEER7.down", "60");
    // the first retry delay of $TASKD_RC
    assertEquals("OK 120", TaskmanFixture.run("0 dotcom.StudySynchronizerTask -f -s " + study));
    assertEquals(Collections.emptyList(), peer.rows(study, "Dcstudy"));
  }

  @Test
  public void syncFromChildTaskAsksTheOwningChildToSyncAgain() throws Exception
  {
    String held = SchedulerTasksTest.uid(), unknown = SchedulerTasksTest.uid();
    study(held);
    // This syncs the held study to PEER7 first, so PEER7 holds it and the unknown study does not.
    StudySynchronizer.syncQuery("PEER7", held, true);
    // PEER7 owns the studies: it is now a child of this DB-only server
    topology("Database", "C", "Process");
    assertTrue(IMEnv.getDotcomConfig().getSelfDevice().isDbOnly());
    for (String study : new String[] { held, unknown })
    {
      StoreState ss = new StoreState(study);
      ss.setMode(StoreState.EDIT_ANY);
      // Both studies get PEER7 as owner, which is the child SyncFromChildTask then asks.
      assertTrue(ss.modify(new Vector<String>(Arrays.asList("--setowner", "PEER7"))));
    }

    assertEquals("OK 0", TaskmanFixture.run("0 dotcom.SyncFromChildTask -s " + held));
    // the child does not hold it: retried
    assertEquals("OK 120", TaskmanFixture.run("0 dotcom.SyncFromChildTask -s " + unknown));
    // Both studies were requested in order: the unknown one too, before it was retried.
    assertEquals(Arrays.asList(held, unknown), peer.resyncRequests());

    // the owner is marked down: not asked, retried
    Helper.writeTextFile(TaskmanFixture.env("VAR") + "/PEER7.down", "60");
    assertEquals("OK 120", TaskmanFixture.run("0 dotcom.SyncFromChildTask -s " + held));
    // The count stays at 2: no request is made while the owner is marked down.
    assertEquals(2, peer.resyncRequests().size());
  }
}
