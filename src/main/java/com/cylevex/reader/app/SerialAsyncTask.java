/*
 * Rebuilds the AsyncTask lifecycle from a static single-thread executor and a Handler on the main
 * looper. execute() queues a Runnable that runs doInBackground on the worker and then posts the
 * outcome back. The two volatile flags carry the cancel state between the threads.
 */
package com.cylevex.reader.app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An AsyncTask whose tasks run one at a time, in the order execute() was called, on one
 * background thread shared by the whole process, on every API level. So listing, deleting and
 * the cloud jobs queue behind each other and never overlap. onPreExecute runs in execute();
 * onProgressUpdate, onPostExecute and onCancelled run on the UI thread. A task cancelled before
 * it finishes gets onCancelled instead of onPostExecute; a running doInBackground is never
 * interrupted, it has to check isCancelled() itself.
 */
public abstract class SerialAsyncTask<Params, Progress, Result>
{
	/**
	 * It is static, so every subclass in the process shares the one worker and its first-in,
	 * first-out queue.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private volatile boolean cancelled;
	private volatile boolean finished;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	public final void execute(final Params... params) {
		onPreExecute();
		executor.execute(new Runnable() {
			public void run() {
				// A task cancelled while it waited in the queue does not run at all.
				final Result result = cancelled ? null : doInBackground(params);
				// This is set before the outcome is posted, so from here on cancel() returns
				// false.
				finished = true;
				handler.post(new Runnable() {
					public void run() {
						// The choice is made on the UI thread when the post runs. A cancel that
						// lands after doInBackground returns but before finished is set still
						// yields onCancelled, and the result is dropped.
						if (cancelled)
							onCancelled();
						else
							onPostExecute(result);
					}
				});
			}
		});
	}

	/**
	 * Returns false when the task had already finished or been cancelled.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		if (cancelled || finished)
			return false;
		cancelled = true;
		return true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	protected final void publishProgress(final Progress... values) {
		// Progress published after cancel() is dropped, but updates posted earlier are still
		// delivered.
		if (!cancelled) {
			handler.post(new Runnable() {
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}
}
