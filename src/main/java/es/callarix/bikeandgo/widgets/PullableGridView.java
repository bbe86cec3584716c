/*
 * Grid view from the pull-to-refresh library under an app-local name; each constructor only
 * forwards to the superclass.
 */
package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public class PullableGridView  extends PullToRefreshGridView {

	/**
	 * Inflation from XML uses this constructor.
	 */
	public PullableGridView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);		
	}

	public PullableGridView(Context pContext, PullToRefreshBase.Mode pMode) {
		super(pContext, pMode);		
	}

	public PullableGridView(Context pContext) {
		super(pContext);		
	}
}
