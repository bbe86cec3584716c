/*
 * A list row that shows either a done route activity (setRoute) or a pending upload job (setJob).
 * As an UploadPool listener, it updates its progress bar, status text and icons on each job event.
 * Setters store their value in a field and write it to a child view only once that view has been
 * found. onFinishInflate then reapplies the stored values, so calls made before inflation are not
 * lost. A progress value of -1 hides the bar.
 */
package es.callarix.bikeandgo.go;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.utils.UploadPool;
import es.callarix.bikeandgo.utils.UploadRouteJob;

import java.text.SimpleDateFormat;

public class GoRouteView extends RelativeLayout implements UploadPool.JobListener {
	protected BGRouteActivity mRoute;
	protected UploadRouteJob mJob;

	protected ImageView mIcon;
	protected ImageView mCancelIcon;

	private TextView mRouteNameTextView;
	private TextView mDateTextView;
	private ProgressBar mProgressBar;
	private TextView mUploadInfoTextView;

	private String mRouteName;
	private String mDateText;

	/**
	 * -1 means the bar is hidden; 0 to 99 show it.
	 */
	private int mProgress = -1;

	/**
	 * Created on the first setRoute or setJob and reused. The pattern gives the day, the full
	 * month name and the year, joined by the literal "de".
	 */
	private SimpleDateFormat sdf;

	public GoRouteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GoRouteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public GoRouteView(Context context) {
		super(context);
	}



	/**
	 * With a null route, or a null update date, the previous name or date text is kept as it was.
	 */
	public void setRoute(final BGRouteActivity route) {
                mRoute = route;
                if (sdf == null) {
                        sdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
                }
                if (route != null) {
                        setRouteName(route.getNombre());
                        if (route.getUpdated_at() != null) {
                                setDateText(sdf.format(route.getUpdated_at()));
                        }
                }

	}

	public BGRouteActivity getRoute() {
		return mRoute;
	}


	/**
	 * Attached only in the KO branch of setJob. It asks the pool to retry the held job and puts
	 * the icons back in their normal state.
	 */
	private OnClickListener retryOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(mJob!=null){
				UploadPool.get(getContext()).retry(mJob);

                                mIcon.setImageResource(R.drawable.tick_white_unselected);
                                mCancelIcon.setVisibility(View.INVISIBLE);

			}
		}
	};

        /**
         * Expects a non-null job; the name and date come from the BGRoute that the job's getType
         * returns. A KO status shows the error state, with the cancel icon acting as retry. Any
         * other status hides that icon.
         */
        public void setJob(UploadRouteJob job) {
                mJob = job;
                BGRoute route = job.getType();
                if (sdf == null) {
                        sdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
                }
                if (route != null) {
                        setRouteName(route.getNombre());
                        if (route.getUpdated_at() != null) {
                                setDateText(sdf.format(route.getUpdated_at()));
				}

			}

		if(job.getStatus() == UploadPool.Job.Status.KO){
			setProgress(0);
                        mCancelIcon.setVisibility(View.VISIBLE);
                        mIcon.setImageResource(R.drawable.error_small);
			mUploadInfoTextView.setText(R.string.text_uploading_error);
			mUploadInfoTextView.setVisibility(View.VISIBLE);
			mCancelIcon.setOnClickListener(retryOnClickListener);
		}else{
                        mCancelIcon.setVisibility(View.INVISIBLE);
                        mIcon.setImageResource(R.drawable.tick_white_unselected);
		}
	}

	public final UploadRouteJob getJob() { return mJob; }

	public void setDateText(String text) {
		mDateText = text;
		if (mDateTextView != null) {
			mDateTextView.setText(mDateText);
		}
	}

	public void setRouteName(String name) {
		mRouteName = name;
		if (mRouteNameTextView != null) {
			mRouteNameTextView.setText(name);
		}
	}

	/**
	 * Values of 100 or more become -1 and hide the bar. Example: setProgress(100) hides it,
	 * setProgress(0) shows an empty bar.
	 */
	public void setProgress(int progress) {
		if (progress >= 100) {
			progress = -1;
		}
		mProgress = progress;
		if (mProgressBar != null) {
			mProgressBar.setProgress(progress);
			mProgressBar.setVisibility((progress >= 0) ? View.VISIBLE : View.GONE);
		}

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mRouteNameTextView = (TextView) findViewById(R.id.go_layout_routelist_route_text_title);
		mDateTextView = (TextView) findViewById(R.id.go_layout_routelist_route_text_location);
		mProgressBar = (ProgressBar) findViewById(R.id.go_layout_routelist_route_progressbar);
		mUploadInfoTextView = (TextView) findViewById(R.id.go_layout_routelist_route_info_text);
		mIcon = (ImageView) findViewById(R.id.go_layout_routelist_route_icon);
                mCancelIcon = (ImageView) findViewById(R.id.go_layout_routelist_route_uploadcancel_icon);

		// Pushes values set before inflation into the views that were just found.
		setDateText(mDateText);
		setRouteName(mRouteName);
		setProgress(mProgress);
	}

	@Override
	public void onJobFinished(UploadPool.Job job) {
		// 100 maps to -1, which hides the bar once the upload is done.
		setProgress(100);
		Log.d("UploadJob", "Upload Job finished!");
		mUploadInfoTextView.setText("");
		mUploadInfoTextView.setVisibility(View.GONE);
		mDateTextView.setText(R.string.hace_1_segundo);
	}

	@Override
	public void onJobCanceled(UploadPool.Job job) {
		setProgress(100);
		mUploadInfoTextView.setText("");
		mUploadInfoTextView.setVisibility(View.GONE);

	}

	@Override
	public void onJobStatusChanged(UploadPool.Job job) {
		// Progress is bytesUploaded * 100 / totalBytes. A total of 0 is treated as 1 to avoid
		// dividing by zero. The result is capped at 99 so the bar stays visible until
		// onJobFinished. Example: 512 of 1024 bytes gives "info (50%)"; 1024 of 1024 gives 99.
		if(job instanceof UploadRouteJob){
			mJob = (UploadRouteJob) job;
			UploadRouteJob uJob = (UploadRouteJob)job;
			long bytesUploaded = uJob.getBytesUploaded();
			long totalBytes = uJob.getTotalBytes();
			String info = uJob.getCurrentUploadInfo();
			if (totalBytes == 0) totalBytes = 1;
			int progress = (int)( bytesUploaded * 100 / totalBytes);
			if (progress >= 100) progress = 99;
			info+=" ("+progress+"%)";
			mUploadInfoTextView.setText(info);
			setProgress(progress);
			mUploadInfoTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onJobQueued(UploadPool.Job job) {
		// Assumes queued jobs are UploadRouteJob instances.
		mJob = (UploadRouteJob)job;
		setProgress(0);
	}

	@Override
	public void onJobError(UploadPool.Job job) {
		// Re-renders through setJob, so a job in KO status shows the error icon and the retry
		// action.
		setProgress(0);
		setJob((UploadRouteJob)job);
	}
}
