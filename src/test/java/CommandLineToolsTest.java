/*
 * Runs two command-line tools in JVMs of their own against the test installation and checks what
 * they leave in files and database rows. start brings the runtime up once and takes user.home as
 * the installation directory. java launches a class's main with that home and the test class path,
 * with standard error merged into the output, and fails the test unless the tool ends within 60
 * seconds with exit status 0. The LDAP test seeds a private slapd, points ldap.cfg at it and fills
 * the access table. The profile test checks the merged admin group profile and its backup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tools with a main of their own, run as the README says: java -Duser.home=<installation> -cp … <class>. */
public class CommandLineToolsTest
{
  static String home;

  @BeforeClass
  public static void start() throws Exception
  {
    TaskmanFixture.startRuntime();
    home = System.getProperty("user.home");
  }

  /** Runs the class's main in its own JVM on the installation; returns its output. */
  static String java(String cls) throws Exception
  {
    // Surefire's test class path is preferred; java.class.path is used when that property is
    // unset.
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp", cp, cls)
        .redirectErrorStream(true).start();
    // Reading all output first keeps the child from blocking on a full pipe, and it returns only
    // once the child closes its output.
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(cls + " did not end:\n" + out, p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(cls + ":\n" + out, 0, p.exitValue());
    return out;
  }

  static void write(String path, String... lines) throws Exception
  {
    // Parent directories are created so the tests can write into folders that do not exist yet;
    // Files.write ends every line with the platform line separator.
    new File(path).getParentFile().mkdirs();
    Files.write(new File(path).toPath(), Arrays.asList(lines));
  }

  static String read(String path) throws Exception
  {
    return new String(Files.readAllBytes(new File(path).toPath()));
  }

  static String sorted(String s)
  {
    // Sorting the characters makes a rights string order-free, e.g. "OA" becomes "AO", so the
    // assertion does not depend on the order of the letters.
    char[] c = s.toCharArray();
    Arrays.sort(c);
    return new String(c);
  }

  @Test
  public void ldapToolboxDeletesTheUsersMissingFromLdapAndUpdatesTheOthers() throws Exception
  {
    // a private slapd on a free port with two practiceBuilderUser entries
    String dir = new File(home).getParent() + "/slapd";
    int port;
    // Port 0 makes the system pick a free port; the socket is closed again so that slapd can bind
    // it.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    write(dir + "/test.ldif",
        "dn: dc=example,dc=org", "objectClass: dcObject", "objectClass: organization", "dc: example", "o: Example", "",
        "dn: uid=alice,dc=example,dc=org", "objectClass: inetOrgPerson", "objectClass: practiceBuilderUser",
        "uid: alice", "cn: Alice Able", "sn: Able", "pbAdminRight: TRUE", "pbOpenRight: TRUE", "pbReportRight: FALSE", "",
        "dn: uid=bob,dc=example,dc=org", "objectClass: inetOrgPerson", "objectClass: practiceBuilderUser",
        "uid: bob", "cn: Bob Baker", "sn: Baker", "pbOpenRight: TRUE", "pbReportRight: TRUE");
    // The script gets the data directory, port, base DN and seed LDIF, and writes slapd.pid into
    // the directory, which the finally block reads.
    TaskmanFixture.sh(new File("src/main/runtime/ldap/slapd.sh").getAbsolutePath(), dir, "" + port, "dc=example,dc=org",
        dir + "/test.ldif");
    String ldapCfg = TaskmanFixture.env("CONF") + "/ldap.cfg";
    try
    {
      write(ldapCfg, "USE_LDAP=true", "LDAP_BASE_DN=dc=example,dc=org", "LDAP_SERVER_URI=ldap://127.0.0.1:" + port + "/");
      String access = TaskmanFixture.env("ACCESSTBL");
      TaskmanFixture.update("delete from " + access);
      for (String id : new String[] { "alice", "bob", "carol" })
        TaskmanFixture.update("insert into " + access + " (ID, USERNAME, AGROUP, RIGHTS) values (?, 'old', 'Radiologist', 'D')", id);
      // Her data directory must also be gone afterwards, as checked below.
      new File(TaskmanFixture.env("USERS_DATA") + "/carol").mkdirs();

      java("mellevex.jsputil.LdapToolbox");

      List<String> rows = new ArrayList<String>();
      for (String[] r : TaskmanFixture.query("select ID, USERNAME, RIGHTS from " + access + " order by ID"))
        rows.add(r[0] + "|" + r[1] + "|" + sorted(r[2]));
      // USERNAME becomes the LDAP cn, and each TRUE pb right gives a letter: alice gets A and O
      // (report FALSE), bob gets O and R.
      assertEquals(Arrays.asList("alice|Alice Able|AO", "bob|Bob Baker|OR"), rows);
      assertFalse(new File(TaskmanFixture.env("USERS_DATA") + "/carol").exists());
    }
    finally
    {
      new File(ldapCfg).delete();
      // slapd is stopped through the pid it wrote, even when an assertion above failed.
      ProcessHandle.of(Long.parseLong(read(dir + "/slapd.pid").trim())).ifPresent(ProcessHandle::destroy);
    }
  }

  @Test
  public void viewerProfileManagerMergesTheDemouserLayoutsIntoTheAdminGroupProfile() throws Exception
  {
    String users = TaskmanFixture.env("USERS_DATA");
    // The Enum value holds a literal backslash-n pair, not a line break, because of the doubled
    // backslash.
    write(users + "/demouser/profile.ini", "[Viewer]", "Zoom=2", "[SavedLayouts]", "Layout1=1x1", "Layout2=2x2",
        "[EnumAllLayouts]", "Enum=Layout1\\nLayout2\\n");
    String old = "[Viewer]\nZoom=1\n[SavedLayouts]\nOwn=3x3\n";
    new File(users + "/#Admin/profile.ini.bak").delete();
    // The trimmed text is split into lines; Files.write adds each line ending back, so the file
    // equals old when the separator is \n.
    write(users + "/#Admin/profile.ini", old.trim().split("\n"));

    String out = java("mellevex.jsputil.ViewerProfileManager");

    // The tool's output names the SavedLayouts section it merged and not the Viewer section.
    assertTrue(out, out.contains("SavedLayouts\n") && !out.contains("Viewer\n"));
    String profile = read(users + "/#Admin/profile.ini");
    assertEquals(old, read(users + "/#Admin/profile.ini.bak"));
    // The demouser layouts are added next to Own and EnumAllLayouts, while the admin's own Zoom=1
    // wins over demouser's Zoom=2.
    assertTrue(profile, profile.contains("Layout1=1x1\n") && profile.contains("Layout2=2x2\n") && profile.contains("Own=3x3\n")
        && profile.contains("[EnumAllLayouts]\n") && profile.contains("Zoom=1\n") && !profile.contains("Zoom=2"));
  }
}
