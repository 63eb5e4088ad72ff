/*
 * Hands a file to Android's print framework from an activity that shows nothing. onCreate asks
 * PrintManager for a job whose adapter is FileAdapter. The framework then calls onLayout to learn
 * the document's name and type, onWrite to copy the file's bytes into a descriptor it owns, and
 * onFinish when the job ends, which finishes the activity. The adapter keeps only the URI it was
 * given; that URI supplies both the job's document name and its contents.
 */
package com.cylevex.reader.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints the PDF file at the intent's data URI: the file goes as it is to the system print
 * manager, under the job name in the "title" extra. The activity shows nothing itself. It ends
 * when the print framework is done with the document, since the print dialog closes with the
 * activity that started it, or at once when there is no print service.
 */
@TargetApi(19)
public class PrintDialog extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrintManager printManager = null;
		// The version check keeps PrintManager out of reach below API 19, where printManager stays
		// null and the activity finishes at once.
		if (Build.VERSION.SDK_INT >= 19)
			printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		// print() returning null means no job was created, so the activity ends here instead of
		// waiting for onFinish.
		if (printManager == null || printManager.print(getIntent().getStringExtra("title"),
				new FileAdapter(getIntent().getData()), null) == null)
			finish();
	}

	private class FileAdapter extends PrintDocumentAdapter
	{
		private Uri uri;

		FileAdapter(Uri uri) {
			this.uri = uri;
		}

		/**
		 * The document is named after the URI's last path segment. The layout-changed flag is true
		 * only on the first layout, when there are no old attributes.
		 */
		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
				CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
			// The document is printed as it is, whatever the attributes.
			callback.onLayoutFinished(new PrintDocumentInfo.Builder(uri.getLastPathSegment())
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), oldAttributes == null);
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
				CancellationSignal cancellationSignal, WriteResultCallback callback) {
			// The destination belongs to the print framework, which closes it.
			InputStream in = null;
			try {
				in = new FileInputStream(uri.getPath());
				OutputStream out = new FileOutputStream(destination.getFileDescriptor());
				byte[] buf = new byte[16384];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				// All pages are reported as written, because the whole file is copied whatever
				// page ranges were asked for.
				callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
			} catch (IOException e) {
				callback.onWriteFailed(e.getMessage());
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void onFinish() {
			finish();
		}
	}
}
