/*
 * Reads the zip's entry list once with Commons Compress and keeps each entry's name, storage
 * method, data offset and size; each lookup scans that list and reopens the file.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Replacement for the Play expansion-file library's zip reader: lists the entries of an expansion
 * file and opens a stored (uncompressed) entry in place as an AssetFileDescriptor.
 */
public class ZipResourceFile
{
	private final File m_File;
	private final List<ZipEntryRO> m_Entries = new ArrayList<ZipEntryRO>();

	public ZipResourceFile(File zipFile) throws IOException
	{
		m_File = zipFile;
		try (ZipFile zip = ZipFile.builder().setFile(zipFile).get())
		{
			Enumeration<ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements())
			{
				ZipArchiveEntry entry = entries.nextElement();
				m_Entries.add(new ZipEntryRO(entry.getName(), entry.getMethod() == ZipArchiveEntry.STORED,
						entry.getDataOffset(), entry.getSize()));
			}
		}
	}

	public ZipEntryRO[] getAllEntries()
	{
		return m_Entries.toArray(new ZipEntryRO[0]);
	}

	public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
	{
		for (ZipEntryRO entry : m_Entries)
		{
			if (entry.mFileName.equals(assetPath) && entry.mStored)
			{
				try
				{
					ParcelFileDescriptor pfd = ParcelFileDescriptor.open(m_File, ParcelFileDescriptor.MODE_READ_ONLY);
					return new AssetFileDescriptor(pfd, entry.mOffset, entry.mLength);
				}
				catch (IOException e)
				{
					return null;
				}
			}
		}
		return null;
	}

	public static final class ZipEntryRO
	{
		public final String mFileName;
		final boolean mStored;
		final long mOffset;
		final long mLength;

		ZipEntryRO(String fileName, boolean stored, long offset, long length)
		{
			mFileName = fileName;
			mStored = stored;
			mOffset = offset;
			mLength = length;
		}
	}
}
