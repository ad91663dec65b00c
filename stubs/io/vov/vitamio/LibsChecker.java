// Stand-in for the Vitamio video library, which no package registry serves: it has no native
// decoder libraries to check, so the check passes.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
	public static boolean checkVitamioLibs(Activity context) {
		return true;
	}
}
