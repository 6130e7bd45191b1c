import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import mellevex.http.tabs.TabBean;
import mellevex.util.Helper;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 7: order state changes from PACS (UpdateScheduler) and the auto-correction of expired orders. */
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
}
