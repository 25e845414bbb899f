package oracle.sysman.eml.sec;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.eml.sec.util.RootCert;

/** Makes a CA as the tools do, and runs a program's main in a child JVM. */
public class SecTestSupport
{
	public static final String CA_PWD = "rootpwd";

	/** RootCert's CA in dir, with the name settings it reads. */
	public static File makeCa(File dir) throws Exception
	{
		for (String[] p : ESM)
			System.setProperty(p[0].substring(2), p[1]);
		dir.mkdirs();
		new RootCert().getKeyAndCertificate(CA_PWD, dir.getPath());
		return dir;
	}

	static final String[][] ESM = { { "-Desm.DC", "example" }, { "-Desm.COUNTRY", "US" },
		{ "-Desm.STATE", "CA" }, { "-Desm.LOC", "Town" }, { "-Desm.ORG", "Org" },
		{ "-Desm.ORGUNIT", "Unit" }, { "-Desm.HOSTNAME", "ca.example" }, { "-Desm.EMAIL", "ca@example" } };

	public static X509Certificate cert(File file) throws Exception
	{
		try (FileInputStream in = new FileInputStream(file))
		{
			return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/** Exit status, standard output and standard error of the main of cls, run with the given -D settings. */
	public static Object[] run(List<String> settings, String stdin, Class cls, String... args)
		throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path")));
		cmd.addAll(settings);
		cmd.add(cls.getName());
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).start();
		p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Object[] { p.waitFor(), out, err };
	}

	public static String read(File f) throws Exception
	{
		return Files.readString(f.toPath());
	}
}
