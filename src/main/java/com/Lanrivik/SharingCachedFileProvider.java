/*
 * Resolves each content URI's path against the app's cache folder and opens that file read-only,
 * whatever mode is asked for, refusing with FileNotFoundException any path that resolves outside
 * the folder. The authority is only stored, in a static field set through SetAuthority. The other
 * provider operations answer null or zero.
 */
package com.Lanrivik;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's cache folder read-only, as content://<authority>/<path relative to the cache
 * folder>, so that a mail app can read an attachment kept there.
 */
public class SharingCachedFileProvider extends ContentProvider
{
	static String m_Authority;

	static void SetAuthority(String authority)
	{
		m_Authority = authority;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		File cacheDir = getContext().getCacheDir();
		File file = new File(cacheDir, uri.getPath());
		try
		{
			// Canonical paths resolve ".." and links, so a URI path such as /../files/x ends up
			// outside and is rejected; the added separator also keeps out a sibling folder whose
			// name merely starts with the cache folder's name, and the cache folder itself.
			if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator))
			{
				throw new FileNotFoundException(uri + " is outside the cache folder");
			}
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(e.getMessage());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
