package ct.nativeaccess;

import ct.system.OS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Provides native libraries from the class path into one folder of this process.
 */
public class NativeExecutor
{
	private File path;

	/**
	 * The folder is made on first use.
	 */
	public synchronized File getPath() throws IOException
	{
		if (path == null)
			path = Files.createTempDirectory("native").toFile();
		return path;
	}

	/**
	 * Copies the library name beside owner, with the system's ending, into the folder.
	 */
	public File provideLibrary(Class<?> owner, String name) throws IOException
	{
		String fileName = name + (OS.isLinux() ? ".so" : ".dll");
		File file = new File(getPath(), fileName);
		ResourceServiceFactory.getInstance().copyResource(owner, fileName, file);
		return file;
	}
}
