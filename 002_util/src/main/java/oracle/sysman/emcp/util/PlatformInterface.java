package oracle.sysman.emcp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the console's host commands: emctl, the collector's sgastop and, on Windows, the console's
 * service. Their output goes to the logger.
 */
public class PlatformInterface
{
  private static Logger m_logger = EMCALogManager.getLogger();

  // The console's Windows service is this name followed by the SID.
  static final String DBCONSOLE_SERVICE = "DBConsole";

  public static boolean executeEMCTL(String[] args, String sid, String oracleHome)
  {
    return executeEMCTL(args, true, sid, null, oracleHome, null);
  }

  /**
   * Runs emctl on each node, with the sid of the same index. True when every node succeeds.
   */
  public static boolean executeEMCTL(String[] args, String[] nodes, String[] sids,
      String oracleHome)
  {
    boolean ok = true;
    for (int i = 0; i < nodes.length; i++)
    {
      ok &= executeEMCTL(args, true, sids[i], nodes[i], oracleHome, null);
    }
    return ok;
  }

  /**
   * Runs oracleHome/bin/emctl args with ORACLE_HOME and ORACLE_SID set, and writes the input lines
   * to its standard input. True on exit 0.
   *
   * @param secure true when the input lines are secrets, logged as "****"; false logs them as
   *          given.
   * @param node null runs emctl here; otherwise it runs on that node through ssh.
   */
  public static boolean executeEMCTL(String[] args, boolean secure, String sid, String node,
      String oracleHome, String[] input)
  {
    return run(command(node, oracleHome, sid, "emctl", args), oracleHome, sid, input, secure,
        null) == 0;
  }

  /**
   * Starts (op 0) or stops (op 1) the console's Windows service on the host.
   */
  public static boolean serviceCommand(int op, String host, String sid, String oracleHome)
  {
    return run(Arrays.asList("sc", "\\\\" + host, (op == 0) ? "start" : "stop",
        DBCONSOLE_SERVICE + sid), oracleHome, sid, null, false, null) == 0;
  }

  /**
   * serviceCommand on each node, with the sid of the same index. True when every node succeeds.
   */
  public static boolean serviceCommand(int op, String[] nodes, String[] sids, String oracleHome)
  {
    boolean ok = true;
    for (int i = 0; i < nodes.length; i++)
    {
      ok &= serviceCommand(op, nodes[i], sids[i], oracleHome);
    }
    return ok;
  }

  /**
   * Runs oracleHome/bin/sgastop host sid port, leaving out a null port. True on exit 0.
   */
  public static boolean executeSgastop(String oracleHome, String host, String sid, String port)
  {
    return sgastop(oracleHome, null, host, sid, port);
  }

  /**
   * Runs sgastop on each node through ssh, with the node as host and the sid of the same index.
   * True when every node succeeds.
   */
  public static boolean executeSgastop(String oracleHome, String[] nodes, String[] sids,
      String port)
  {
    boolean ok = true;
    for (int i = 0; i < nodes.length; i++)
    {
      ok &= sgastop(oracleHome, nodes[i], nodes[i], sids[i], port);
    }
    return ok;
  }

  private static boolean sgastop(String oracleHome, String node, String host, String sid,
      String port)
  {
    String[] args = (port == null) ? new String[] { host, sid } : new String[] { host, sid, port };
    return run(command(node, oracleHome, sid, "sgastop", args), oracleHome, sid, null, false,
        null) == 0;
  }

  /**
   * oracleHome/bin/prog args, or on a node: ssh NODE env ORACLE_HOME=.. ORACLE_SID=.. the same.
   */
  private static List<String> command(String node, String oracleHome, String sid, String prog,
      String[] args)
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(oracleHome + File.separator + "bin" + File.separator + prog);
    cmd.addAll(Arrays.asList(args));
    if (node == null)
    {
      return cmd;
    }
    cmd.addAll(0, Arrays.asList("env", "ORACLE_HOME=" + oracleHome, "ORACLE_SID=" + sid));
    return ClusterUtil.onNode(node, cmd);
  }

  /**
   * Runs cmd with ORACLE_HOME and ORACLE_SID set to the non-null values given, writes the input
   * lines to its standard input (logged as "****" when secure), logs its output and appends it to
   * out when out is given.
   *
   * @return the exit code, or -1 when the command can't run.
   */
  static int run(List<String> cmd, String oracleHome, String sid, String[] input, boolean secure,
      StringBuffer out)
  {
    m_logger.log(Level.CONFIG, "Running: " + cmd);
    Process p;
    try
    {
      ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
      if (oracleHome != null)
      {
        pb.environment().put("ORACLE_HOME", oracleHome);
      }
      if (sid != null)
      {
        pb.environment().put("ORACLE_SID", sid);
      }
      p = pb.start();
    }
    catch (IOException e)
    {
      m_logger.log(Level.WARNING, "Cannot run " + cmd + ": " + e);
      return -1;
    }

    // A command that exits without reading its input must not fail the call.
    try (Writer w = new OutputStreamWriter(p.getOutputStream()))
    {
      for (int i = 0; (input != null) && (i < input.length); i++)
      {
        m_logger.log(Level.CONFIG, "Input: " + (secure ? "****" : input[i]));
        w.write(input[i] + "\n");
      }
    }
    catch (IOException e)
    {
      m_logger.log(Level.CONFIG, "Input not taken: " + e);
    }

    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
    {
      for (String line; (line = r.readLine()) != null;)
      {
        m_logger.log(Level.CONFIG, line);
        if (out != null)
        {
          out.append(line).append('\n');
        }
      }
      int rc = p.waitFor();
      m_logger.log(Level.CONFIG, "Exit code " + rc + " of " + cmd);
      return rc;
    }
    catch (IOException | InterruptedException e)
    {
      m_logger.log(Level.WARNING, "Failed waiting for " + cmd + ": " + e);
      return -1;
    }
  }
}
