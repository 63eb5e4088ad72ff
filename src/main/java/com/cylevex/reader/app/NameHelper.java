/*
 * Works out a name to show for a content URI. It first asks the content resolver for the
 * OpenableColumns display name and returns it when present. Otherwise it falls back by URI shape:
 * mail-provider URIs are queried again for a display name that mentions ".pdf", and URIs ending in
 * ".pdf" use their last path segment. If nothing matches, it returns the localized unknown-name
 * string.
 */
package com.cylevex.reader.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public class NameHelper
{

	static public String getName(Context context, Uri uri)
	{
		// Default result, returned when neither the display-name query nor the fallbacks produce a
		// name.
		String name = context.getResources().getString(R.string.cer_unknown_name);
		ContentResolver contentResolver = context.getContentResolver();
	
		Cursor cursor = null;
		try
		{
			cursor = contentResolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				// Use the display name directly if the provider supplies one.
				String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				if (displayName != null)
				{
					return displayName;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even when the return inside the try fires, so the cursor is closed on every
			// path.
			if (cursor != null) cursor.close();
		}

		try
		{
			String uriString = uri.toString();
			// Reached only when the first query threw, returned no row, or gave a null name.
			if (uriString.startsWith("content://mail/"))
			{
				Cursor cur = contentResolver.query(uri, null, null, null, null);
				if (cur != null)
				{
					int nameIndex = cur.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
					if (nameIndex != -1)
					{
						if (cur.moveToFirst())
						{
							String tmpName = cur.getString(nameIndex);
							// Only names containing ".pdf" in any case are taken, e.g.
							// "Report.PDF"; others leave the default in place.
							if (tmpName.toLowerCase().contains(".pdf"))
							{
								name = tmpName;
							}
						}
					}
					cur.close();
				}	
			}
			else if (uriString.toLowerCase().endsWith(".pdf"))
			{
				// For example, a URI ending in "/docs/a.pdf" yields "a.pdf".
				name = uri.getLastPathSegment();
			}
		}
		catch (Exception e)
		{
		}

		// Exceptions in the fallback are swallowed, so a failure there still returns whatever name
		// holds so far.
		return name;
	}
}
