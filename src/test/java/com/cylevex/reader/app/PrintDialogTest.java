/*
 * Checks PrintDialog, the activity that hands a PDF to the platform's PrintManager. One test
 * shadows PrintManager.print to catch the job name and the PrintDocumentAdapter. It then plays the
 * print system itself: onLayout, then onWrite into a spooled file, then onFinish, after which the
 * activity must end. The other test runs without that shadow and expects the activity to finish at
 * once. printIntent builds the intent that both tests start the activity with.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PrintDialogTest {
	/** A print service: takes the job that PrintManager.print hands over. Robolectric 4.18 has no shadow of its own. */
	@Implements(PrintManager.class)
	public static class ShadowPrintService {
		/**
		 * Static, because Robolectric makes the shadow instance and the test reads what the last
		 * print call passed; a later print overwrites them.
		 */
		static String jobName;
		static PrintDocumentAdapter adapter;
		/**
		 * The PrintManager being shadowed, handed to the PrintJob so the job refers to a real
		 * manager.
		 */
		@RealObject PrintManager realManager;

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			jobName = printJobName;
			adapter = documentAdapter;
			// PrintJob has no public constructor, so it is built by reflection with null job info.
			// Returning a job, rather than none, is what the second test contrasts with.
			return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, null),
					ClassParameter.from(PrintManager.class, realManager));
		}
	}

	private static Intent printIntent(byte[] pdf) throws Exception {
		// The PDF is written to the app cache and passed as a file URI with the PDF MIME type,
		// while the title travels as an extra.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Annual report.pdf");
		Files.write(file.toPath(), pdf);
		// As RenderScreen starts it for cer_menu_print
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintDialog.class);
		intent.setDataAndType(Uri.fromFile(file), "application/pdf");
		intent.putExtra("title", "Annual report");
		return intent;
	}

	@Test
	@Config(shadows = ShadowPrintService.class)
	public void documentGoesToThePrintManagerUnderItsTitle() throws Exception {
		// A minimal PDF whose bytes are only compared with what the adapter spools.
		byte[] pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes("US-ASCII");
		PrintDialog activity = Robolectric.buildActivity(PrintDialog.class, printIntent(pdf)).setup().get();
		assertEquals("Annual report", ShadowPrintService.jobName);
		// The activity stays open after setup while the print system holds its adapter.
		assertFalse(activity.isFinishing());

		final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
		// Null old attributes, as for a first layout. The callback's result is kept in a
		// one-element array because the anonymous class can only capture a final reference.
		ShadowPrintService.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
				new PrintDocumentAdapter.LayoutResultCallback() {
					@Override
					public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
						info[0] = i;
					}
				}, new Bundle());
		assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info[0].getContentType());

		// Opened with create and truncate, so the file holds only what onWrite writes into it.
		File spooled = new File(RuntimeEnvironment.getApplication().getCacheDir(), "spooled");
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(spooled, ParcelFileDescriptor.MODE_READ_WRITE
				| ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
		final PageRange[][] written = new PageRange[1][];
		ShadowPrintService.adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
				new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFinished(PageRange[] pages) {
						written[0] = pages;
					}
				});
		// fd is left open: on JDK 17 Robolectric's close() needs java.io opened to it.
		assertArrayEquals(new PageRange[] {PageRange.ALL_PAGES}, written[0]);
		// The adapter reports all pages written, and the spooled bytes match the source file
		// exactly.
		assertArrayEquals(pdf, Files.readAllBytes(spooled.toPath()));

		// The print dialog is done with the document: the activity, which it needed open, ends.
		ShadowPrintService.adapter.onFinish();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAPrintServiceTheActivityEndsAtOnce() throws Exception {
		// Robolectric's device has no printing feature, so PrintManager.print makes no job.
		PrintDialog activity = Robolectric.buildActivity(PrintDialog.class, printIntent(new byte[] {'%'})).setup().get();
		assertTrue(activity.isFinishing());
	}
}
