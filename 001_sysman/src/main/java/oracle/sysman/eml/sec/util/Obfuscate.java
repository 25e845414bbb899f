package oracle.sysman.eml.sec.util;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

/**
 * Command-line wrapper around Verifier.cypher and decypher. Exit status: 0 on success, 1 with no
 * arguments or no emdWalletDest, 2 for an unknown option.
 */
public class Obfuscate implements SecConstants 
{
	
    public static final Category m_log = Category.getInstance("sec.Obfuscate");
    
	/**
	 * Encrypt the String input.
	 * @param buf String
	 * @return String
	 */
	public String cypher(String buf) throws Exception {
		return(Verifier.cypher(buf));
	}
	
	/**
	 * Decrypt the String input.
	 * @param buf String
	 * @return String
	 */
	public String decypher(String buf) throws Exception {
		return(Verifier.decypher(buf));
	}
	
	/**
	 * store an obfuscated key in the given file.
	 * @param szFile File with directory.
	 * @param szKey Key to store.
	 * @return boolean.
	 */
	public static boolean storeObfuscatedKey(String szFile, String szKey) throws Exception 
	{
		boolean ok = false;

		if ( szFile != null )
		{
			// FileOutputStream without append replaces any existing file.
			PrintWriter pw = new PrintWriter(
	    		new FileOutputStream(szFile));

			//obfuscate the key before storing it.
			String encryptedKey = Verifier.cypher(szKey);
					
			// The file holds a single line: commKey= followed by the cyphered key.
			pw.println("commKey=" + encryptedKey);
			pw.close();
			ok = true;
		}
		else 
			throw new Exception("storeAgentKey: no key store location."); 

		return ok;
	}
	
	/**
	 * main() for Obfuscate Class.
	 * @param arg String []
	 * @return void
	 */
	public static void main (String[] args) throws Exception 
	{
		int ret = 0;
		String opt = null;
    	String buf = null;
		String outString	= null;
		SecUtil.initLogging();

		if (args != null && args.length > 0) {
			Obfuscate obj = new Obfuscate();
			if (args[0].equalsIgnoreCase("-cypher")) {
				// Without a value argument, the text is read interactively through
				// SecUtil.passwdRead.
				if (args.length > 1)
					buf = args[1];
				else
					buf = SecUtil.passwdRead("Enter password");
					
				outString =obj.cypher(buf);
			}
			else if (args[0].equalsIgnoreCase("-decypher")) {
				if (args.length > 1)
					buf = args[1];
				else
					buf = SecUtil.passwdRead("Enter password");
					
				outString = obj.decypher(buf);
			}
			else if (args[0].equalsIgnoreCase("-storekey")) {
				String walletDest = System.getProperty("emdWalletDest");
				if (walletDest != null) {
					if (args.length > 1)
						buf = args[1];
					else
						buf = SecUtil.passwdRead("Enter key");
						
					// The file name under emdWalletDest is fixed and joined with "/".
					String szFile = walletDest + "/repoconn.ora";
					storeObfuscatedKey(szFile, buf);
				}
				else {
					m_log.debug("Obfuscate: missing emdWalletDest");
					ret = 1;
				}
				
			}
			else {
				ret = 2;
			}	
		}
		else {
			ret = 1;
		}
		
		
		// Only -cypher and -decypher set output; -storekey prints nothing.
		if(outString != null) {
			System.out.println(outString);	
		}
				
		System.exit(ret);

	}

	
    /**
     * debug logging routine.
     * @param s String
     * @return void
     */
    public void debug(String s) {
        m_log.info("Obfuscate: " + s);
    }	

}
