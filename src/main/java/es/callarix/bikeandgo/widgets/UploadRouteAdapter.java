package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.go.GoRouteView;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;
import es.callarix.bikeandgo.utils.UploadPool;
import es.callarix.bikeandgo.utils.UploadPool.Job;
import es.callarix.bikeandgo.utils.UploadRouteJob;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that also serves new routes that have been recorded but
 * not yet published
 * 
 */
public abstract class UploadRouteAdapter<T> extends FilteredArrayAdapter<T> {

    /**
     * View type used for pending upload jobs
     */
    public static int ROUTE_JOB_VIEW = 1;

    private LayoutInflater inflater;
    private ArrayList<Job> pendingJobs;
    private int mRest;

    public UploadRouteAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        init();
    }

    public UploadRouteAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
        init();
    }

    public UploadRouteAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        init();
    }

    public UploadRouteAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        init();
    }

    public UploadRouteAdapter(Context context, int textViewResourceId, T[] objects) {
        super(context, textViewResourceId, objects);
        init();
    }

    public UploadRouteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        init();
    }
    
    private void init() {
        inflater = LayoutInflater.from(getContext());
        populateRouteList();
        // Job rows use the last view type index, one past the types of the base adapter, because
        // getViewTypeCount adds one. The field is static, so every instance overwrites the same
        // value.
        ROUTE_JOB_VIEW = getViewTypeCount() -1 ;
    }

    /**
     * Takes the current routes from the pool and caches them for future use
     */
    public void populateRouteList() {
        UploadPool pool = UploadPool.get(getContext());
        // The running jobs come first, then the queued ones, then the failed ones. This order is
        // the order in which job rows appear at the top of the list.
        pendingJobs = new ArrayList<Job>(pool.getRunningJobs());
        pendingJobs.addAll(pool.getQueue());
        pendingJobs.addAll(pool.getErrorJobs());
        // The counter is reset before recounting, so calling this again after the pool changes
        // gives a fresh count and never adds to the old one.
        mRest = 0;
        if (pendingJobs != null && pendingJobs.size() > 0) {
            for (int k = 0; k < pendingJobs.size(); k++) {
                if (pendingJobs.get(k) instanceof UploadRouteJob) {
                    UploadRouteJob job = (UploadRouteJob) pendingJobs.get(k);
                    // Route jobs whose file has no route yet are hidden: they are taken out of the
                    // list, so they add no row and take no row's position.
                    if (job.getFile().getRoute() == null) {
                        pendingJobs.remove(k--);
                    }
                }
            }
            // The number of visible job rows. For example, 5 pending jobs with 2 hidden give 3 job
            // rows above the normal items.
            mRest = pendingJobs.size();
        }
    }

    public boolean remove(Job<?> object) {
        boolean result;
        if (result = pendingJobs.remove(object))
            mRest = pendingJobs.size();
        return result;
    }

    @Override
    public int getCount() {
        // The job rows are placed before the items of the base adapter. For example, 3 job rows
        // and 10 items give 13 rows.
        return super.getCount() + mRest;
    }

    public abstract View getViewForRow(int position, View convertView, ViewGroup parent);
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // Positions below mRest are job rows. Because job rows come first, the position also
        // indexes pendingJobs directly.
        if (getItemViewType(position) == ROUTE_JOB_VIEW) {
            v = (GoRouteView) convertView;
            // A row view is inflated and bound to its job unless the recycled convertView already
            // shows that job.
            Job<?> job = pendingJobs.get(position);
            if (v == null || ((GoRouteView) v).getJob() != job) {
                v = (GoRouteView) inflater.inflate(R.layout.go_layout_routelist_route, parent, false);
                if (job instanceof UploadRouteJob) {
                    // The view registers as a listener of the job so that it can show the job's
                    // progress.
                    job.addListener((GoRouteView) v);
                    v.setVisibility(View.VISIBLE);
                    ((GoRouteView) v).setJob((UploadRouteJob) job);
                }
            }
        } else {
            // The base adapter reads its item through getItem, which shifts the position back by
            // mRest, so position 3 with 3 job rows maps to the base item 0. The subclass also
            // receives the unshifted position.
            v = super.getView(position, convertView, parent);
            v = getViewForRow(position, v, parent);
        }
        return v;
    }

    @Override
    public T getItem(int position) {
        // Job rows have no item of type T, so null is returned for them.
        return (getItemViewType(position) == ROUTE_JOB_VIEW) ? null : super.getItem(position - mRest);

    }

    @Override
    public int getItemViewType(int position) {
        return (position < mRest) ? ROUTE_JOB_VIEW : super.getItemViewType(position - mRest);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

}
