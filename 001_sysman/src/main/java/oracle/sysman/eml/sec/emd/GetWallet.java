package oracle.sysman.eml.sec.emd;

import HTTPClient.URI;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import oracle.sysman.eml.sec.util.Obfuscate;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.eml.sec.util.StrPair;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdk.HTTPProxyUtil;

import org.apache.log4j.Category;

/**
 * This class retrieves a wallet and trusted certificate files from Grid Control Server and then stores them on the local
 * disk.
 * 
 */
public class GetWallet implements SecConstants
{

    // true if debug output is enabled
    public static boolean DEBUG = false;

    private int secureRet = 1; // error status, 0 = success, 1 = error, 2 = invalid password
    String walletURL = null; // servlet being used to retrieve wallets
    String downloadURL = null; // path from OMS needed for wallet download
    String dest = null; // location agent files will be stored
    String agentHost = null; // agent hostname
    String agentPort = null; // agent port number
    String agentIPW = null; // agent installation (plain text) password
    String agentKey = null;
    String walletDestination = null; // path to the directory where wallet
    // file(s) are stored.
    String localTrustCert = null; // certificate file from the local em
    String internetTrustCert = null; // certificate file from the internet
    HTTPProxyUtil m_proxyInfo = null; // proxy settings

    public static final Category m_log = Category.getInstance("sec.GetWallet");

    /**
     * Constructor. Creates an instance of GetWallet, calls a method to initialize, and secure the agent with the OMS.
     * Then retrieves wallet files and certificates from the OMS and then stores them in the appropriate location on the
     * local disk.
     * 
     * @param inspwd
     *            password the User supplies for the agent (entered during install)
     */
    public GetWallet(String inspwd)
    {
        try
        {
            init(inspwd);
            if (DEBUG) // display debug statements to screen
            {
                m_log.info("walletURL=" + walletURL);
                m_log.info("downloadURL=" + downloadURL);
                m_log.info("walletDestination=" + walletDestination);
                m_log.info("localTrustCert=" + localTrustCert);
                m_log.info("internetTrustCert=" + internetTrustCert);
                m_log.info("agentHost=" + agentHost);
            }

            secureRet = secureAgentWithOMS(walletURL); // establish trust between OMS and agent. Returns an error or
            // success status code.

            // download wallets
            if (secureRet == 0) // OMS authenticated
            {
                SecUtil.downloadFile(downloadURL + "/ewallet.p12", walletDestination + "/ewallet.p12", m_proxyInfo);
                SecUtil.downloadFile(downloadURL + "/b64LocalCertificate.txt", localTrustCert, m_proxyInfo);
                SecUtil.downloadFile(downloadURL + "/b64InternetCertificate.txt", internetTrustCert, m_proxyInfo);
            }
        }
        catch (Exception e_e)
        {
            secureRet = 1;
            m_log.error("caught Exception" + e_e.toString());
        }
    }

    void init(String inspwd) throws Exception
    {

        String debug = (String) System.getProperties().get("debug"); // verify
        // if
        // we
        // are
        // in
        // debug
        // mode
        if (debug != null && debug.equalsIgnoreCase("true"))
            DEBUG = true;
        agentIPW = inspwd; // agent install password, plain text

        // load properties from the properties file.
        String filename = (String) System.getProperties().get("propertiesFile");
        File file = new File(filename);
        Properties prop = new Properties();
        FileInputStream fs = new FileInputStream(file);
        prop.load(fs);
        fs.close();

        // retrieve agent host and agent port
        String agentURLStr = (String) prop.get("EMD_URL");
        URI agentUri = new URI(agentURLStr.trim());
        String protocol = agentUri.getScheme();
        Integer port = new Integer(agentUri.getPort());
        agentHost = agentUri.getHost();
        agentPort = port.toString();

        // check if agent port is set to 'default' or not set at all. If either
        // case set it to
        // the default port number.
        if (((agentUri.getPort()) == -1))
        {
            if (protocol.equalsIgnoreCase("http"))
                agentPort = "80";
            else if (protocol.equalsIgnoreCase("https"))
                agentPort = "443";
        }

        // retrieve protocol, host, and port from emdWalletSrcUrl
        // dowloadURL is used to retrieve wallet files and certificates
        //
        String downloadURLStr = (String) prop.get("emdWalletSrcUrl");
        URI downloadUri = new URI(downloadURLStr.trim());
        protocol = downloadUri.getScheme();
        String omsHost = downloadUri.getHost();
        port = new Integer(downloadUri.getPort());
        String omsPort = port.toString();

        // check if OMS port is set to 'default' or not set at all. If either
        // case set it to
        // the default port number.
        if (((downloadUri.getPort()) == -1))
        {
            if (protocol.equalsIgnoreCase("http"))
                omsPort = "80";
            else if (protocol.equalsIgnoreCase("https"))
                omsPort = "443";
        }

        // downloadURL is the path OMS uses to create the wallet files
        downloadURL = protocol + "://" + omsHost + ":" + omsPort + "/em/wallets/agent." + agentHost;

        // retrieve protocol, host, and port from emdWalletSrcUrl
        // walletURL is used for establishing OMS-agent trust
        String walletURLStr = (String) prop.get("emdWalletSrcUrl");
        URI walletUri = new URI(walletURLStr.trim());
        protocol = walletUri.getScheme();
        omsHost = walletUri.getHost();
        port = new Integer(walletUri.getPort());
        omsPort = port.toString();

        // check if OMS port is set to 'default' or not set at all. If either
        // case set it to
        // the default port number.
        if (((walletUri.getPort()) == -1))
        {
            if (protocol.equalsIgnoreCase("http"))
                omsPort = "80";
            else if (protocol.equalsIgnoreCase("https"))
                omsPort = "443";
        }

        // walletURL is the path OMS uses to do authentication.
        walletURL = protocol + "://" + omsHost + ":" + omsPort + "/em/";
        String pwdHash = SecUtil.getMD5Str(agentIPW);
        String pwdSelector = SecUtil.getMD5Str(pwdHash);
        walletURL = SecUtil.constructWalletURL(walletURL, agentHost, agentPort, pwdSelector);

        walletDestination = (String) prop.get("emdWalletDest"); // path to the
        // location
        // used for
        // creating/
        // storing
        // wallet
        // files.
        if (walletDestination.endsWith("ewallet.p12"))
        {
            walletDestination = walletDestination.substring(0, walletDestination.length() - 12);
        }
        localTrustCert = (String) prop.get("emdRootCertLoc"); // path to the
        // location of
        // the OMS's
        // certificate,
        // so the agent
        // can establish
        // trust with it
        internetTrustCert = (String) prop.get("internetCertLoc");// path to the
        // internet
        // certificate.

        m_proxyInfo = SecUtil.getProxyInfo(prop); // proxy settings

    }

    /**
     * Establishes trust between an agent and an OMS. Generates an agent seed and requests an OMS seed, then sends a hash
     * of the agent password and the OMS seed to the servlet, which sends back an authentication result. If the agent is
     * authenticated, the agent key is generated from the seeds and the password hash and stored.
     * 
     * @param szBaseURL
     *            URL for the servlet that manages agent authentication
     * @return error status, 0 if authentication was successful; 1 if there was an error; 2 if agent password is not
     *         valid
     * @throws Exception
     */
    private int secureAgentWithOMS(String szBaseURL) throws Exception
    {
        int ret = 1;

        String szOmsSeed = null;
        String szAuth = null;
        String szURL = null;
        String szAgentSeed = generateAgentSeed(); // generate a seed, in String
        // hex
        String szMD5IPW = SecUtil.getMD5Str(agentIPW); // hash agent password
        // from the User

        m_log.debug("secureAgentWithOMS: szAgent seed = " + szAgentSeed);
        m_log.debug("secureAgentWithOMS: MD5IPW " + (szMD5IPW != null ? "computed" : "null"));
        // start requesting seeds
        if (szAgentSeed != null && !szAgentSeed.equals(""))
        {
            // connect to OMS and request a seed. OMS will return a seed in a
            // hex string.
            szURL = constructURL(szBaseURL, szAgentSeed, "init", "");
            m_log.debug("secureAgentWithOMS: init URL = " + szURL);
            szOmsSeed = SecUtil.requestServer(szURL, m_proxyInfo);
        }

        if (szOmsSeed == null || szOmsSeed.equals("") || szMD5IPW == null)
        {
            throw new Exception("No OMS response from agent handshake.");
        }

        // send agent hash to the servlet to authenticate the agent.
        // it will return AUTHERROR if passwords do not match; otherwise
        // AUTHOK.
        String szAgentID = SecUtil.getMD5Str(szMD5IPW + szOmsSeed);
        szURL = constructURL(szBaseURL, szAgentSeed, "auth", szAgentID);
        m_log.debug("secureAgentWithOMS: auth URL = " + szURL);
        szAuth = SecUtil.requestServer(szURL, m_proxyInfo);

        if (szAuth != null) // we got an AUTHOK or AUTHERROR back
        {
            if (szAuth.equals("AUTHOK")) // agent has been authenticated
            {
                // generate agent key from the seeds and agent password
                agentKey = Verifier.generateAgtKey(szAgentSeed, szOmsSeed, szMD5IPW);
                m_log.debug("secureAgentWithOMS: Agent key " + (agentKey != null ? "generated" : "null"));
                if (agentKey == null)
                {
                    throw new Exception("secureAgentWithOMS: null agent key");
                }

                // generate the repoconn.ora file
                if (!storeAgentKey(agentKey))
                    throw new Exception("Failed to store Agent Key");

                m_log.debug("storing agent key succeeded.");

                ret = 0;
            }
            else
            {
                if (szAuth.equals("AUTHERROR")) // agent was not authenticated
                {
                    ret = 2;
                    m_log.error("Invalid Agent Install Password.");

                }
                else
                {
                    ret = 1;
                    m_log.error(szAuth);
                }
            }
        }
        else
            throw new Exception("secureAgentWithOMS: null response from " + szURL);

        return ret;
    }

    /**
     * Returns 0 if the agent has successfully secured files with the OMS, 1 on error, 2 on an invalid password.
     * 
     * @return secureRet error flag
     */
    public int errorStatus()
    {
        return secureRet;
    }

    /**
     * Entry point.
     * 
     * @param args
     *            "-pwd", optionally followed by the password; otherwise it is read from the console
     * 
     */
    public static void main(String args[])
    throws Exception
    {
        SecUtil.initLogging();
        String passwd = null;

        if ((args != null) && (args.length > 0) && (args[0].equalsIgnoreCase("-pwd")))
        {
            if ((args != null) && (args.length > 1))
            {
                passwd = args[1];
            }
            else
            {
                passwd = SecUtil.passwdRead("Enter password");
            }

            GetWallet obj = new GetWallet(passwd);
            System.exit(obj.errorStatus());
        }
        else
        {
            m_log.error("GetWallet: invalid args");
            System.exit(1);
        }
    }

    /**
     * Generate an agent seed
     * 
     * @return the agent's seed
     */
    private String generateAgentSeed()
    {
        String szAgtSeed = null;

        szAgtSeed = Verifier.generateSeedStr();
        if (szAgtSeed == null)
            szAgtSeed = "";
        m_log.debug("generateAgentSeed:agent seed =" + szAgtSeed);

        return szAgtSeed;
    }

    /**
     * Stores the key to the agent's key store. Writes the obfuscated key to the agent's key store.
     * 
     * @param szKey
     *            agent key generated from the seeds and the password hash.
     * 
     * @return success status. True if the key was saved to disk, False otherwise
     * @throws Exception
     */
    private boolean storeAgentKey(String szKey) throws Exception
    {
        boolean ok = false;
        String szFile = walletDestination;

        if (szFile != null)
        {
            szFile += "/repoconn.ora";
            ok = Obfuscate.storeObfuscatedKey(szFile, szKey); // write obfuscated
            // key to the
            // agent
        }
        else
            m_log.error("storeAgentKey: no key store location.");
        return ok;
    }

    /**
     * Adds agent seed, phase type and, for authentication, the agent hash as query parameters.
     * 
     * @param szBase
     *            URL of the agent wallet servlet
     * @param szSeed
     *            agent seed
     * @param szStatus
     *            phase type, either "auth" for authentication, "init" for requesting the OMS seed
     * @param szAgentID
     *            hash of the agent password and the OMS seed
     * @return URL for constructing a connection to the OMS
     */
    private String constructURL(String szBase, String szSeed, String szStatus, String szAgentID)
    {
        String szURL = null;
        ArrayList alStrPair = new ArrayList();

        alStrPair.add(new StrPair("agentseed", szSeed));
        alStrPair.add(new StrPair("reqstatus", szStatus));
        if (szStatus.equals("auth"))
            alStrPair.add(new StrPair("agentAuth", szAgentID));
        szURL = SecUtil.constructPropURL(szBase, alStrPair);

        return szURL;
    }
}
