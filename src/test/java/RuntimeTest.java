/*
 * Checks the runtime's database against its own metadata. SqlTables, run again, must answer 0.
 * Every table named in Dctables must have the same column names in information_schema as its
 * Dcfields rows. A print of Dcreg must answer through Taskman.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The runtime (settings, database, metadata) lets Taskman run the tasks. */
public class RuntimeTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    TaskmanFixture.startRuntime();
  }

  /**
   * Collects the first value of each row into a sorted set and leaves out "ID", so the ID column
   * is ignored on both the metadata and the schema side.
   */
  static TreeSet<String> names(List<String[]> rows)
  {
    TreeSet<String> s = new TreeSet<String>();
    for (String[] r : rows) if (!"ID".equals(r[0])) s.add(r[0]);
    return s;
  }

  @Test
  public void sqlTablesCreatesTheDataTablesTheMetadataNames() throws Exception
  {
    // run again on the existing tables: they already match the metadata
    assertEquals("OK 0", TaskmanFixture.run("0 cases.SqlTables"));
    // and on one whose ID column is auto-increment
    assertEquals("OK 0", TaskmanFixture.run("0 cases.SqlTables SchedulerOrder"));
    List<String[]> tables = TaskmanFixture.query("select distinct TABLENAME from Dctables where TABLENAME<>'QR'");
    // The distinct table names, leaving out QR.
    assertEquals(23, tables.size());
    for (String[] t : tables)
    {
      TreeSet<String> meta = names(TaskmanFixture.query("select f.DBNAME from Dcfields f, Dctables tab"
          + " where f.COLID=tab.COLID and tab.TABLENAME=?", t[0]));
      TreeSet<String> columns = names(TaskmanFixture.query("select COLUMN_NAME from information_schema.COLUMNS"
          + " where TABLE_SCHEMA='imagemedical' and TABLE_NAME=?", t[0]));
      // A table without metadata columns would compare equal to an empty schema, so an empty set
      // is refused first.
      assertFalse(t[0], meta.isEmpty());
      // The sets are compared, so the column order does not matter, only the names.
      assertEquals(t[0], meta, columns);
    }
    // Dcstudy must have an index named xxDATETIME that has a first column.
    assertEquals(1, TaskmanFixture.query("show index from Dcstudy where Key_name='xxDATETIME' and Seq_in_index=1").size());
    assertEquals("[Admin, ASBQDEFORTPH]", Arrays.toString(
        TaskmanFixture.query("select ID, RIGHTS from " + TaskmanFixture.env("GROUPSTBL") + " where ID='Admin'").get(0)));
  }

  @Test
  public void printsDcreg() throws Exception
  {
    // send returns every answer line: the task's printed output, then its "OK 0".
    assertEquals(Arrays.asList("Registering S/F", "OK 0"), TaskmanFixture.send("print cases.Dcreg -s S -f F"));
  }
}
