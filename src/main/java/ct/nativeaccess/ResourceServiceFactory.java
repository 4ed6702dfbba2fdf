/*
 * Hands every caller the same ResourceService, which is created once when the class loads.
 */
package ct.nativeaccess;

public class ResourceServiceFactory
{
	private static final ResourceService INSTANCE = new ResourceService();

	public static ResourceService getInstance()
	{
		return INSTANCE;
	}
}
