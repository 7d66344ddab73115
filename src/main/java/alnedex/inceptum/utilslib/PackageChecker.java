/*
 * Reports whether a package is installed by asking the PackageManager for its info. A
 * NameNotFoundException means the package is absent.
 */
package alnedex.inceptum.utilslib;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {

	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean installed = false;
		PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}
}
