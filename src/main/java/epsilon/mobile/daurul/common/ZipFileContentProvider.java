/*
 * Serves files from APK expansion zip files through APEZProvider under the fixed authority string
 * below.
 */
package epsilon.mobile.daurul.common;

import com.android.vending.expansion.zipfile.APEZProvider;

public class ZipFileContentProvider extends APEZProvider {

	@Override
	public String getAuthority() {
		return "epsilon.mobile.daurul.common.ZipFileContentProvider";
	}
}
