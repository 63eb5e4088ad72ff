/*
 * Checks FileFilterer on a folder in Robolectric's external storage. Built with EXT_PDF, it keeps
 * visible folders and files ending in .pdf in any letter case. Built with no argument, it keeps
 * only folders. Hidden names, other files and a symbolic link to a folder are left out in both
 * cases, and /proc is refused even though it is a folder.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileFiltererTest {
	/**
	 * Creates a folder with mkdirs, or else a one-byte file. The filter only looks at the name and
	 * the kind of entry, not at the content.
	 */
	private static File make(File dir, String name, boolean folder) throws Exception {
		File f = new File(dir, name);
		if (folder) f.mkdirs(); else Files.write(f.toPath(), new byte[] {1});
		return f;
	}

	/**
	 * A TreeSet makes the comparison independent of the order in which listFiles returns entries.
	 */
	private static TreeSet<String> names(File[] files) {
		TreeSet<String> s = new TreeSet<String>();
		for (File f : files) s.add(f.getName());
		return s;
	}

	@Test
	public void deviceListingKeepsBrowsableFoldersAndPdfs() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "browse");
		make(root, "Books", true);
		make(root, ".hidden", true);
		make(root, "a.pdf", false);
		make(root, "Report.PDF", false);
		make(root, "notes.txt", false);
		// link points at Books, yet it is missing from both expected sets.
		Files.createSymbolicLink(new File(root, "link").toPath(), new File(root, "Books").toPath());

		assertEquals(new TreeSet<String>(Arrays.asList("Books", "Report.PDF", "a.pdf")),
				names(root.listFiles(new FileFilterer(FileFilterer.EXT_PDF))));
		assertEquals(new TreeSet<String>(Arrays.asList("Books")), names(root.listFiles(new FileFilterer())));
		// /proc is a real folder on the host, yet it is refused.
		assertEquals(false, new FileFilterer().accept(new File("/proc")));
	}
}
