/*
 * Finds the newest .obb file in the public obb folder and, if it differs from the one recorded as
 * last unpacked, starts extracting it as a zip into internal storage. getObbToUnpack does the
 * search and filtering. unpackCurrentObbFile compares the result against Preferences and returns
 * the started unpacker.
 */
package com.welreno.tango.player.utilities;

import android.os.Environment;

import com.welreno.androidutils.files.FileUtilities;
import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.Paths;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

public class ObbUnpacker
{
	private static final List<String> sIgnoredObbs = Arrays.asList("20170408");

	private static File getObbToUnpack()
	{
		File obbPath = Environment.getExternalStoragePublicDirectory("Android/obb/com.welreno.holo.android/");

		File mostRecent = null;
		File[] obbFiles = obbPath.getAbsoluteFile().listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// A file whose lower-cased name contains any ignored entry is skipped even if it
				// ends in ".obb".
				for (String ignoredObb : sIgnoredObbs)
				{
					if (name.toLowerCase().contains(ignoredObb))
					{
						return false;
					}
				}

				return name.toLowerCase().endsWith(".obb");
			}
		});
		// listFiles returns null when the directory is missing or unreadable, which leaves
		// mostRecent null.
		if (obbFiles != null && obbFiles.length != 0)
		{
			// find the most recent of all the obb files
			for (File obb : obbFiles)
			{
				if (obb != null)
				{
					if (mostRecent == null)
					{
						mostRecent = obb;
					} else if (mostRecent.lastModified() < obb.lastModified())
					{
						mostRecent = obb;
					}
				}
			}
		}
		return mostRecent;
	}

	/**
	 * Returns null both when no obb is found and when the newest one's absolute path equals the
	 * stored last-unpacked path; this method does not record the new path itself.
	 */
	public static FileUtilities.ZipFileUnpacker unpackCurrentObbFile()
	{
		File obbFile = getObbToUnpack();
		FileUtilities.ZipFileUnpacker unpacker = null;

		if (obbFile != null && !obbFile.getAbsolutePath().equals(Preferences.getInstance().getLastUnpackedObb()))
		{
			unpacker = new FileUtilities.ZipFileUnpacker(obbFile.getAbsolutePath(), Paths.getInternalStorage());
			unpacker.start();
		}

		return unpacker;
	}
}
