/*
 * Stops, starts and secures a database console, either for one host and SID or for lists of
 * cluster nodes and SIDs, and checks whether a console is configured. The array overloads of stop
 * and start first narrow the node/SID pairs with getConfiguredDBCNodeSidList, which keeps a pair
 * only when both its state directory and its OC4J directory exist. On Windows, control goes
 * through PlatformInterface.serviceCommand, and on other platforms it goes through emctl
 * "start/stop dbconsole". Stopping then also runs stopNmccollector, which takes a port from the
 * database targets and calls sgastop. Securing always runs "config emkey -repos" before "secure
 * dbconsole". In the cluster case, each node's files are fetched, the commands run locally, and
 * the results are pushed back to that node.
 */
package oracle.sysman.emcp.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.emSDK.conf.Platform;
import oracle.sysman.emSDK.emd.dtd.TargetInstance;
import oracle.sysman.emcp.IEMCAConstants;
import oracle.sysman.emcp.resource.ResourceBundleManager;
import oracle.sysman.emcp.target.TargetManager;

public class DBControlUtil
{
  /**
   * Logger shared by every static method here; most step failures are reported only through it.
   */
  private static Logger m_logger = EMCALogManager.getLogger();

  /**
   * Evaluated once when the class loads, and chooses between service commands and emctl in each
   * start and stop method.
   */
  private static boolean onWindows = Platform.getCurPlatform() == Platform.WINDOWS;

  /**
   * The result comes from the stop command alone; the nmc-collector step below is logged but does
   * not affect it.
   */
  public static boolean stopOMS(String localHost, String sid, String oracleHome)
  {
    boolean result = false;

    m_logger.log(Level.INFO, ResourceBundleManager.getString("STOP_OMS"));
    if (onWindows)
    {
      // Service command code 1 stops and 0 starts, as startOMS uses it.
      result = PlatformInterface.serviceCommand(1, localHost, sid, oracleHome);
    }
    else
    {
      result = PlatformInterface.executeEMCTL(new String[] { "stop", "dbconsole" }, sid,
          oracleHome);
    }

    // Runs whether or not the stop succeeded, and its boolean is discarded.
    stopNmccollector(oracleHome, sid, localHost);

    return result;
  }

  public static boolean stopOMS(String[] nodeList, String[] sidList, String oracleHome)
  {
    boolean result = false;

    ArrayList cfgNodeList = new ArrayList();
    ArrayList cfgSidList = new ArrayList();
    // Fills the two caller-owned lists in parallel. On null or empty input they stay empty, so the
    // commands below get zero-length arrays.
    getConfiguredDBCNodeSidList(nodeList, sidList, oracleHome, cfgNodeList, cfgSidList);

    String[] cfgNodeArray = new String[cfgNodeList.size()];
    String[] cfgSidArray = new String[cfgSidList.size()];

    cfgNodeList.toArray(cfgNodeArray);
    cfgSidList.toArray(cfgSidArray);

    m_logger.log(Level.INFO, ResourceBundleManager.getString("STOP_OMS"));
    if (onWindows)
    {
      result = PlatformInterface.serviceCommand(1, cfgNodeArray, cfgSidArray, oracleHome);
    }
    else
    {
      result = PlatformInterface.executeEMCTL(new String[] { "stop", "dbconsole" }, cfgNodeArray,
          cfgSidArray, oracleHome);
    }

    // With empty arrays, stopNmccollector logs "Illegal arguments" and returns false, but that
    // result is ignored here.
    stopNmccollector(oracleHome, cfgNodeArray, cfgSidArray);

    return result;
  }

  /**
   * Unlike stopOMS, starting has no nmc-collector step.
   */
  public static boolean startOMS(String localHost, String sid, String oracleHome)
  {
    m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS"));
    if (onWindows)
    {
      return PlatformInterface.serviceCommand(0, localHost, sid, oracleHome);
    }

    return PlatformInterface.executeEMCTL(new String[] { "start", "dbconsole" }, sid, oracleHome);
  }

  public static boolean startOMS(String[] nodeList, String[] sidList, String oracleHome)
  {
    ArrayList cfgNodeList = new ArrayList();
    ArrayList cfgSidList = new ArrayList();
    // Same filtering as the cluster stopOMS, so nodes without configuration directories are never
    // started.
    getConfiguredDBCNodeSidList(nodeList, sidList, oracleHome, cfgNodeList, cfgSidList);

    String[] cfgNodeArray = new String[cfgNodeList.size()];
    String[] cfgSidArray = new String[cfgSidList.size()];

    cfgNodeList.toArray(cfgNodeArray);
    cfgSidList.toArray(cfgSidArray);

    m_logger.log(Level.INFO, ResourceBundleManager.getString("START_OMS"));
    if (onWindows)
    {
      return PlatformInterface.serviceCommand(0, cfgNodeArray, cfgSidArray, oracleHome);
    }

    return PlatformInterface.executeEMCTL(new String[] { "start", "dbconsole" }, cfgNodeArray,
        cfgSidArray, oracleHome);
  }

  /**
   * Runs emctl "config emkey -repos" for the SID and hands input to executeEMCTL; in
   * secureDBConsole, input holds the SYSMAN password.
   */
  public static boolean configEmkey(String sid, String oracleHome, String[] input)
  {
    // Carries no -host or -sid, unlike the prepareEmkeyCmdList form used for cluster nodes.
    ArrayList cmdList = new ArrayList();

    cmdList.add("config");
    cmdList.add("emkey");
    cmdList.add("-repos");

    String[] command = new String[cmdList.size()];
    cmdList.toArray(command);
    m_logger.log(Level.CONFIG, "Configuring emkey");

    if (!PlatformInterface.executeEMCTL(command, true, sid, null, oracleHome, input))
    {
      m_logger.log(Level.CONFIG, new StringBuffer().append("Failed to configure emKey for sid: ")
          .append(sid).toString());
      return false;
    }

    m_logger.log(Level.CONFIG, new StringBuffer().append("Successfully configured emKey for sid: ")
        .append(sid).toString());
    return true;
  }

  public static ArrayList prepareEmkeyCmdList(String sid, String mode)
  {
    // A null host always stops prepareEmkeyCmdList after the mode, so this yields just [config,
    // emkey, mode].
    return prepareEmkeyCmdList(null, sid, mode);
  }

  /**
   * For example, ("node1", "orcl", "-repos") gives [config, emkey, -repos, -host, node1, -sid,
   * orcl]. If host or sid is null, only the first three entries are returned.
   */
  public static ArrayList prepareEmkeyCmdList(String host, String sid, String mode)
  {
    ArrayList cmdList = new ArrayList();

    cmdList.add("config");
    cmdList.add("emkey");
    cmdList.add(mode);

    if ((host == null) || (sid == null))
    {
      return cmdList;
    }

    cmdList.add("-host");
    cmdList.add(host);
    cmdList.add("-sid");
    cmdList.add(sid);

    return cmdList;
  }

  /**
   * For example, ("h1", "orcl") gives [secure, dbconsole, -host, h1, -sid, orcl]. There is no null
   * check, unlike prepareEmkeyCmdList.
   */
  public static ArrayList prepareSecureCmdList(String host, String sid)
  {
    ArrayList cmdList = new ArrayList();

    cmdList.add("secure");
    cmdList.add("dbconsole");
    cmdList.add("-host");
    cmdList.add(host);
    cmdList.add("-sid");
    cmdList.add(sid);

    return cmdList;
  }

  public static boolean secureDBConsole(String localHost, String sid, String oracleHome,
      String sysmanPwd)
  {
    String localNode = ClusterUtil.getLocalNode();
    String nodeHost = localHost;

    // When ClusterUtil.isCRSHomeInstantaited reports a cluster home and the local node name is
    // non-empty, that node name replaces localHost. It is then used for the secure command and the
    // OC4J path.
    if ((ClusterUtil.isCRSHomeInstantaited(oracleHome))
        && ((localNode != null) && (localNode.length() != 0)))
    {
      nodeHost = localNode;
    }

    m_logger.log(Level.INFO, ResourceBundleManager.getString("SECURE_DBC_START"));

    // The same one-element input array feeds both the emkey and the secure commands.
    String[] input = { sysmanPwd };

    ArrayList cmdList = prepareSecureCmdList(nodeHost, sid);

    String[] command = new String[cmdList.size()];
    cmdList.toArray(command);

    // The emkey must be configured first; if it fails, secure is never run and false is returned.
    if (!configEmkey(sid, oracleHome, input))
    {
      m_logger.log(Level.WARNING, ResourceBundleManager.getString("CONFIG_EMKEY_SI_FAIL"));
      return false;
    }

    if (!PlatformInterface.executeEMCTL(command, true, sid, null, oracleHome, input))
    {
      // The log names localHost even when the command was built with the node name.
      m_logger.log(Level.CONFIG, new StringBuffer().append("Failed to secure dbconsole for host: ")
          .append(localHost).append(" sid: ").append(sid).toString());
      return false;
    }

    // The http-web-site file is copied to the log after securing, for diagnosis only.
    String oc4jDir = FileUtil.getOC4JDir(oracleHome, nodeHost, localNode, sid);
    String httpFile = new StringBuffer().append(oc4jDir).append(File.separator)
        .append(IEMCAConstants.HTTP_WEB_SITE_XML_RELATIVE_PATH).toString();

    FileUtil.printFileToLog(httpFile, "After Secure DBConsole");

    m_logger.log(Level.INFO, ResourceBundleManager.getString("SUCC_SECURE_DBC"));
    return true;
  }

  /**
   * Returns one flag per node, index-aligned with nodeList. nodeList must be non-null, and sidList
   * must be at least as long, since both are indexed by the same counter.
   */
  public static boolean[] secureDBConsole(String[] nodeList, String[] sidList, String oracleHome,
      String sysmanPwd, String localSid)
  {
    boolean[] status = new boolean[nodeList.length];

    int cntr = 0;
    m_logger.log(Level.INFO, ResourceBundleManager.getString("SECURE_DBC_START"));

    String[] input = { sysmanPwd };

    String sid = sidList[0];
    ClusterUtil.getHostName(nodeList[0]);
    ClusterUtil.getLocalNode();

    // Each node is handled independently: a failure sets that node's flag to false and the loop
    // moves on to the next node.
    for (cntr = 0; cntr < nodeList.length; cntr++)
    {
      String node = nodeList[cntr];
      sid = sidList[cntr];
      m_logger.log(Level.CONFIG, new StringBuffer().append("node: ").append(node).append(" sid: ")
          .append(sid).toString());

      String host = ClusterUtil.getHostName(node);
      // These paths are built from the node's host and name, and the same absolute paths are used
      // both locally and on the node.
      String stateDir = FileUtil.getStateDir(oracleHome, host, nodeList[cntr], sidList[cntr]);

      String oc4jDir = FileUtil.getOC4JDir(oracleHome, host, node, sid);

      String emoms = new StringBuffer().append(stateDir).append(File.separator)
          .append(IEMCAConstants.EMOMS_PROPS).toString();
      String emd = new StringBuffer().append(stateDir).append(File.separator)
          .append(IEMCAConstants.EMD_PROPS).toString();
      String http_web_site = new StringBuffer().append(oc4jDir).append(File.separator)
          .append(IEMCAConstants.HTTP_WEB_SITE_XML_RELATIVE_PATH).toString();

      ArrayList f1List = new ArrayList();
      f1List.add(emd);
      f1List.add(emoms);
      f1List.add(http_web_site);

      String[] getFileList = new String[f1List.size()];
      f1List.toArray(getFileList);

      // Pulls the node's emd, emoms and http-web-site files to the same local paths, so the emctl
      // commands run here act on that node's configuration.
      if (!ClusterUtil.copyFilesFromNode(getFileList, node))
      {
        m_logger.log(Level.CONFIG, new StringBuffer().append("Failed to copy files ").append(f1List)
            .append(" from node ").append(node).toString());
        status[cntr] = false;
      }
      else
      {
        String mode = "-repos";
        ArrayList cmdList = prepareEmkeyCmdList(node, sid, mode);

        String[] command = new String[cmdList.size()];
        cmdList.toArray(command);

        // Runs on this machine under localSid, with -host and -sid in the command naming the
        // target node.
        if (!PlatformInterface.executeEMCTL(command, true, localSid, null, oracleHome, input))
        {
          m_logger.log(Level.WARNING, ResourceBundleManager.getString("CONFIG_EMKEY_RAC_FAIL",
              new String[] { node }));
          status[cntr] = false;
        }
        else
        {
          cmdList = prepareSecureCmdList(node, sid);

          command = new String[cmdList.size()];
          cmdList.toArray(command);

          if (!PlatformInterface.executeEMCTL(command, true, localSid, null, oracleHome, input))
          {
            m_logger.log(Level.WARNING, ResourceBundleManager.getString("EM_SECURE_DBC_RAC_FAIL",
                new String[] { node }));
            status[cntr] = false;
          }
          else
          {
	    FileUtil.printFileToLog(http_web_site, "After Secure DBConsole");

            // The files below are the ones that securing produces or changes, located under the
            // state and OC4J directories.
            String stateServerDir = new StringBuffer().append(stateDir).append(File.separator)
                .append(IEMCAConstants.SYSMAN_SERVER_DIR).toString();

            String oc4jServerDir = new StringBuffer().append(oc4jDir).append(File.separator)
                .append(IEMCAConstants.OC4J_SERVER_DIR_RELATIVE_PATH).toString();

            String b64LocalCertificate = new StringBuffer().append(stateDir).append(File.separator)
                .append(IEMCAConstants.B64_LOCAL_CERTIFICATE).toString();

            String b64InternetCertificate = new StringBuffer().append(stateDir).append(File.separator)
                .append(IEMCAConstants.B64_INTERNET_CERTIFICATE).toString();

            String ewallet = new StringBuffer().append(stateDir).append(File.separator)
                .append(IEMCAConstants.EWALLET).toString();

            String repoconn = new StringBuffer().append(stateDir).append(File.separator)
                .append(IEMCAConstants.REPO_CONN).toString();

            String keystore = new StringBuffer().append(oc4jDir).append(File.separator)
                .append(IEMCAConstants.KEYSTORE_RELATIVE_PATH).toString();

            String emkey = new StringBuffer().append(stateDir).append(File.separator)
                .append(IEMCAConstants.EMKEY_ORA).toString();

            // The three files fetched earlier are sent back together with the certificates,
            // wallet, repository connection, keystore and emkey files.
            ArrayList f2List = new ArrayList();

            f2List.add(emd);
            f2List.add(emoms);
            f2List.add(http_web_site);
            f2List.add(b64LocalCertificate);
            f2List.add(b64InternetCertificate);
            f2List.add(ewallet);
            f2List.add(repoconn);
            f2List.add(keystore);
            f2List.add(emkey);

            String[] transFileList = new String[f2List.size()];
            f2List.toArray(transFileList);

            // Failures to create directories are only logged; the copy below decides the node's
            // flag.
            if (!ClusterUtil.createDirOnNode(oc4jServerDir, node))
            {
              m_logger.log(Level.CONFIG, new StringBuffer().append("Failed to create directory ")
                  .append(oc4jServerDir).append(" on node ").append(node).toString());
            }

            if (!ClusterUtil.createDirOnNode(stateServerDir, node))
            {
              m_logger.log(Level.CONFIG, new StringBuffer().append("Failed to create directory ")
                  .append(stateServerDir).append(" on node ").append(node).toString());
            }

            m_logger.log(Level.CONFIG, new StringBuffer().append("Copying files: ").append(f2List)
                .append(" to node: ").append(node).toString());

            // A one-element node array pushes the files to this node only.
            if (!ClusterUtil.copyFilesToCluster(transFileList, new String[] { node }))
            {
              m_logger.log(Level.CONFIG, new StringBuffer().append("Failed to copy files ")
                  .append(f2List).append(" to node ").append(node).toString());
              status[cntr] = false;
            }
            else
            {
              m_logger.log(Level.CONFIG,
                  new StringBuffer().append("Successfully secured dbconsole for node: ")
                      .append(node).append(" sid: ").append(sid).toString());
              // This is the only branch that sets a flag to true, so a node is reported secured
              // only after its files are pushed back.
              status[cntr] = true;
            }
          }
        }
      }
    }
    // Both branches return the same array, so callers must inspect each element to find failed
    // nodes.
    for (int i = 0; i < status.length; i++)
    {
      if (!status[i])
      {
        return status;
      }
    }
    return status;
  }

  /**
   * Stops at the first configured SID. A null or empty array gives false.
   */
  public static boolean isAnyDBConsoleConfigured(String[] SIDNames, String localHost,
      String localNode, String oracleHome)
  {
    if (SIDNames == null)
    {
      return false;
    }
    boolean isDBCConfigured = false;
    for (int i = 0; i < SIDNames.length; i++)
    {
      if (isDBConsoleConfigured(SIDNames[i], localHost, localNode, oracleHome))
      {
        isDBCConfigured = true;
        break;
      }
    }

    return isDBCConfigured;
  }

  /**
   * The SID counts as configured only when both the state and OC4J directories exist, and
   * File.exists checks only the local file system.
   */
  public static boolean isDBConsoleConfigured(String SIDName, String localHost, String localNode,
      String oracleHome)
  {
    File emconfigdir = new File(FileUtil.getStateDir(oracleHome, localHost, localNode, SIDName));
    File oc4jconfigdir = new File(FileUtil.getOC4JDir(oracleHome, localHost, localNode, SIDName));

    boolean isDBCConfigured = (emconfigdir.exists()) && (oc4jconfigdir.exists());
    m_logger.log(Level.CONFIG, new StringBuffer().append("Sid: ").append(SIDName).append(" Host: ")
        .append(localHost).append(" Node: ").append(localNode).append(" OH: ")
        .append(oracleHome).append(" isDBC: ").append(isDBCConfigured).toString());
    return isDBCConfigured;
  }

  public static String getRepositoryURL(Properties emdProps)
  {
    if (emdProps == null)
    {
      return "";
    }

    String repos_url = emdProps.getProperty("REPOSITORY_URL", "");

    int index = repos_url.lastIndexOf("em");
    if (index == -1)
    {
      return repos_url;
    }
    return repos_url.substring(0, index + "em".length());
  }

  public static String createReposUrl(String oracleHome, String hostName, String port)
  {
    String emdFile = new StringBuffer().append(oracleHome).append(File.separator)
        .append(IEMCAConstants.EMD_PROPS).toString();

    // Reads the emd properties template, which is the emd file path with ".emca" appended. The
    // method returns null if the template cannot be loaded or REPOSITORY_URL is empty.
    Properties props = FileUtil.getProperties(new StringBuffer().append(emdFile).append(".emca")
        .toString());
    if (props == null)
    {
      return null;
    }
    String reposUrl = props.getProperty("REPOSITORY_URL");
    if ((reposUrl != null) && (reposUrl.length() != 0))
    {
      reposUrl = reposUrl.replaceAll("%EM_REPOS_HOST%", hostName);
      reposUrl = reposUrl.replaceAll("%EM_UPLOAD_PORT%", port);
      return reposUrl;
    }

    return null;
  }

  /**
   * Appends matching pairs to the caller's lists without clearing them first. sidList is read at
   * nodeList's indices, so it must be at least as long.
   */
  public static void getConfiguredDBCNodeSidList(String[] nodeList, String[] sidList,
      String oracleHome, ArrayList retNodeList, ArrayList retSidList)
  {
    if ((nodeList == null) || (nodeList.length == 0) || (sidList == null)
        || (sidList.length == 0) || (retNodeList == null) || (retSidList == null)
        || (oracleHome == null) || (oracleHome.length() == 0))
    {
      return;
    }

    for (int i = 0; i < nodeList.length; i++)
    {
      String hostName = ClusterUtil.getHostName(nodeList[i]);

      if (isDBConsoleConfigured(sidList[i], hostName, nodeList[i], oracleHome))
      {
        retNodeList.add(nodeList[i]);
        retSidList.add(sidList[i]);
      }
    }
  }

  /**
   * Uses the local node name and the Port of the first database target, if there is one. If there
   * is none, a null port is passed to sgastop.
   */
  static boolean stopNmccollector(String oracleHome, String sid, String host)
  {
    String node = ClusterUtil.getLocalNode();
    String emCfgDir = FileUtil.getStateDir(oracleHome, host, node, sid);

    TargetInstance[] ti = TargetManager.listTargets(emCfgDir, "oracle_database");
    String port = null;

    if ((ti != null) && (ti.length > 0))
    {
      port = ti[0].getProperty("Port");
    }

    if (PlatformInterface.executeSgastop(oracleHome, host, sid, port))
    {
      m_logger.log(Level.CONFIG, "Successfully stopped nmc-collector process");
      return true;
    }

    m_logger.log(Level.CONFIG, "Failed to stop nmc-collector process");
    return false;
  }

  /**
   * Rebuilds the node/SID pairs from each node's targets file, then stops the collector with a
   * single sgastop call.
   */
  static boolean stopNmccollector(String oracleHome, String[] nodeList, String[] sidList)
  {
    if ((nodeList == null) || (nodeList.length == 0) || (sidList == null)
        || (sidList.length == 0))
    {
      m_logger.log(Level.CONFIG, "Illegal arguments: ");
      return false;
    }

    TargetInstance[] ti = null;
    ArrayList ndList = new ArrayList();
    ArrayList sdList = new ArrayList();
    String port = null;

    for (int i = 0; i < nodeList.length; i++)
    {
      String host = ClusterUtil.getHostName(nodeList[i]);

      String emCfgDir = FileUtil.getStateDir(oracleHome, host, nodeList[i], sidList[i]);
      String tgtXml = new StringBuffer().append(emCfgDir).append(File.separator)
          .append(IEMCAConstants.TARGETS_XML).toString();

      // A node whose targets file is missing is logged and skipped.
      if (!ClusterUtil.isFile(nodeList[i], tgtXml))
      {
        m_logger.log(Level.CONFIG, new StringBuffer().append("File: ").append(tgtXml)
            .append(" not found on node: ").append(nodeList[i]).toString());
      }
      else
      {
        // The file is copied to the same local path because TargetManager.listTargets reads
        // emCfgDir on this machine.
        ClusterUtil.copyFileFromNode(nodeList[i], tgtXml, tgtXml);

        ti = TargetManager.listTargets(emCfgDir, "oracle_database");

        if ((ti == null) || (ti.length <= 0))
          continue;
        for (int cntr = 0; cntr < ti.length; cntr++)
        {
          String sid = ti[cntr].getProperty("SID");
          // The first non-empty port found on any node is kept and used for all nodes.
          if ((port == null) || (port.length() == 0))
          {
            port = ti[cntr].getProperty("Port");
          }
          // SIDs come from the targets rather than from sidList, so a node with two database
          // targets adds two pairs.
          if ((sid != null) && (sid.length() > 0))
          {
            ndList.add(nodeList[i]);
            sdList.add(sid);
          }
          else
          {
            m_logger.log(Level.CONFIG, new StringBuffer().append("Invalid tgt: ")
                .append(ti[cntr].getName()).toString());
          }
        }

      }

    }

    // If no target yields a SID, the original nodeList and sidList are passed to sgastop
    // unchanged.
    if (ndList.size() > 0)
    {
      m_logger.log(Level.CONFIG,
          new StringBuffer().append("New nodeList: ").append(ndList.toString()).append(" sidList: ")
              .append(sdList.toString()).toString());

      nodeList = new String[ndList.size()];
      sidList = new String[sdList.size()];
      ndList.toArray(nodeList);
      sdList.toArray(sidList);
    }

    // One call covers every collected pair, so the method's result is all-or-nothing.
    if (PlatformInterface.executeSgastop(oracleHome, nodeList, sidList, port))
    {
      m_logger.log(Level.CONFIG, "Successfully stopped nmc-collector process");
      return true;
    }

    m_logger.log(Level.CONFIG, "Failed to stop nmc-collector process");
    return false;
  }
}
