import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mellevex.dcprocessing.AutoCorrection;
import mellevex.http.tabs.TabBean;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.util.Helper;

import org.junit.BeforeClass;
import org.junit.Test;

/** Order state changes from PACS (UpdateScheduler) and the auto-correction of expired orders. */
public class SchedulerTasksTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    TaskmanFixture.startRuntime();
  }

  static String recFile(String order, String status) throws Exception
  {
    File f = new File(TaskmanFixture.env("TMP"), "pacsorder." + order + "." + status + ".rec");
    Helper.writeTextFile(f.getPath(), "SchedulerOrderNumber=\"" + order + "\"\nStatus=\"" + status
        + "\"\nScheduledProcedureStepId=\"SPS" + order + "\"\n");
    return f.getPath();
  }

  static String orders(String... ids) throws Exception
  {
    String s = "";
    for (String id : ids)
      for (String[] r : TaskmanFixture.query("select ORDERID, ORDSTATE from "
          + TaskmanFixture.env("SCHEDULERORDERTBL") + " where ORDERID=?", id))
        s += Arrays.toString(r);
    return s;
  }

  @Test
  public void updateSchedulerChangesTheOrderStateOrDeletesTheOrder() throws Exception
  {
    String tbl = TaskmanFixture.env("SCHEDULERORDERTBL");
    TaskmanFixture.update("delete from " + tbl + " where ORDERID in (7001, 7002)");
    TaskmanFixture.update("insert into " + tbl + " (ORDERID, ORDSTATE, ORDOLDSTATE, ORDACCESSIONNO) values"
        + " (7001, '10', '10', 'ACC7001'), (7002, '10', '10', 'ACC7002')");

    // without -f there is nothing to apply
    assertEquals("OK -1", TaskmanFixture.run("0 mellevex.scheduler.UpdateScheduler"));

    // the licence check: a licence whose flags lack scheduling (0x20) is refused, nothing changes
    Field flags = TabBean.class.getDeclaredField("nFlags");
    flags.setAccessible(true);
    int licensed = flags.getInt(null);
    flags.setInt(null, 0x1f);
    try
    {
      assertEquals("OK -1", TaskmanFixture.run("0 mellevex.scheduler.UpdateScheduler -f " + recFile("7001", "20")));
    }
    finally
    {
      flags.setInt(null, licensed);
    }
    assertEquals("[7001, 10][7002, 10]", orders("7001", "7002"));

    // as Taskman's JVM has it: no certificate decoded, TabBean's flags are all set
    assertTrue(TabBean.hasSchedulerLicense());
    assertEquals("OK 0", TaskmanFixture.run("0 mellevex.scheduler.UpdateScheduler -f " + recFile("7001", "20")));
    assertEquals("OK 0", TaskmanFixture.run("0 mellevex.scheduler.UpdateScheduler -f " + recFile("7002", "DELETED")));
    assertEquals("[7001, 20]", orders("7001", "7002"));
    assertEquals("[PACSStateChange, PACS, ACC7001][PACSDelete, PACS, ACC7002]", logs("ACC7001", "ACC7002"));
  }

  static String logs(String... accnos) throws Exception
  {
    String s = "";
    for (String a : accnos)
      for (String[] r : TaskmanFixture.query("select LOGACTION, LOGUSER, LOGACCESSIONNO from "
          + TaskmanFixture.env("SCHEDULERLOGTBL") + " where LOGACCESSIONNO=? order by LOGID", a))
        s += Arrays.toString(r);
    return s;
  }

  static int n = 0;

  static String uid()
  {
    return "1.2.826.0.1.3680043.2.93.77." + System.currentTimeMillis() + "." + (++n);
  }

  /**
   * Receives a dump2dcm object with cases.StorescpReg, dates its file back (the receive time Dcreg reads) and
   * registers it with the cases.Dcreg task StorescpReg queued; the study's other queued tasks are dropped.
   */
  static void receive(String study, String file, long age, String... dump) throws Exception
  {
    List<String> lines = new ArrayList<String>(Arrays.asList(dump));
    lines.add("(0008,0018) UI [" + file + "]");
    lines.add("(0020,000d) UI [" + study + "]");
    StudyFlowTest.dump2dcm(study, file, lines);
    assertEquals("OK 0", TaskmanFixture.run("0 cases.StorescpReg -s " + study + " -f " + file));
    new File(TaskmanFixture.env("REPOSITORY_DICOM_DATA") + "/" + study, file).setLastModified(System.currentTimeMillis() - age);
    String dcreg = null;
    for (String q : new String[] { "TASKD_CPU_QUEUE", "TASKD_NET_QUEUE" })
      for (String entry : StudyFlowTest.queued(q, study))
        if (entry.contains(" class cases.Dcreg ")) dcreg = entry;
    assertEquals("OK 0", StudyFlowTest.run(dcreg));
  }

  /** An order as the RIS interface stores it: a PbR object (current version, f215,1010) whose status (f215,1002) is negative. */
  static void order(String study, String pid, String accno, String name, String description) throws Exception
  {
    receive(study, study + ".0", 0, "(0008,0016) UI [" + TaskmanFixture.env("PBREPORT_SOPCLASS") + "]",
        "(0008,0020) DA [" + Helper.longToDate(System.currentTimeMillis() - 24 * 3600000L) + "]",
        "(0008,0050) SH [" + accno + "]", "(0008,0090) PN [Ref^Rolf]", "(0008,1030) LO [" + description + "]",
        "(0010,0010) PN [" + name + "]", "(0010,0020) LO [" + pid + "]", "(f215,1002) IS [-10]", "(f215,1010) IS [1]");
  }

  /** An image received from the modality an hour ago. */
  static void image(String study, String pid, String accno) throws Exception
  {
    receive(study, study + ".1.1", 3600000L, "(0008,0016) UI =SecondaryCaptureImageStorage",
        "(0008,0020) DA [" + Helper.longToDate(System.currentTimeMillis()) + "]", "(0008,0050) SH [" + accno + "]",
        "(0008,0060) CS [CT]", "(0008,1030) LO [HEAD]", "(0010,0010) PN [ORDER^OLGA]", "(0010,0020) LO [" + pid + "]",
        "(0020,000e) UI [" + study + ".1]", "(0028,0010) US 2", "(0028,0011) US 2", "(7fe0,0010) OW 0000\\0001\\0002\\0003");
  }

  static String studies(String... uids) throws Exception
  {
    String s = "";
    for (String uid : uids)
      for (String[] r : TaskmanFixture.query("select MAINST, PNAME, STYDESCR, NAMEOFPHREF from "
          + TaskmanFixture.env("STUDYTBL") + " where STYIUID=?", uid))
        s += Arrays.toString(r);
    return s;
  }

  @Test
  public void autoCorrectionMergesExpiredOrdersIntoTheirStudies() throws Exception
  {
    String study1 = uid(), order1 = uid(), order2 = uid(), study3 = uid(), order3 = uid();
    // the study arrives before its order (Dcreg merges a study arriving after its order itself); order 2 has no study
    image(study1, "P" + study1, "A71");
    order(order1, "P" + study1, "A71", "Order^Olga", "CT HEAD ORDERED");
    order(order2, "P" + order2, "A72", "Order^Otto", "CT CHEST ORDERED");
    assertEquals("[0, ORDER^OLGA, HEAD, ][-10, Order^Olga, CT HEAD ORDERED, Ref^Rolf]", studies(study1, order1));

    assertEquals("OK 0", TaskmanFixture.run("0 mellevex.dcprocessing.AutoCorrection"));
    assertEquals("[0, Order^Olga, CT HEAD ORDERED, Ref^Rolf][-5, Order^Olga, CT HEAD ORDERED, Ref^Rolf]", studies(study1, order1));
    assertEquals("[-10, Order^Otto, CT CHEST ORDERED, Ref^Rolf]", studies(order2));

    // main does the same
    image(study3, "P" + study3, "A73");
    order(order3, "P" + study3, "A73", "Order^Oda", "MR KNEE ORDERED");
    AutoCorrection.main(new String[0]);
    assertEquals("[0, Order^Oda, MR KNEE ORDERED, Ref^Rolf][-5, Order^Oda, MR KNEE ORDERED, Ref^Rolf]", studies(study3, order3));
  }

  @Test
  public void orderLayoutFieldsIncludeTheJoinedInterpretationTable() throws Exception
  {
    // the schOrder data source joins SchedulerProcedureInterRelation (0RID); its fields must be known too
    assertNotNull(DBLayoutFactory.getDefaultFieldManager("schOrder").getHeaderName("0RTY"));
  }
}
