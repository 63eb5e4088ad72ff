/*
 * Robolectric tests for how bookmarks and recent documents are stored in shared preferences. Text
 * containing the '|' field separator goes through storage as encoded fields, and the test reads it
 * back unchanged. No stored value may contain a newline. A second test shows that a stored path
 * which fails to decode leaves an empty path while the rest of the record still loads.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Base64Test {
	// Long enough that a wrapping encoder would break the line.
	private static final String PATH = "/sdcard/Books/Reports | 2013/Quarterly figures, draft|final — résumé.pdf";

	@Test
	public void bookmarksAndRecentsWithBarsInTheirTextSurviveStoring() {
		Context ctx = RuntimeEnvironment.getApplication();
		Bookmarks.BookmarkInfo bi = new Bookmarks.BookmarkInfo(PATH, 12);
		bi.pageNums.add(3);
		bi.names.add("Part 1 | Intro");
		bi.pageNums.add(7);
		bi.names.add("Tables||");
		Bookmarks.add(ctx, bi);

		RecentDocuments.RecentDocumentInfo info = new RecentDocuments.RecentDocumentInfo();
		// The id and the URL both contain '|', so they can only survive if they are encoded rather
		// than stored raw.
		info.fileItem = new FileItem(PATH, 1234L, 99L, FileItem.TYPE_FILE, "id|7", "https://host/f?a=1|2");
		info.pageNum = 5;
		info.readMode = true;
		info.viewLevel = 2;
		info.xScroll = 10;
		info.yScroll = 20;
		info.rotation = 90;
		RecentDocuments.add(ctx, info);

		// A line-wrapping encoder would put newlines into long values; every stored string is
		// checked.
		for (String value : Prefs.getSharedPreferences(ctx).getAll().values().toArray(new String[0]))
			assertFalse(value, value.contains("\n"));

		Bookmarks.BookmarkInfo bi2 = Bookmarks.find(ctx, PATH, 12);
		assertEquals(PATH, bi2.pathName);
		assertEquals(Arrays.asList(3, 7), bi2.pageNums);
		assertEquals(Arrays.asList("Part 1 | Intro", "Tables||"), bi2.names);

		RecentDocuments.RecentDocumentInfo info2 = RecentDocuments.find(ctx, PATH);
		assertEquals(PATH, info2.fileItem.getPath());
		assertEquals("id|7", info2.fileItem.getId());
		assertEquals("https://host/f?a=1|2", info2.fileItem.getUrl());
		// All six pieces of view state come back as they were stored.
		assertEquals(Arrays.asList(5, true, 2, 10, 20, 90), Arrays.<Object>asList(info2.pageNum, info2.readMode,
				info2.viewLevel, info2.xScroll, info2.yScroll, info2.rotation));
		// The document just added is first in the recent files list.
		assertEquals(PATH, RecentDocuments.getFileItems(ctx)[0].getPath());
	}

	@Test
	public void undecodableStoredPathFallsBackToEmpty() {
		// Bookmarks keep going with an empty path when a stored path is not Base64 (decode throws IOException).
		Bookmarks.BookmarkInfo bi = new Bookmarks.BookmarkInfo("not*base64|3|1|UGFnZSAx");
		assertEquals("", bi.pathName);
		assertEquals(Arrays.asList("Page 1"), bi.names);
	}
}
