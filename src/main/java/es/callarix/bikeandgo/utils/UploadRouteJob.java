/*
 * Uploads one recorded route in stages on a background thread. It ensures a GPX file exists, saves
 * the RouteFile as JSON to a job file, and sizes progress from the GPX and milestone images. It
 * then resolves the start and end provinces and countries, and uploads the route, each milestone
 * and finally the activity through DataModel. Server ids are written back into the RouteFile, and
 * the job file is rewritten after each success, so items that already carry an id are skipped on a
 * later run. A failure raises IllegalStateException, and social sharing happens only after full
 * success.
 */
package es.callarix.bikeandgo.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.BGProvincia;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.RouteFile;
import es.callarix.bikeandgo.model.WServerResult;
import es.callarix.bikeandgo.share.ShareUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UploadRouteJob extends UploadTypeJob<BGRoute> {

	private Context context;
	/**
	 * Route bundle being uploaded; backgroundOperation sets its ids, provinces, countries and temp
	 * paths in place.
	 */
	private RouteFile mFile;
	
	public UploadRouteJob(Context context, DataModel model, RouteFile file) {
		// Passing the runtime class of the file makes generateTypeFile serialize the whole
		// RouteFile with Gson as that class.
		super(context, model, file.getClass());
		this.context=context;
		this.mFile = file;
	}
	
	@Override
	public BGRoute getType() {
		// The route inside the file is what equals compares.
		return mFile.getRoute();
	}

	public RouteFile getFile() {
		return mFile;
	}
	
	/**
	 * Realiza la operacion de subida, sincronizando primero la ruta con el servicio REST, 
	 * y posteriormente los hitos y por ultimo la actividad
	 */
	@Override
	public void backgroundOperation() {
		
		currentUploadInfo= context.getString(R.string.text_uploading_route);
		//1: Upload gpx
		File gpx = null;
		//Existe un fichero de ruta temporal?
		if (mFile.getRoute().getGpx().getTempFilePath() != null) {
			// Reusing the stored temp path avoids regenerating the GPX when the job runs again.
			gpx = new File(mFile.getRoute().getGpx().getTempFilePath());
		} else {
			gpx = Utils.crearUploadFile(mContext, "gpx_", ".gpx");
			generateGPX(mFile.getRoute().getGpx(), gpx);
			// Storing the path lets the next generateTypeFile record it, so a later run takes the
			// branch above.
			mFile.getRoute().getGpx().setTempFilePath(gpx.getAbsolutePath());
		}

		//2: Upload Route
		currentUploadInfo= context.getString(R.string.text_uploading_gpx);
		File routeFile = null;
		// The first run creates the job file and remembers its path; later runs overwrite that
		// same file, keeping one saved copy per route.
		if (mFile.getJobFilePath() == null) {
			routeFile = Utils.crearUploadFile(mContext, "route_", ".dat");
			mFile.setJobFilePath(routeFile.getAbsolutePath());
		} else {
			routeFile = new File (mFile.getJobFilePath());
		}

		generateTypeFile(mFile, routeFile);
		//Calculamos el tamanyo total de ficheros a enviar
		if (gpx.exists()) {
			// The total starts at the GPX size and grows by each milestone file that exists;
			// missing files add nothing. For example, a 40,000-byte GPX and two 100,000-byte
			// images give 240,000.
			setTotalBytes(gpx.length());
		}
		//Los hitos
		ArrayList<BGHito> hitos = mFile.getRoute().getHitos();
		long size = hitos.size();
		Log.d("goose","TOTAL hitos:"+size);
		for (int i = 0; i < size; i++) {
			BGHito hito = hitos.get(i);
			File hitoFile = new File(hito.getTempFilePath());
			if (hitoFile.exists()) {
				setTotalBytes(getTotalBytes() + hitoFile.length());
			}
		}
		WServerResult<BGRoute> routeResult = new WServerResult<BGRoute>();
		
		// Busqueda de provincias
		currentUploadInfo= context.getString(R.string.text_obtaining_province);
		// Repeats the lookup until both province ids are set or the job is cancelled. Ids already
		// present are kept, and the job file is saved after each pass.
		do {
			
			BGProvincia[] data = Utils.getAdressFromLoc(mFile.getRoute().getGpx().getFirstLocation(), mFile.getRoute().getGpx().getLastLocation(), mContext);
			
			Log.d("DEBUG", "obtaining provinces... provinces==" +data);
		
			if ((mFile.getRoute().getProvincia_inicio_id() == null) && (data[0] != null)) {
				mFile.getRoute().setProvincia_inicio_id(data[0].getId());
			}
			if ((mFile.getRoute().getProvincia_destino_id() == null) && (data[1] != null)) {
				mFile.getRoute().setProvincia_destino_id(data[1].getId());
			}
			generateTypeFile(mFile, routeFile);

		} 
		
		while ((mFile.getRoute().getProvincia_destino_id() == null || mFile.getRoute().getProvincia_inicio_id() == null) && ! isCanceled);
		
		/*Obtain country of routes.*/
		try {
			 // The country id falls back to 0 when the lookup throws, so the route always gets a
			 // start country value; the end country below works the same way.
			 Integer PaisInicio = new Integer(0);
							 PaisInicio = Utils.getCountryId(mFile.getRoute().getGpx().getFirstLocation().getLongitude(),mFile.getRoute().getGpx().getFirstLocation().getLatitude(), mContext);
							 mFile.getRoute().setPais_inicio_id(PaisInicio);
		} catch (Exception e) {
							 mFile.getRoute().setPais_inicio_id(0);
		}
		
		try {
			 Integer PaisFin = new Integer(0);
							 PaisFin = Utils.getCountryId(mFile.getRoute().getGpx().getLastLocation().getLongitude(),mFile.getRoute().getGpx().getLastLocation().getLatitude(), mContext);
							 mFile.getRoute().setPais_destino_id(PaisFin);
		} catch (Exception e) {
							 mFile.getRoute().setPais_destino_id(0);
		}		
		
		currentUploadInfo= context.getString(R.string.text_uploading_route);
		boolean isOk = true;
		
		Long routeId = mFile.getRoute().getId();
		//Existe un id. Si id==null hay que probar a enviar la ruta
		if (routeId == null) {
			BGRoute resRoute = null;
			if (!isCanceled) {
				// Skipped when cancelled, which leaves resRoute null so the job is marked failed.
				routeResult = mModel.uploadRoute(this);
				resRoute = routeResult.getResponseData();
			}
			if (resRoute != null) {
				// The activity start is the server creation time shifted by the Date's timezone
				// offset converted to milliseconds; an offset of -60 minutes subtracts 3,600,000
				// ms.
				mFile.getActivity().setInicio(
						new Date(resRoute.getCreated_at().getTime()
								+ resRoute.getCreated_at().getTimezoneOffset()
								* 60 * 1000));
				// La ruta se subio OK
				routeId = resRoute.getId();
				mFile.getRoute().setId(routeId);
				mFile.getRoute().copyShareInfo(resRoute);
				// Saving now records the route id, so a later failure does not resend the route.
				generateTypeFile(mFile, routeFile);
			} else {
                isOk = false;
			}
		} else {
			setBytesUploaded(gpx.length());
		}

		// Milestones and the activity need the route id, so nothing more is uploaded when the
		// route upload failed.
		if (routeId != null) {
			boolean isUploaded = false;
			Log.d("goose"  , "upload hitos:"+size);
			for (int i = 0; i < size; i++) {
				Log.d("goose"  , "uploading hito:" +i+ " de "+ size);
				currentUploadInfo = context.getString(R.string.text_uploading_milestone) + " " + (i + 1);
				BGHito hito = hitos.get(i);
				// Milestones that already have an id are on the server and are not resent.
				if (hito.getId() == null) {
					WServerResult<BGHito> resHito = null;
					if (!isCanceled) {
						resHito = mModel.uploadHito(hito, routeId, this);
					}
					if (resHito != null && resHito.getResponseData() != null) {
						hito.setId(resHito.getResponseData().getId());
						//Salvamos la version.Si habia un error en upload en este lo arreglamos
						generateTypeFile(mFile, routeFile);
						isUploaded = true;
					} else {
						isOk = false;
						isUploaded = false;
					}
				}
				//Solo hay un hito temporal que hay que borrar tras la subida
				// id==null -> no existe id en el servidor-> habia un fallo en local 
				// no se ha subido al servidor. Hay que aumentar los bytesUpload con su tamanyo
				File hitoFile = new File(hito.getTempFilePath());
				// An uploaded milestone's temp image is deleted; otherwise its size is added to
				// the uploaded count so progress still reaches the total.
				if (hitoFile.exists()) {
					if (isUploaded) {
						hitoFile.delete();
					} else {
						setBytesUploaded(getBytesUploaded()
								+ hitoFile.length());
					}
				}
			}
			// The activity is uploaded only when every earlier step succeeded.
			if (mFile.getActivity() != null && isOk) 
			{
				mFile.getActivity().setRuta_id(routeId);
				// The end time is the start plus the estimated time multiplied by 1000, so a value
				// of 3600 puts the end one hour after the start.
				mFile.getActivity().setFin(new Date(mFile.getActivity().getInicio().getTime() + mFile.getRoute().getTiempo_estimado().longValue()*1000 ));
				currentUploadInfo = context.getString(R.string.text_uploading_activity);
				// Setting the same value again only triggers a pool status notification.
				setBytesUploaded(getBytesUploaded());
				
				//Subimos la actividad
				UploadRouteActivityJob routeActivityJob = new UploadRouteActivityJob(context, mModel, mFile, mFile);
                routeActivityJob.setShare(false);
				// Runs the activity upload on this same thread; a null result marks the whole job
				// as failed.
				routeActivityJob.backgroundOperation(); 
				if ( routeActivityJob.getResultData() == null)
					isOk = false;
				else
					generateTypeFile(mFile, routeFile);
			}
		}
		setBytesUploaded(getBytesUploaded());
		// On failure the job file is kept with whatever ids were saved, and the exception reports
		// the error to the caller.
		if (!isOk) {
			setResultData(null);
			throw new IllegalStateException("Problems uploading file");
		} else
			setResultData(routeResult);
		
		//Borramos el fichero temporal
		routeFile.delete();

		// Sharing runs only once the upload has fully succeeded and the job file is removed.
		if (mFile.isTwitterShare()) {
			currentUploadInfo = mContext.getString(R.string.text_uploading_twitter);
			ShareUtils.shareToTwitter(mFile.getRoute().getTw_text(), mContext);
		}
		if (mFile.isFacebookShare()) {
			currentUploadInfo = mContext.getString(R.string.text_uploading_facebook);
			ShareUtils.shareToFacebook(mFile.getRoute().getFb_caption(), mFile.getRoute().getFb_description(), 
					mFile.getRoute().getFb_properties(), mFile.getRoute().getFb_link(), mFile.getRoute().getFb_name(), 
					mFile.getRoute().getFb_picture(), mFile.getFacebookComment(), mContext);
		}
		currentUploadInfo = context.getString(R.string.text_uploading_finish);
	}

	@Override
	public boolean equals(Object o) {
		boolean isEq = false;

		// Jobs compare by their routes; when either route is null, two UploadRouteJob instances
		// count as equal.
		if (o instanceof UploadRouteJob) {
			UploadRouteJob item = (UploadRouteJob) o;
			isEq = getType() != null && item.getType() != null ? getType()
					.equals(item.getType()) : true;
		}
		return isEq;
	}

	/**
	 * Packs the job JSON and each milestone image (named hito0.jpg, hito1.jpg, and so on) into a
	 * timestamped zip in app-private storage, then offers it through a send chooser. I/O errors
	 * are only printed.
	 */
	@Deprecated
	public void reportStatus(){
		File file = new File("route_"+System.currentTimeMillis() + ".zip");
		
		try {
			ZipOutputStream out = new ZipOutputStream(context.openFileOutput(file.getPath(), Context.MODE_PRIVATE));
			File routeFile = null;
			if (mFile.getJobFilePath() == null) {
				routeFile = Utils.crearUploadFile(mContext, "route_", ".json");
				mFile.setJobFilePath(routeFile.getAbsolutePath());
			} else {
				routeFile = new File (mFile.getJobFilePath());
			}

			generateTypeFile(mFile, routeFile);
		
			out.putNextEntry(new ZipEntry(routeFile.getName()));
			FileInputStream in = new FileInputStream(routeFile.getPath());
			copyFile(in, out);
			out.closeEntry();
			
			try {
				in.close();
			} catch (IOException e) {}
			
			ArrayList<BGHito> hitos = mFile.getRoute().getHitos();
			long size = hitos.size();
			Log.d("goose","TOTAL hitos:"+size);
			for (int i = 0; i < size; i++) {
				BGHito hito = hitos.get(i);
				File hitoFile = new File(hito.getTempFilePath());
				out.putNextEntry(new ZipEntry("hito"+i+".jpg"));
				in = new FileInputStream(hitoFile.getAbsolutePath());
				copyFile(in, out);
				out.closeEntry();
			}
			out.close();

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bike&Go Report");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "Bike&Go Report");
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(file.getAbsolutePath()));
			emailIntent.setType("image/jpg");

			context.startActivity(Intent.createChooser(emailIntent, "SendMail"));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
