/*
 * Uploads one recorded route activity. backgroundOperation writes the route's GPX and the route
 * itself to temp files and attaches the GPX to the activity. It then sends the activity through
 * the DataModel, unless the activity already has an id, and may share the result afterwards. Temp
 * file paths are stored back on the model objects, so a later run of the same job reuses them
 * instead of creating new ones. On success the server result becomes the job's data; on failure
 * the data is null and the temp files stay in place.
 */
package es.callarix.bikeandgo.utils;

import android.content.Context;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.ActivityFile;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.RouteFile;
import es.callarix.bikeandgo.model.WServerResult;
import es.callarix.bikeandgo.routes.RoutesPagesCompeticionesFragment;
import es.callarix.bikeandgo.share.ShareUtils;

import java.io.File;

public class UploadRouteActivityJob extends UploadTypeJob<BGRouteActivity> {

    /**
     * Wraps the activity being uploaded; getType and equals both go through it.
     */
    public ActivityFile mActivity;

    public RouteFile mFile;
    private Context context;
    /**
     * Starts true in the constructor; when false, the Twitter and Facebook steps are skipped even
     * if the activity asks for them.
     */
    private boolean share;

    public UploadRouteActivityJob(Context context, DataModel model, ActivityFile data, RouteFile file) {
        super(context, model, data.getClass());
        mActivity = data;
        this.context = context;
        this.share = true;
        mFile = file;
    }


    @Override
    public BGRouteActivity getType() {
        return mActivity.getActivity();
    }

    public void setRoute(BGRouteActivity activity) {
        mActivity.setActivity(activity);
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    @Override
    public void backgroundOperation() {


        // Generate GPX File
        File gpxFile;
        // The GPX file is built only once. A stored temp path is reused as it is; otherwise a new
        // file is created and filled, and its path is saved on the route's GPX.
        File gpxUploadFile = null;

        // Check if it's generated yet to reuse the same file
        if (mFile.getRoute().getGpx().getTempFilePath() != null) {
            gpxUploadFile = new File(mFile.getRoute().getGpx().getTempFilePath());
        } else {
            gpxFile = Utils.crearUploadFile(mContext, "gpx_", "_actividad.gpx");
            generateGPX(mFile.getRoute().getGpx(), gpxFile);

            gpxUploadFile = gpxFile;

            mFile.getRoute().getGpx().setTempFilePath(gpxUploadFile.getAbsolutePath());
        }

        currentUploadInfo = context.getString(R.string.text_uploading_gpx);

        // Guardamos la ruta en un fichero
        File routeFile;
        // Unlike the GPX, the route file is rewritten on every run, even when its path already
        // exists.
        if (mFile.getJobFilePath() == null) {
            routeFile = Utils.crearUploadFile(mContext, "route_", ".dat");
            mFile.setJobFilePath(routeFile.getAbsolutePath());
        } else {
            routeFile = new File(mFile.getJobFilePath());
        }
        generateTypeFile(mFile, routeFile);

        // The byte total comes from the GPX file alone; if that file is missing, the total is left
        // unchanged.
        if (gpxUploadFile.exists()) {
            setTotalBytes(gpxUploadFile.length());
        }

        // ------------------------------------------------------------------------
        // START UPLOADING
        // ------------------------------------------------------------------------

        // 1st: attach the GPX and the competition validation to the activity
        mActivity.getActivity().setGpx(mFile.getRoute().getGpx());
        mActivity.getActivity().setValidado_competicion(mFile.getRoute().getValidadoCompeticion());

        // 2nd: keep the activity in a temp file while it has no id


        File tmpActivityFile = null;

        // Only an activity with no route id is kept in a temp file. Once it has one, this
        // step is skipped.
        if (mActivity.getActivity().getRuta_id() == null) {
            // Only reached while the activity has no route id; once the server has returned one,
            // no temp activity file is written or deleted.
            if (mActivity.getActivity().getTempFilePath() == null) {
                tmpActivityFile = Utils.crearUploadFile(mContext, "activivty_", ".dat");
                mActivity.getActivity().setTempFilePath(tmpActivityFile.getAbsolutePath());
            } else {
                tmpActivityFile = new File(mActivity.getActivity().getTempFilePath());
            }
            generateTypeFile(mActivity, tmpActivityFile);
        }

        boolean success = false;

        // Upload GPX and activity unless it has already been uploaded
        WServerResult<BGRouteActivity> serverResponse;
        // An activity that already has an id is not sent again; its own data stands in as the
        // server response and the run counts as a success.
        if (mActivity.getActivity().getActivityId() == null) {

            serverResponse = mModel.uploadRouteActivity(this);
            BGRouteActivity activityResponse = serverResponse.getResponseData();

            if (activityResponse != null) {
                // The returned route id and share fields are copied onto the local activity, and
                // the temp file is rewritten so it holds them too.
                mActivity.getActivity().setRuta_id(activityResponse.getRuta_id());
                mActivity.getActivity().copyShareInfo(activityResponse);
                if (tmpActivityFile != null) {
                    generateTypeFile(mActivity, tmpActivityFile);
                }
                success = true;
                // The GPX file is deleted only after a successful upload; after a failed one, the
                // file and its stored path remain for the next run.
                gpxUploadFile.delete();
            }
        } else {
            success = true;
            serverResponse = new WServerResult<BGRouteActivity>();
            serverResponse.setResponseData(mActivity.getActivity());
        }

        if (success) {

            // Keep data to return at the end
            setResultData(serverResponse);

            // Delete Activity json file, we don't need it anymore
            if (tmpActivityFile != null) {
                //noinspection ResultOfMethodCallIgnored
                tmpActivityFile.delete();
            }

            BGRouteActivity activityRef = mActivity.getActivity();

            try {
                // Any exception here, including one from a null static instance, is caught so that
                // it does not end backgroundOperation before the sharing steps.
                RoutesPagesCompeticionesFragment.instance.ActualizarListado();
            } catch (Exception e) {
                // Refreshing the competitions list is optional
            }

            // 3rd: If we have to share info on Twitter
            if (mActivity.isTwitterShare() && share) {
                currentUploadInfo = mContext.getString(R.string.text_uploading_twitter);
                // Sets the byte count to its current value; only the info text has changed at this
                // point.
                setBytesUploaded(getBytesUploaded());

                ShareUtils
                        .shareToTwitter(activityRef.getTw_text(), mContext);
            }

            // 4th: If we have to share info on Facebook
            if (mActivity.isFacebookShare() && share) {
                currentUploadInfo = mContext.getString(R.string.text_uploading_facebook);
                setBytesUploaded(getBytesUploaded());

                ShareUtils
                        .shareToFacebook(
                                activityRef.getFb_caption(),
                                activityRef.getFb_description(),
                                activityRef.getFb_properties(),
                                activityRef.getFb_link(),
                                activityRef.getFb_name(),
                                activityRef.getFb_picture(),
                                mActivity.getFacebookComment(),
                                mContext);
            }
        } else {
            setResultData(null);
        }
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof UploadRouteActivityJob) {
            // Two jobs are equal when their activities are equal; if the other job's activity is
            // null, the result is false.
            UploadRouteActivityJob that = (UploadRouteActivityJob) o;
            if (that.getType() != null) {
                return getType().equals(that.getType());
            }
        }
        return false;
    }
}
