package ct.nativeaccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Gives resources of the class path as files, also when they lie in a jar.
 */
public class ResourceService
{
	/**
	 * Copies the resource name beside owner into a temporary file.
	 */
	public File getResourceAsFile(Class<?> owner, String name) throws IOException
	{
		File file = File.createTempFile("resource", "-" + name);
		file.deleteOnExit();
		copyResource(owner, name, file);
		return file;
	}

	void copyResource(Class<?> owner, String name, File dest) throws IOException
	{
		try (InputStream in = owner.getResourceAsStream(name)) {
			if (in == null)
				throw new FileNotFoundException(name + " beside " + owner.getName());
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
