/*
 * Loads the MDF native libraries once, through a lazy holder: init touches the holder's static
 * singleton, whose construction picks a platform index and runs the holder's init. That init
 * copies a bundled config into the native executor's path under a platform-specific name, then
 * obtains each library and loads those flagged.
 */
package ct.core.mdf.internal;

import com.google.common.io.Files;

import ct.nativeaccess.NativeExecutor;
import ct.nativeaccess.NativeExecutorFactory;
import ct.nativeaccess.ResourceService;
import ct.nativeaccess.ResourceServiceFactory;
import ct.system.OS;

import java.io.File;
import java.io.IOException;

/**
 * Class to load MDF lib
 */
public class MDFLibInitializer {

	protected static class MDFLibInitializerHolder {

		protected static MDFLibInitializerHolder SINGLETON = new MDFLibInitializerHolder();

		private MDFLibInitializerHolder() {
			// linux or win?
			int osIndex = Boolean.valueOf(OS.isLinux()).compareTo(false);
			init(osIndex);
		}

		protected void ensureClassLoaded() {
			//just for loading of holding class
		}

		/**
		 * Load dlls
		 * @param osIndex 0 - win, 1 - linux
		 */
		protected static void init(int osIndex) {
			try {
				// linux or win?
				String [][] dll = {
						{"EPMdf4Libu_x64", "XmlParseru_x64", "MDFLibWrapJava" },
						{"libmdf4", "libxmlparser", "MDFLibWrapJava"}
				};
				String[] dllNames = dll[osIndex];
				// On Linux only the wrapper is passed to System.load; the other two are only
				// provided.
				Boolean[][] toLoad = {
						{true, true, true },
						{false, false, true}
				};
				Boolean[] doLoad = toLoad[osIndex];
				String[] cfg = {"EPMdf4Libu_x64.cfg", "libmdf4.cfg"};
				String cfgName = cfg[osIndex];
				ResourceService resService = ResourceServiceFactory.getInstance();
				// One bundled config serves both platforms; only its target name differs.
				File cfgSrc = resService.getResourceAsFile(MDFLibInitializer.class, "Mdf4Libu_x64.cfg");
				NativeExecutor nativeExec = NativeExecutorFactory.getInstance();
				File cfgDest = new File(nativeExec.getPath(), cfgName);
				Files.copy(cfgSrc, cfgDest);
				for (int i = 0; i < dllNames.length; i++) {
					openLibrary(nativeExec, dllNames[i], doLoad[i]);
				}
			} catch (IOException e) {
				// Raised during the holder's static initialization, so the first init call fails
				// with ExceptionInInitializerError.
				throw new RuntimeException(e);
			}
		}
	}

	protected static void openLibrary(NativeExecutor nativeExec,
									  String dllName,
									  boolean doOpen) throws IOException {
		//load dll/so
		File library = nativeExec.provideLibrary(MDFLibInitializer.class, dllName);
		if (doOpen)
			System.load(library.getAbsolutePath());
	}

	public static void init() {
		MDFLibInitializerHolder.SINGLETON.ensureClassLoaded();
	}
}
