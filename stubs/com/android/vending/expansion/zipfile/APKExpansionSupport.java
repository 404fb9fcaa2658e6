package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Replacement for the Play expansion-file library, which no registry serves: finds the app's main
 * expansion file, <external storage>/Android/obb/<package>/main.<version>.<package>.obb.
 */
public class APKExpansionSupport
{
	/**
	 * patchVersion is ignored, while the library also opens the patch expansion file.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException
	{
		String packageName = context.getPackageName();
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		File mainFile = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
		return mainFile.isFile() ? new ZipResourceFile(mainFile) : null;
	}
}
