package es.callarix.http.imageloader;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Renders a request for a view on background threads and hands each result to the view on the UI
 * thread. A view has at most one task: asking again, or discardTask, cancels the one it had, and a
 * cancelled task never updates the view (adapters recycle their views).
 *
 * @param <Request> what to render
 * @param <Result> what render gives and update shows
 */
public abstract class ViewRenderer<Request, Result> {

	private final ThreadPoolExecutor mExecutor;
	private final int mPasses;
	private final boolean mMayInterruptIfRunning;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** Task of each view; only touched on the UI thread. */
	private final Map<View, RenderTask> mTasks = new HashMap<View, RenderTask>();

	/**
	 * @param threadCount threads rendering at the same time
	 * @param passes times render and update run per request, with the pass number 0..passes-1
	 * @param mayInterruptIfRunning whether discarding a running task interrupts its thread
	 * @param threadPriority java.lang.Thread priority of the render threads
	 */
	public ViewRenderer(int threadCount, int passes, boolean mayInterruptIfRunning,
			final int threadPriority) {
		mPasses = passes;
		mMayInterruptIfRunning = mayInterruptIfRunning;
		mExecutor = new ThreadPoolExecutor(threadCount, threadCount, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "ViewRenderer");
						t.setPriority(threadPriority);
						return t;
					}
				});
		// Idle threads end, so a renderer that is no longer used holds no thread.
		mExecutor.allowCoreThreadTimeOut(true);
	}

	/** Called on the UI thread before rendering starts, with the first pass (0). */
	protected abstract void prepare(View view, Request request, int pass);

	/** Called on a background thread once per pass. */
	protected abstract Result render(Request request, int pass);

	/** Called on the UI thread with the result of each pass. */
	protected abstract void update(View view, Result result, int pass);

	/** Starts rendering request for view, replacing any task the view had. */
	public void renderView(View view, Request request) {
		discardTask(view);
		prepare(view, request, 0);
		RenderTask task = new RenderTask(view, request);
		mTasks.put(view, task);
		task.future = mExecutor.submit(task);
	}

	/** Cancels the task of view, if any; its results will not reach the view. */
	public void discardTask(View view) {
		RenderTask task = mTasks.remove(view);
		if (task != null) {
			task.cancelled = true;
			if (task.future != null)
				task.future.cancel(mMayInterruptIfRunning);
		}
	}

	private class RenderTask implements Runnable {
		private final View view;
		private final Request request;
		private volatile boolean cancelled = false;
		private Future<?> future;

		RenderTask(View view, Request request) {
			this.view = view;
			this.request = request;
		}

		public void run() {
			for (int pass = 0; pass < mPasses && !cancelled; pass++) {
				final Result result = render(request, pass);
				final int done = pass;
				mHandler.post(new Runnable() {
					public void run() {
						// The view may have been given another task meanwhile.
						if (cancelled || mTasks.get(view) != RenderTask.this)
							return;
						update(view, result, done);
						if (done == mPasses - 1)
							mTasks.remove(view);
					}
				});
			}
		}
	}
}
