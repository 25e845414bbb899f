package oracle.sysman.eml.sec.fsc;

import com.phaos.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.eml.sec.util.RootCert;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

/**
 * This class is used to genereate, read, write root keys for the FS
 */
public class FSRootCert implements SecConstants {
	/**
	 * Holds no state; constructing an instance is what enforces the console-mode check.
	 */
	private Properties 	 m_repProp 	= null;
    public static final Category m_log = Category.getInstance("sec.FSRootCert");

	/**
	 * FSRootCert constructor.
	 * Only the standalone console mode is supported.
	 */
	public FSRootCert() throws Exception {
  		// An unset emConsoleMode counts as standalone. Any value other than STANDALONE
  		// (case-insensitive) aborts construction.
  		String emConsoleMode = System.getProperty("emConsoleMode");
  		if (emConsoleMode != null) {
			if (!emConsoleMode.equalsIgnoreCase("STANDALONE"))
				throw new Exception("FSRootCert " + emConsoleMode + " Mode");
			m_log.debug("FSRootCert StandAlone Mode");
		}
	}

	/**
	 * Returns the root certificate in PEM form, or null if it cannot be read.
	 * @return String
	 */
	public String getRootCertB64() {
		String b64Cert = null;
		
		// Every failure, including a missing rootKeyDir property, becomes a null result, so
		// callers test for null rather than catching.
		try {
			byte byAryCert[] = getRepRootCert();
			if (byAryCert != null) {
				b64Cert = Utils.toBase64(byAryCert, true);
				b64Cert = "-----BEGIN CERTIFICATE-----\n" + b64Cert +
						"-----END CERTIFICATE-----" + "\n";
			}
		}
		catch (Exception e) {
			b64Cert = null;
		}
		return b64Cert;
	}
	
	
	/**
	 * Checks if Root Certificate exists.
	 * @return boolean (true/false).
	 */
    private boolean isRootCAStored() {
    	byte  byAryCert[]; 
    	boolean bRes = false;
    	
    	try {
			// Stored means the file under rootKeyDir yields at least one certificate. Any
			// exception counts as not stored.
			byAryCert = getRepRootCert();
			if (byAryCert != null)
				bRes = true;
    	}
    	catch(Exception e) {
    		bRes = false;
    	}
    	return bRes;
    }

	/**
	 * get file bytes.
	 * @param file
	 * @return byte[].
	 */    
	private static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        long length = file.length();
        byte[] bytes = new byte[(int)length];
        int offset = 0;
        int numRead = 0;
        // read returns -1 at end of stream, which stops the loop before the buffer is full.
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
        // A file that shrank after its length was taken leaves offset short of the buffer size and
        // is reported here.
        if (offset < bytes.length) {
            throw new IOException("Overflow! " + file.getName());
        }
        is.close();
        return bytes;
    }
    
    /**
     * Read Root certificate from the directory given by the property rootKeyDir.
     * @return byte []
     */ 
    private byte[] getRepRootCertByFilesystem() throws Exception {
		byte[] byAryCrt = null;
		
		String rootKeyDir = System.getProperty("rootKeyDir");
		if(rootKeyDir != null) {
				
			String sep = (String)System.getProperties().get("file.separator");
			
			String fn = rootKeyDir +sep+ "b64certificate.txt";
			
			// Same path as fn. This File is used only for the log line.
			File f = new File(rootKeyDir +sep+ "b64certificate.txt" );
			m_log.debug("FSRootCert Reading from file " + f.getAbsolutePath());

			Certificate[] certList = SecUtil.getCertificateList(fn);
			// Only the first certificate in the file is used. An empty list returns null.
			if(certList.length > 0)
				byAryCrt = certList[0].getEncoded();
		}
		else {
			// Throws instead of returning null, so both public readers fold this into their null
			// or false result.
			throw new Exception("missing property: rootKeyDir"); 
		}
		return byAryCrt;	
	}

    /**
     * Read and return root certificate in byte[].
     */
	private byte [] getRepRootCert() throws Exception {
   		return getRepRootCertByFilesystem();
    }

    /**
     * Method to create root keys from a given directory.
     * @param dir 		Directory path.
     * @param pwd 		Password to create keys.
     * @return int		0 on success, 2 on error.
     */
	private int genRootCert(String dir, String pwd) throws Exception {
		
		// Stays 2 unless both elements come back from RootCert. A shorter vector throws into the
		// catch.
		int ret = 2;
		
		try { 
			RootCert rootCert = new RootCert();

			Vector certAndKey = rootCert.getKeyAndCertificate(pwd, dir);
			
			byte []byAryCrt = (byte [])certAndKey.elementAt(0);
			byte []byAryKey = (byte [])certAndKey.elementAt(1);
			ret = 0;
		}
		catch(Exception e_rep) {
			m_log.error(e_rep.toString());
			ret = 2;
		}
		
		return ret;
		
	}
	
    /**
     * main() for FSRootCert.
     * Handles options to generate root keys,
     * read root certificate, write root certificate.
     */
	public static void main(String[] args) throws Exception {
		// Exit status: 0 on success, 1 for a failed or unknown option, and genRootCert's 0 or 2
		// for -generateCert.
		int ret = 1;
		SecUtil.initLogging();
		FSRootCert rootCa = new FSRootCert();

		if(rootCa != null) {
			if(args.length > 0) {
				// The certificate is read once for every option, including ones that never print
				// it.
				String b64Cert = rootCa.getRootCertB64();
				
				if (args[0].equalsIgnoreCase("-checkRootKey")) {
					// check if repRootKey is stored.
					if (rootCa.isRootCAStored())
						ret = 0;
				} 
				else if (args[0].equalsIgnoreCase("-displayCert")) {
					if (b64Cert != null) {
						System.out.print(b64Cert);
						ret = 0;
					}
				}
				else if (args[0].equalsIgnoreCase("-saveCert") && (args.length > 1)) {
					String certFile = args[1];
					if (b64Cert != null) {
						FileOutputStream fos = new FileOutputStream(new File(certFile));
						fos.write(b64Cert.getBytes());
						fos.close();
						ret = 0;
					}
				}
				else if ((args.length > 0) && (args[0].equalsIgnoreCase("-generateCert"))) {
					String dir = null;
					String pwd = null;
					// Option names match case-insensitively and consume the following argument as
					// their value. Unknown tokens are skipped.
					for (int i=1; i < args.length; i++) {
						if ((args[i] != null) && (args[i].equalsIgnoreCase("-dir"))) {
							dir = args[++i];
						} 
						else if ((args[i] != null) && args[i].equalsIgnoreCase("-pwd")) {
							pwd = args[++i];
						}
					}
					
					// The generated password is the MD5 string of a fresh seed. It is neither
					// printed nor stored here.
					if (pwd == null) {
						// use a random one
						String seed = Verifier.generateSeedStr();
						pwd = SecUtil.getMD5Str(seed);
					}
					
					ret = rootCa.genRootCert(dir, pwd);					
				} 
				else {	
					m_log.info("FSRootCert:: Missing arguments \n");
				}
			}
			else {
				m_log.info("FSRootCert:: Missing arguments \n");
			}
		}
		System.exit(ret);
	}	
}
