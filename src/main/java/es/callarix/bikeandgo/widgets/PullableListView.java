/*
 * List view from the pull-to-refresh library under an app-local name; each constructor only
 * forwards to the superclass.
 */
package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PullableListView extends PullToRefreshListView {

	/**
	 * Inflation from XML uses this constructor.
	 */
	public PullableListView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);		
	}
	
	public PullableListView(Context pContext, PullToRefreshBase.Mode pMode) {
		super(pContext, pMode);		
	}
	
	public PullableListView(Context pContext) {
		super(pContext);		
	}
}
