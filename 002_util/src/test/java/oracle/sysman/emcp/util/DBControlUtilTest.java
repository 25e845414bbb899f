/*
 * Tests DBControlUtil's console control against a temporary Oracle home whose bin holds copies of
 * emctl and sgastop from ../stubs/bin. Each test builds state and OC4J directories, targets.xml
 * files and sometimes an emctl.fail or sgastop.fail file in the home. It then calls DBControlUtil
 * and checks the return values against the text of emctl.log and sgastop.log in the home. In the
 * expected log lines, each command shows a SID, a colon and its arguments, and each input line
 * shows the SID, '<' and the input.
 */
package oracle.sysman.emcp.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emcp.IEMCAConstants;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs DBControlUtil against a home of stand-ins from stubs/bin, which is first on the PATH.
 * olsnodes names the local node NODE (OLSNODES_LOCAL_NODE in Surefire's environment). The cluster
 * nodes are localhost and 127.0.0.1, which resolve without DNS.
 */
class DBControlUtilTest
{
  /**
   * DB is the TYPE the tests give database targets; other types in the same file, such as host,
   * are expected to be skipped.
   */
  static final String NODE = "node1", DB = "oracle_database", L = "localhost", IP = "127.0.0.1";
  static final String[] NODES = { L, IP };

  /**
   * JUnit creates this home empty for each test and deletes it afterwards, so no test sees another
   * test's logs or fail files.
   */
  @TempDir
  Path oh;
  String home;

  @BeforeEach
  void makeHome() throws IOException
  {
    home = oh.toString();
    Files.createDirectories(oh.resolve("bin"));
    for (String p : new String[] { "emctl", "sgastop" })
    {
      // COPY_ATTRIBUTES carries the source files' attributes over, so the copied scripts keep
      // their permissions and stay runnable from bin.
      Files.copy(Paths.get("../stubs/bin", p), oh.resolve("bin/" + p),
          StandardCopyOption.COPY_ATTRIBUTES);
    }
  }

  /**
   * Must stay in step with FileUtil.getStateDir, which builds the same name_sid directory under
   * the home.
   */
  Path state(String name, String sid)
  {
    return oh.resolve(name + "_" + sid);
  }

  /**
   * Must stay in step with FileUtil.getOC4JDir's oc4j/j2ee/OC4J_DBConsole_name_sid layout.
   */
  Path oc4j(String name, String sid)
  {
    return oh.resolve("oc4j/j2ee/OC4J_DBConsole_" + name + "_" + sid);
  }

  /** Makes both directories of a configured console and returns the state directory. */
  Path conf(String name, String sid) throws IOException
  {
    Files.createDirectories(oc4j(name, sid));
    return Files.createDirectories(state(name, sid));
  }

  void write(Path p, String text) throws IOException
  {
    Files.createDirectories(p.getParent());
    Files.writeString(p, text);
  }

  /** Writes targets.xml with one target per TYPE, SID, Port triple. */
  void targets(Path stateDir, String... t) throws IOException
  {
    StringBuilder b = new StringBuilder("<Targets>");
    // Reads the arguments three at a time, so a count that is not a multiple of three runs past
    // the end. Each target is named t plus its start index: t0, t3, t6.
    for (int i = 0; i < t.length; i += 3)
    {
      b.append("<Target TYPE=\"" + t[i] + "\" NAME=\"t" + i + "\"><Property NAME=\"SID\" VALUE=\""
          + t[i + 1] + "\"/><Property NAME=\"Port\" VALUE=\"" + t[i + 2] + "\"/></Target>");
    }
    write(stateDir.resolve(IEMCAConstants.TARGETS_XML), b + "</Targets>");
  }

  String log(String prog) throws IOException
  {
    Path p = oh.resolve(prog + ".log");
    // Empty when the program never ran in this test.
    return Files.exists(p) ? Files.readString(p) : "";
  }

  @Test
  void stopOMSStopsConsoleThenCollectorWithFirstDatabasePort() throws IOException
  {
    // the single-instance collector step reads the state directory named after the local node
    targets(state(NODE, "orcl"), "host", "x", "1", DB, "orcl", "1521", DB, "orcl", "1522");
    write(oh.resolve("sgastop.fail"), "1521");
    assertTrue(DBControlUtil.stopOMS("myhost", "orcl", home));
    // From here on, emctl is expected to fail on stop, so stopOMS returns false; the log shows
    // sgastop still ran for orcl2.
    write(oh.resolve("emctl.fail"), "stop");
    // no targets.xml for orcl2: sgastop gets no port
    assertFalse(DBControlUtil.stopOMS("myhost", "orcl2", home));
    assertEquals("orcl: stop dbconsole\norcl2: stop dbconsole\n", log("emctl"));
    // Only the first database target's port, 1521, reaches sgastop; the host target and the second
    // port, 1522, are not used.
    assertEquals("orcl: myhost orcl 1521\norcl2: myhost orcl2\n", log("sgastop"));
  }

  @Test
  void stopOMSOnNodesActsOnConfiguredNodesWithSidsFromTargets() throws IOException
  {
    targets(conf(L, "orcl1"), DB, "db1", "1521");
    assertTrue(DBControlUtil.stopOMS(NODES, new String[] { "orcl1", "orcl2" }, home));
    assertEquals("orcl1: stop dbconsole\n", log("emctl"));
    assertEquals("db1: localhost db1 1521\n", log("sgastop"));
  }

  @Test
  void startOMS() throws IOException
  {
    conf(IP, "orcl2");
    assertTrue(DBControlUtil.startOMS("myhost", "orcl", home));
    assertTrue(DBControlUtil.startOMS(NODES, new String[] { "orcl1", "orcl2" }, home));
    assertEquals("orcl: start dbconsole\norcl2: start dbconsole\n", log("emctl"));
  }

  @Test
  void secureDBConsoleConfiguresEmkeyThenSecures() throws IOException
  {
    assertTrue(DBControlUtil.secureDBConsole("myhost", "orcl", home, "pw"));
    // on a cluster home the local node replaces the host
    write(oh.resolve("inventory/ContentsXML/oraclehomeproperties.xml"), "<HOME><CLUSTER_INFO>"
        + "<NODE_LIST><NODE NAME=\"node1\"/></NODE_LIST></CLUSTER_INFO></HOME>");
    assertTrue(DBControlUtil.secureDBConsole("myhost", "orcl", home, "pw"));
    // With emkey failing, the log ends after the emkey step: secure is not run and the call
    // returns false.
    write(oh.resolve("emctl.fail"), "emkey");
    assertFalse(DBControlUtil.secureDBConsole("myhost", "orcl", home, "pw"));
    // Each step writes the password pw to emctl's standard input.
    String emkey = "orcl: config emkey -repos\norcl< pw\n";
    assertEquals(emkey + "orcl: secure dbconsole -host myhost -sid orcl\norcl< pw\n" + emkey
        + "orcl: secure dbconsole -host node1 -sid orcl\norcl< pw\n" + emkey, log("emctl"));
  }

  @Test
  void secureDBConsoleOnNodesGoesOnPastFailedNodes() throws IOException
  {
    // localhost/orcl1 has all files, localhost/orcl2 none, and emctl fails for 127.0.0.1/orcl3
    for (String s : new String[] { IEMCAConstants.EMD_PROPS, IEMCAConstants.EMOMS_PROPS,
        IEMCAConstants.B64_LOCAL_CERTIFICATE, IEMCAConstants.B64_INTERNET_CERTIFICATE,
        IEMCAConstants.EWALLET, IEMCAConstants.REPO_CONN, IEMCAConstants.EMKEY_ORA })
    {
      write(state(L, "orcl1").resolve(s), s);
    }
    for (String s : new String[] { IEMCAConstants.HTTP_WEB_SITE_XML_RELATIVE_PATH,
        IEMCAConstants.KEYSTORE_RELATIVE_PATH })
    {
      write(oc4j(L, "orcl1").resolve(s), s);
    }
    write(state(IP, "orcl3").resolve(IEMCAConstants.EMD_PROPS), "");
    write(state(IP, "orcl3").resolve(IEMCAConstants.EMOMS_PROPS), "");
    write(oc4j(IP, "orcl3").resolve(IEMCAConstants.HTTP_WEB_SITE_XML_RELATIVE_PATH), "");
    write(oh.resolve("emctl.fail"), "-sid orcl3");

    // orcl2 fails with no emctl line because its files are missing. orcl3 fails at config emkey,
    // so its secure step never runs. Every line starts with orcl, the last argument, not the
    // node's SID.
    assertArrayEquals(new boolean[] { true, false, false }, DBControlUtil.secureDBConsole(
        new String[] { L, L, IP }, new String[] { "orcl1", "orcl2", "orcl3" }, home, "pw", "orcl"));
    assertEquals("orcl: config emkey -repos -host localhost -sid orcl1\norcl< pw\n"
        + "orcl: secure dbconsole -host localhost -sid orcl1\norcl< pw\n"
        + "orcl: config emkey -repos -host 127.0.0.1 -sid orcl3\norcl< pw\n", log("emctl"));
  }

  @Test
  void configuredMeansStateAndOC4JDirectories() throws IOException
  {
    conf(L, "orcl1");
    Files.createDirectories(state("myhost", "orcl2"));
    assertTrue(DBControlUtil.isDBConsoleConfigured("orcl1", "myhost", L, home));
    // orcl2 has only a state directory; without a node, the directories are named after the host
    assertFalse(DBControlUtil.isAnyDBConsoleConfigured(new String[] { "orcl2", "orcl3" }, "myhost",
        null, home));
    assertTrue(DBControlUtil.isAnyDBConsoleConfigured(new String[] { "orcl2", "orcl1" }, L, "",
        home));
    ArrayList nodes = new ArrayList(), sids = new ArrayList();
    DBControlUtil.getConfiguredDBCNodeSidList(new String[] { IP, L }, new String[] { "orcl1",
        "orcl1" }, home, nodes, sids);
    assertEquals(List.of(L), nodes);
    assertEquals(List.of("orcl1"), sids);
  }

  @Test
  void repositoryURL() throws IOException
  {
    Properties p = new Properties();
    p.setProperty("REPOSITORY_URL", "https://h:1159/em/upload");
    // The trailing /upload is dropped.
    assertEquals("https://h:1159/em", DBControlUtil.getRepositoryURL(p));
    // Null while the home has no emd.properties.emca template.
    assertNull(DBControlUtil.createReposUrl(home, L, "1159"));
    write(oh.resolve(IEMCAConstants.EMD_PROPS + ".emca"),
        "REPOSITORY_URL=https://%EM_REPOS_HOST%:%EM_UPLOAD_PORT%/em/upload\n");
    // The %EM_REPOS_HOST% and %EM_UPLOAD_PORT% placeholders are replaced by the given host and
    // port.
    assertEquals("https://localhost:1159/em/upload", DBControlUtil.createReposUrl(home, L, "1159"));
  }
}
