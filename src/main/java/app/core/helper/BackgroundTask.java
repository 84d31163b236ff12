/*
 * Each instance runs once: execute moves status from PENDING to RUNNING, calls onPreExecute on the
 * calling thread, then hands doInBackground to a shared pool. The pool thread posts onPostExecute
 * to the main looper, after which status becomes FINISHED. cancelled is checked before each step,
 * and both flags are volatile because different threads write and read them.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the main thread; onPreExecute, onProgressUpdate and onPostExecute run
 * on the main thread. A task cancelled before it runs, for example in onPreExecute, runs neither
 * doInBackground nor onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
	public enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * A cached pool starts threads as needed, so tasks do not queue behind one another.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private volatile TaskStatus status = TaskStatus.PENDING;
	private volatile boolean cancelled;

	public final TaskStatus getStatus() {
		return status;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return true;
	}

	@SafeVarargs
	public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
		// A second execute throws, even after the task has finished.
		if (status != TaskStatus.PENDING) {
			throw new IllegalStateException("A task runs only once");
		}
		status = TaskStatus.RUNNING;
		onPreExecute();
		if (cancelled) {
			status = TaskStatus.FINISHED;
			return this;
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Result result = null;
				try {
					if (!cancelled) {
						result = doInBackground(params);
					}
				} finally {
					// Posting happens in finally, so when doInBackground throws, onPostExecute
					// still runs with null and status still ends FINISHED while the exception goes
					// up on the pool thread.
					final Result done = result;
					MAIN.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (!cancelled) {
									onPostExecute(done);
								}
							} finally {
								status = TaskStatus.FINISHED;
							}
						}
					});
				}
			}
		});
		return this;
	}

	public void onPreExecute() {
	}

	public abstract Result doInBackground(Params... params);

	public void onProgressUpdate(Progress... values) {
	}

	public void onPostExecute(Result result) {
	}
}
