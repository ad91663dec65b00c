package epsilon.mobile.daurul.service;

import java.io.File;

/**
 * Holds the shared base path that subclasses append file names to.
 */
public class LocalService {
	public static String LOCAL_DIRECTORY;

	public static void initStoreLocation(File file) {
		// The trailing slash lets callers concatenate a file name directly onto this path.
		LOCAL_DIRECTORY = file.getAbsolutePath() + "/";
	}
}
