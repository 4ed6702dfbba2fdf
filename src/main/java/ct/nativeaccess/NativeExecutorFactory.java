/*
 * Hands every caller the same NativeExecutor, so all of them share one native-library folder.
 */
package ct.nativeaccess;

public class NativeExecutorFactory
{
	private static final NativeExecutor INSTANCE = new NativeExecutor();

	public static NativeExecutor getInstance()
	{
		return INSTANCE;
	}
}
