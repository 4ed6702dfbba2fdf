package ct.system;

/**
 * Facts about the operating system this JVM runs on.
 */
public class OS
{
	public static boolean isLinux()
	{
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}
}
