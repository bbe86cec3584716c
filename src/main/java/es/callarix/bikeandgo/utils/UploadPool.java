package es.callarix.bikeandgo.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class UploadPool {

    private boolean debug;

    /**
     * Base for pooled work. backgroundOperation runs on a worker thread, and an exception there
     * marks the job KO instead of reaching the thread. Subclasses must define equals, because the
     * pool finds duplicates with contains and remove.
     */
    public static abstract class Job<T> implements Runnable {

        protected UploadPool mUploadPool;

        protected boolean isCanceled;

        private T mData;
        private ArrayList<JobListener> mListeners;

        public UploadPool getUploadPool() {
            return mUploadPool;
        }

        public void setUploadPool(UploadPool uploadPool) {
            mUploadPool = uploadPool;
        }

        public Status getStatus() {
            return mStatus;
        }

        /**
         * The status is written from the worker thread and read elsewhere without synchronization.
         */
        protected Status mStatus = Status.INIT;

        public enum Status {
            INIT, OK, KO, RUNNING
        }

        public Job() {
            isCanceled = false;
        }

        /**
         * Listeners for all job steps
         *
         * @param listener listener object for all job steps
         */
        public void addListener(JobListener listener) {
            if (mListeners == null) {
                mListeners = new ArrayList<JobListener>();
            }
            // The equals check stops the same listener from getting each event twice.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }

        /**
         * This throws if no listener was ever added. onFinishJob only calls it after a null check.
         */
        protected void removeListeners() {
            mListeners.clear();
        }

        public ArrayList<JobListener> getListeners() {
            return mListeners;
        }

        @Override
        public void run() {
            try {
                mStatus = Status.RUNNING;
                backgroundOperation();
                mStatus = Status.OK;
            } catch (Exception e) {
                mStatus = Status.KO;
            }
        }

        /**
         * This only sets a flag and the KO status. backgroundOperation must poll isCanceled
         * itself, or the work runs to its end.
         */
        public void cancel() {
            isCanceled = true;
            mStatus = Status.KO;
        }

        /**
         * Clears the cancel flag only. The status stays KO until the next run sets RUNNING.
         */
        public void resume() {
            isCanceled = false;
        }

        public T getResultData() {
            return mData;
        }

        protected void setResultData(T data) {
            mData = data;
        }

        public abstract void backgroundOperation();

        @Override
        public abstract boolean equals(Object o);
    }

    /**
     * Job listener for listening to different job events
     *
     */
    public interface JobListener {

        void onJobStatusChanged(Job<?> job);

        void onJobFinished(Job job);

        void onJobQueued(Job job);

        void onJobCanceled(Job job);

        void onJobError(Job job);
    }

    /**
     * This caps the number of concurrent worker threads. Jobs beyond it wait in mQueue in FIFO
     * order.
     */
    private static final int MAX_RUNNING_JOBS = 5;


    public final static String UPLOAD_POOL_SERVICE = "es.callarix.bikeandgo.uploadpool";

    ArrayList<Job> mQueue;
    ArrayList<Job> mRunningJobs;
    ArrayList<Job> mErrorJobs;
    Handler mJobHandler;

    static Context appContext;

    /**
     * The pool is looked up as a custom system service. Some Context, first the given one and then
     * the application context, must return it from getSystemService, or this throws
     * IllegalStateException.
     */
    public static UploadPool get(Context context) {
        UploadPool uploadPool;
        // This keeps the last context passed in a static field.
        appContext = context;
        uploadPool = (UploadPool) context.getSystemService(UPLOAD_POOL_SERVICE);
        if (uploadPool == null) {
            uploadPool = (UploadPool) context.getApplicationContext().getSystemService(
                    UPLOAD_POOL_SERVICE);
        }
        if (uploadPool == null) {
            throw new IllegalStateException("Upload Pool not available");
        }
        return uploadPool;
    }

    public UploadPool() {

        mQueue = new ArrayList<Job>();
        mRunningJobs = new ArrayList<Job>();
        mErrorJobs = new ArrayList<UploadPool.Job>();
        // Listener callbacks are posted to this handler, so the pool must be built on a looper
        // thread. The events then reach listeners on that thread.
        mJobHandler = new Handler();
        debug = false;
    }

    /**
     * Cancels every known job and swaps in fresh lists. Threads already running keep going and
     * later call onFinishJob or onErrorJob against the new lists.
     */
    public void reset() {
        Iterator<Job> iter = mQueue.iterator();
        while (iter.hasNext()) {
            Job job = iter.next();
            job.cancel();
        }
        iter = mRunningJobs.iterator();
        while (iter.hasNext()) {
            Job job = iter.next();
            job.cancel();
        }
        iter = mErrorJobs.iterator();
        while (iter.hasNext()) {
            Job job = iter.next();
            job.cancel();
        }

        mQueue = new ArrayList<Job>();
        mRunningJobs = new ArrayList<Job>();
        mErrorJobs = new ArrayList<UploadPool.Job>();
    }

    public ArrayList<Job> getQueue() {
        return mQueue;
    }

    public ArrayList<Job> getRunningJobs() {
        return mRunningJobs;
    }

    public ArrayList<Job> getErrorJobs() {
        return mErrorJobs;
    }

    /**
     * Execute a job within a separate thread or place it under the queue depending on
     * how many jobs are running
     *
     * @param job Job to be executed
     */
    public synchronized void executeJob(Job<?> job) {

        if (debug) {
            // In debug mode the next job skips running and goes straight to the error list. Debug
            // mode then turns off.
            job.mStatus = Job.Status.KO;
            mErrorJobs.add(job);
            debug = false;
        } else {
            // A job equal to one running or queued is dropped with only a log line. Jobs in the
            // error list are not checked, so a failed equal job can be run again.
            if (!mRunningJobs.contains(job) && !mQueue.contains(job)) {

                // Job belongs to this pool now.
                job.setUploadPool(this);

                // Check if I can execute more running jobs
                if (mRunningJobs.size() < MAX_RUNNING_JOBS) {

                    // Mark as running job
                    mRunningJobs.add(job);

                    // Execute job in a separate thread
                    JobThread jobThread = new JobThread(job);
                    // A new thread per job. Its completion callback runs on that thread under the
                    // pool lock.
                    jobThread.start();
                } else {
                    // Enqueue job
                    mQueue.add(job);

                    // Run a listener for checking queued job
                    ArrayList<JobListener> listeners = job.getListeners();
                    // Listeners hear onJobQueued only when the job waits. A job that starts at
                    // once gets no queued event.
                    if (listeners != null) {
                        int size = listeners.size();
                        for (int i = 0; i < size; i++) {
                            JobListener jobListener = listeners.get(i);
                            if (jobListener != null) {
                                jobListener.onJobQueued(job);
                            }
                        }
                    }
                }
            } else {
                Log.d("goose", "JOB ALREADY SCHEDULED!!!");
            }
        }
    }

    /**
     * It will try to re-execute the specified job
     *
     * @param job job to retry
     */
    public synchronized void retry(Job<?> job) {
        // Only failed jobs can be retried. resume clears the cancel flag before the job is sent
        // again.
        if (mErrorJobs.contains(job)) {
            job.resume();
            mErrorJobs.remove(job);
            executeJob(job);
        }
    }

    /**
     * Only running jobs are flagged. Queued jobs must be taken out with delete.
     */
    public synchronized void cancel(Job<?> job) {
        if (mRunningJobs.contains(job)) {
            job.cancel();
        }
    }

    /**
     * Running jobs cannot be deleted. The error list is searched only when the job was not in the
     * queue.
     */
    public synchronized boolean delete(Job<?> job) {
        return (mQueue.remove(job) || mErrorJobs.remove(job));
    }

    /**
     * Notifies the job listeners through the handler that the job status has changed
     *
     * @param job Job which have produced this event
     */
    public synchronized void notifyJobStatusSetChanged(Job<?> job) {

        // This reads job from the enclosing scope, so job must stay effectively final.
        Runnable jobStatusChangedRunnable = new Runnable() {

            @Override
            public void run() {
                ArrayList<JobListener> listeners = job.getListeners();
                if (listeners != null) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        JobListener jobListener = listeners.get(i);
                        if (jobListener != null) {
                            jobListener.onJobStatusChanged(job);
                        }
                    }
                }
            }
        };
        mJobHandler.post(jobStatusChangedRunnable);
    }

    /**
     * Called when a job has finished; notifies its listeners through the handler
     * and dispatches the next queued job
     *
     * @param finishedJob Job has finished
     */
    public synchronized void onFinishJob(final Job<?> finishedJob) {

        Runnable onFinishJobRunnable = new Runnable() {

            @Override
            public void run() {

                // Dispath finish job event on listeners
                ArrayList<JobListener> listeners = finishedJob.getListeners();
                if (listeners != null) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        JobListener jobListener = listeners.get(i);
                        if (jobListener != null) {
                            jobListener.onJobFinished(finishedJob);
                        }
                    }
                    // Listeners are cleared after the finish event, so a later run of the same job
                    // reports to nobody until listeners are added again.
                    finishedJob.removeListeners();
                }
            }
        };
        mJobHandler.post(onFinishJobRunnable);


        // Freeing the running slot before dispatch lets executeJob accept the next queued job
        // under the size limit.
        mRunningJobs.remove(finishedJob);

        // We have some free space, let's have some progress
        if (mQueue.size() > 0) {

            // Dispatch following job
            Job job = mQueue.get(0);
            // The job leaves the queue before executeJob, or executeJob would see it as already
            // scheduled and skip it.
            mQueue.remove(job);
            executeJob(job);
        }
    }

    /**
     * Called when a job has failed; notifies its listeners through the handler,
     * keeps it in the error list and dispatches the next queued job
     *
     * @param errorJob Job has failed
     */
    public synchronized void onErrorJob(final Job<?> errorJob) {
        Runnable onErrorJobRunnable = new Runnable() {

            @Override
            public void run() {

                ArrayList<JobListener> listeners = errorJob.getListeners();
                if (listeners != null) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        JobListener jobListener = listeners.get(i);
                        if (jobListener != null) {
                            jobListener.onJobError(errorJob);
                        }
                    }
                }
            }
        };
        mJobHandler.post(onErrorJobRunnable);

        mRunningJobs.remove(errorJob);
        // Unlike on finish, listeners are kept, so a retry still reports to them.
        mErrorJobs.add(errorJob);

        // We have some free space, let's have some progress
        if (mQueue.size() > 0) {

            // Dispatch following job
            Job job = mQueue.get(0);
            mQueue.remove(job);
            executeJob(job);
        }
    }

    /**
     * Jobs will be launched whithin a separate thread, so concurrent job events are managed here.
     *
     *
     */
    private class JobThread extends Thread {

        private Job mJob;

        public JobThread(Job job) {
            mJob = job;
        }

        @Override
        public void run() {
            super.run();
            mJob.run();
            // The status set by Job.run decides the callback. A canceled job that still returned
            // normally ends as OK here.
            if (mJob.getStatus().equals(Job.Status.OK)) {
                onFinishJob(mJob);
            } else {
                onErrorJob(mJob);
            }
        }
    }

}
