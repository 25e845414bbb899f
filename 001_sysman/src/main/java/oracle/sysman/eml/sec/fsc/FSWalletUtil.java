package oracle.sysman.eml.sec.fsc;

import oracle.sysman.eml.sec.util.PhaosWallet;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

/**
 * This class is used to create a Server wallet from a root certificate. 
 */
public class FSWalletUtil implements SecConstants {

	/**
	 * Static, so setDebug on any instance changes it for all of them. main sets it from
	 * -Ddebug=true.
	 */
	public static boolean isDebug = false;
	/**
	 * Validity in days for user wallets, about ten years.
	 */
	public static int CERT_VALIDITY_DAYS = 3650; 
	public static final Category m_log = Category.getInstance("sec.FSWalletUtil");
	/** 
	 * setDebug
	 * @param debug boolean
	 * @return void
	 */
	public void setDebug(boolean debug) {
		isDebug = debug;	
	}
	
	/**
	 * Creates a User Wallet
	 * @param dn 				Distinguished Name of User.
	 * @param walletPassword	Password for Wallet.
	 * @param walletLocation 	Location to store Wallet.
	 * @param caLocation 		Root Certificate Location.
     * @param rootKeyPassword 	Root key password.
	 * @return void
	 */
	public void createUserWallet(String dn,
								 String walletPassword,
								 String walletLocation,
								 String caLocation,
								 String rootKeyPassword) throws Exception {
		
		int certValidityDays = CERT_VALIDITY_DAYS;
		// Called before the entry log, so a non-standalone mode throws before anything is logged.
		Object [] ca = getCA();

		m_log.info("createUserWallet : Entry");
		
		if (isDebug) {
			m_log.debug("createUserWallet : Params " + "DN = ["+ dn +
								"], walletPwd = [***], walletLoc = [" + walletLocation +
								"], caLoc = [" + caLocation + "], rootKeyPwd = [***]");	
		}
				
		// The length check ties this code to the three-slot layout (certificate, password, key)
		// that createWallet receives.
		if((ca != null) && (ca.length == 3)) {
			
			// Only a non-null password replaces the empty default. main maps an empty -rootPwd to
			// null, so both cases end up with "".
			if (rootKeyPassword != null)
				ca[1] = rootKeyPassword;	

			setDebug(isDebug);
			createLocalWallet(dn, walletLocation,
							 walletPassword,
							 certValidityDays,
							 ca,
							 caLocation);
		} 
		else {
			throw new Exception("createUserWallet: failed to get CA");
		}
	}
	
	
	/**
	 * getCA method returns an empty CA entry (certificate, password, key)
	 * for the standalone mode.
	 * @return Object []
	 */
	private Object [] getCA() throws Exception {
		Object [] ret = null;
 	    
  		String emConsoleMode = System.getProperty("emConsoleMode");
		m_log.info ("getCA: Entry");
		if (emConsoleMode != null) {
			if (!emConsoleMode.equalsIgnoreCase("STANDALONE"))
				throw new Exception("FSWalletUtil Error: " + emConsoleMode + " Mode");
			m_log.debug("FSWalletUtil StandAlone Mode");
		}

		if (isDebug) {
			m_log.debug("getCA: emConsoleMode = " + emConsoleMode);	
		}
 		
 		try {
			// Only the password slot gets a value. The certificate and key slots stay null.
			ret = new Object[3];
			ret[0] = null;
			ret[1] = "";
			ret[2] = null;

 		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return ret;
	}

	
    /**
     * create a standalone certificate from an agent-generated certificate request.
     * @param certReqLoc 		Location of Certificate request.
     * @param certLoc 	Location of generated wallet.
     * @param rootKeyDir Location of rootKey Directory
     * @param rootKeyPassword Password to create wallet.
     * @return void.
     */
    public void createCertificateByFilesystem(String certReqLoc,
    								   String certLoc,
    								   String rootKeyDir,
    								   String rootKeyPassword) throws Exception {
    	try { 
		    PhaosWallet w = new PhaosWallet();
		    w.setDebug(isDebug);

			w.createCertificate(certReqLoc,
								certLoc,
								rootKeyDir,
								rootKeyPassword); 	
    	}
    	catch(Exception e) {
    		// Callers get a plain Exception whose message is the original's toString(). The
    		// original type and stack trace are not kept.
    		throw new Exception(e.toString());
    	}
    }
    
    
	/**
	 * Creates a Wallet
	 * @param dn 				Distinguished Name of User.
	 * @param walletLocation 	Location to store Wallet.
	 * @param walletPassword	Password for Wallet.
	 * @param validity 			Time of validity to issue certificate. 
	 * @param ca 				Root Certificate. 
	 * @param caLocation 		Root Certificate Location. 	 
	 * @return void
	 */
	public void createLocalWallet(String dn, 
							 String walletLocation, 
							 String walletPassword, 
							 int validity,
							 Object [] ca,
							 String caLocation) throws Exception {
		
	    try {
			m_log.info("createLocalWallet : Entry");
			if (isDebug) {
				m_log.debug("creatLocalWallet : Params " + "DN = ["+ dn +
									"], walletPwd = [***], walletLoc = [" + walletLocation +
									"], caLoc = [" + caLocation  + "], validity = [" + validity + "]");	
			}
			
	    	PhaosWallet w = new PhaosWallet();
			w.setDebug(isDebug);
			// DN, password and validity are set before createWallet runs. The PKCS#12 file is
			// written only after createWallet returns.
			w.setDN(dn);
			w.setWalletPassword(walletPassword);
	  		w.setValidDays(validity);
			w.printAttributes();
	  		w.createWallet(ca,caLocation);
		
		
			String separator = (String)System.getProperties().get("file.separator");
				// The file name inside walletLocation is always ewallet.p12.
				w.createPKCS12File(walletLocation + separator + "ewallet.p12");
	    }
	    catch(Exception e) {
	    	throw e;
	    }
	}

	
	
	/**
	 * main() for Wallet Class.
	 * @param arg String []
	 * @return void
	 */
	public static void main (String[] args) throws Exception {
		String buf = null;
		String walletPassword = null;
		String walletLocation = null;
		String rootLocation = null;
		String certReqLoc	= null;
		String certLoc = null;
		String rootKeyPassword = null;
		String dn = null;
		SecUtil.initLogging();
		String debug = (String)System.getProperties().get("debug");
		if((debug != null) && (debug.equalsIgnoreCase("true"))) 
			isDebug = true;
		
		if(args == null) {
			m_log.info("FSWalletUtil: missing args");		
			System.exit(1);
		}
	
		FSWalletUtil obj = new FSWalletUtil();
		
		 if((args.length > 1) && args[0].equalsIgnoreCase("-gencert")) {
    			// The positional values are taken only with exactly four arguments. Otherwise they
    			// stay null and are passed on as null.
    			if(args.length == 4) {
    				certReqLoc = args[1];
    				certLoc = args[2];
                    rootKeyPassword = args[3]; //might be ""
    			}
    			// The root key directory comes from a system property, not from the arguments. If
    			// it is missing, nothing is created.
    			String rootKeyDir = System.getProperty("rootKeyDir");
			    if(rootKeyDir == null) {
					throw new Exception("missing property: rootKeyDir"); 
				}
    			obj.createCertificateByFilesystem(certReqLoc, certLoc, rootKeyDir, rootKeyPassword);
		 }		
		else if ((args.length > 0) && args[0].equalsIgnoreCase("-generateWallet")) {
			for (int i=1; i < args.length; i++) {
				if ((args[i] != null) && (args[i].equalsIgnoreCase("-dn"))) {
					dn = args[++i];
				} 
				else if ((args[i] != null) && args[i].equalsIgnoreCase("-walletPwd")) {
					buf = args[++i];
					walletPassword = Verifier.decypher(buf);	
				} 
				else if ((args[i] != null) && args[i].equalsIgnoreCase("-walletLoc")) {
					walletLocation = args[++i];
				} 
				else if ((args[i] != null) && args[i].equalsIgnoreCase("-rootLoc")) {
					rootLocation = args[++i];
				} 
				else if ((args[i] != null) && args[i].equalsIgnoreCase("-rootPwd")) {
					// An empty value becomes null, so createUserWallet keeps the CA's default
					// empty password.
					++i;
					if ("".equals(args[i]))
						rootKeyPassword = null;
					else
						rootKeyPassword = args[i];
				} 
			}
			
			obj.createUserWallet(dn, walletPassword, walletLocation, rootLocation, rootKeyPassword);			

		}
		else
			throw new Exception("RepWalletUtil:missing arguments");	
		
	}
	
    /** 
     * debug
     * @param s String
     * @return void
     */ 
    public void debug(String s) {
        m_log.debug("FSWalletUtil:: " + s);
    }	
	
}
