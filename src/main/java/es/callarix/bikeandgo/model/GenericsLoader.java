/*
 * Caching base for support-library AsyncTaskLoaders. It keeps the last result in mItems,
 * redelivers it on start without loading again, and lets subclasses decide through verifyLoad
 * whether a load should begin. Subclasses supply loadInBackground and may override
 * onReleaseResources for results that need cleanup.
 */
package es.callarix.bikeandgo.model;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class GenericsLoader<T> extends AsyncTaskLoader<T> {
	private T mItems;

	public GenericsLoader(Context ctx) {
		super(ctx);
	}

	@Override
	protected void onStartLoading() {
		// A cached result skips the load entirely. A new background load starts only when nothing
		// is cached and verifyLoad returns true; otherwise the loader stays idle.
		if (mItems != null) {
			deliverResult(mItems);
		} else if (verifyLoad()) {
			forceLoad();
		}
	}

	abstract protected boolean verifyLoad();

	@Override
	protected void onReset() {
		super.onReset();

		// At this point we can release the resources associated with the items
		// if needed.
		if (mItems != null) {
			onReleaseResources(mItems);
			mItems = null;
		}
	}

	@Override
	public void deliverResult(T items) {
		T oldItems = mItems;
		// The cache is updated even while the loader is stopped, so the next onStartLoading can
		// deliver it.
		mItems = items;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(items);
		}

		// At this point we can release the resources associated with 'oldItems'
		// if needed; now that the new result is delivered we know that it
		// is no longer in use.
		if (oldItems != null) {
			onReleaseResources(oldItems);
		}
	}

	/**
	 * Does nothing by default.
	 */
	protected void onReleaseResources(T oldItems) {
		// For a simple List<> there is nothing to do. For something
		// like a Cursor, we would close it here.
	}

}
