/*
 * Robolectric tests of SerialAsyncTask: queued tasks run one at a time in the order executed, with
 * progress and results delivered on the UI thread. A task cancelled while still queued never runs
 * and gets onCancelled instead. drain() relies on that order: it queues an empty task and pumps
 * the main looper until its result arrives, by which point every earlier task has run. The same
 * order is checked through Device.delete followed by Device.list.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialAsyncTaskTest {
	/** Waits until every task queued so far has run and delivered its result on the UI thread. */
	static void drain() {
		// A one-element array lets the anonymous task report completion to this loop.
		final boolean[] done = {false};
		new SerialAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		// The loop gives up with a failure after 30 seconds. The main looper is idled so posted
		// results get delivered, and a short sleep lets the background thread run.
		long end = System.currentTimeMillis() + 30000;
		while (!done[0]) {
			if (System.currentTimeMillis() > end)
				fail("queued tasks did not finish");
			shadowOf(Looper.getMainLooper()).idle();
			Ui.sleep(5);
		}
	}

	/**
	 * Records only deletions, listings and failures as strings. A listing names each entry by its
	 * last path component and leaves out the up entry; the other callbacks do nothing.
	 */
	static class Recorder implements OperationListener {
		final List<String> calls = new ArrayList<String>();
		public void onAuthenticationSucceeded(Account account) {}
		public void onAuthenticationFailed(Account account, Intent errorIntent, int errorStringID) {}
		public void onFilesDownloaded(FileItem[] files, boolean succeeded) {}
		public void onFilesDeleted(FileItem[] files) { calls.add("deleted " + new File(files[0].getPath()).getName()); }
		public void onFilesListed(String folderPath, FileItem[] files, boolean succeeded) {
			StringBuilder sb = new StringBuilder("listed");
			for (FileItem f : files)
				if (!f.isUp()) sb.append(' ').append(new File(f.getPath()).getName());
			calls.add(sb.toString());
		}
		public void onFileRenamed(FileItem file, String newName) {}
		public void onFileRename(FileItem file, String newName) {}
		public void onOperationFailed(FileItem file, int errorStringID) { calls.add("failed"); }
	}

	@Test
	public void listingQueuedBehindADeletionSeesItDone() throws Exception {
		// FilesFragment deletes and then refreshes the folder: the listing must wait for the deletion.
		Activity activity = Robolectric.setupActivity(Activity.class);
		File dir = new File(Environment.getExternalStorageDirectory(), "docs");
		File big = new File(dir, "Scans");
		big.mkdirs();
		// 300 empty files make the deletion a larger job than the listing that follows it.
		for (int i = 0; i < 300; i++)
			new FileOutputStream(new File(big, "page" + i + ".pdf")).close();
		new FileOutputStream(new File(dir, "keep.pdf")).close();
		Recorder recorder = new Recorder();

		Device.delete(activity, new FileItem[] {new FileItem(big)}, recorder);
		Device.list(activity, dir.getPath(), FileFilterer.EXT_PDF, recorder);
		drain();

		// Scans is gone from the listing, and no failure was reported.
		assertEquals(Arrays.asList("deleted Scans", "listed keep.pdf"), recorder.calls);
	}

	@Test
	public void tasksRunOneAtATimeInOrderWithCallbacksOnTheUiThread() {
		// Each task increments the counter on entry and expects to see 1. The 40 ms sleep keeps a
		// task running long enough for an overlapping one to show up as "overlap".
		final AtomicInteger running = new AtomicInteger();
		final List<String> background = Collections.synchronizedList(new ArrayList<String>());
		final List<String> ui = new ArrayList<String>();
		final Thread uiThread = Thread.currentThread();
		List<SerialAsyncTask<Void, Integer, Integer>> tasks = new ArrayList<SerialAsyncTask<Void, Integer, Integer>>();
		for (int i = 0; i < 4; i++) {
			final int n = i;
			tasks.add(new SerialAsyncTask<Void, Integer, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					if (running.incrementAndGet() != 1)
						background.add("overlap");
					background.add("run " + n);
					publishProgress(n);
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						background.add("interrupted");
					}
					running.decrementAndGet();
					return n;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					// Callbacks that run on a thread other than the test thread are marked
					// "off-ui".
					ui.add((Thread.currentThread() == uiThread ? "" : "off-ui ") + "progress " + values[0]);
				}

				@Override
				protected void onPostExecute(Integer result) {
					ui.add((Thread.currentThread() == uiThread ? "" : "off-ui ") + "done " + result);
				}

				@Override
				protected void onCancelled() {
					ui.add("cancelled " + n);
				}
			});
		}
		for (SerialAsyncTask<Void, Integer, Integer> task : tasks)
			task.execute();
		// The last one is still queued behind the others: it never runs, and is told so.
		assertTrue(tasks.get(3).cancel(false));
		drain();

		// Only tasks 0 to 2 ran, in order, with no overlap and no interruption.
		assertEquals(Arrays.asList("run 0", "run 1", "run 2"), background);
		// Each task's progress comes before its result, one task at a time; the cancelled task
		// reports last.
		assertEquals(Arrays.asList("progress 0", "done 0", "progress 1", "done 1", "progress 2", "done 2",
				"cancelled 3"), ui);
		// cancel on a task that has already finished returns false.
		assertFalse(tasks.get(0).cancel(false));
	}
}
