/*
 * Fills a read-only summary of the route held as RouteSingleton's fixed route: author, route type,
 * distance, bike type, country, province, estimated time, and technical and physical difficulty.
 * Bike-type and difficulty ids become labels through paired integer and text resource arrays. The
 * fragment loads nothing itself, so the singleton must already hold a route when the view is
 * created. onResume only logs a Flurry event.
 */
package es.callarix.bikeandgo.routes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.home.ProfileActivity;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.http.imageloader.PhotosRenderer;

import java.text.NumberFormat;

public class RoutesPagesDataFragment extends ITabbedFragment {

	public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.ROUTES;
	private BGRoute mCurrentRoute;

	@Override
	public BikeAndGoActivity.MainSections getSection() {
		return SECTION;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Cargamos el layout y asignamos escuchadores a los widgets que nos
		// interesen
		final View view = inflater.inflate(R.layout.route_inner_2, container,
				false);

		// Obtenemos la ruta seleccionada
		mCurrentRoute = RouteSingleton.getInstance().getFixedRoute();

		// Mostramos los datos del creador de la ruta (si lo hubiera)
		final BGUser owner = mCurrentRoute.getOwner();
		// The author block is filled only for an owner whose id is not 1; otherwise the layout's
		// own author fields stay as they are.
		if (owner != null && owner.getId() != 1 ) {
			DataModel dm = DataModel.get(getActivity());
			// The profile link is attached only when logged in; for anyone else, tapping the
			// author does nothing.
			if (dm.isLoggedIn()) {
				view.findViewById(R.id.routes_data_listview_author_field)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Creamos un intent con el perfil
								if (owner.getId() != 1) {
									Intent i = new Intent(getActivity(),
											ProfileActivity.class);
									i.putExtra("param_user",
											owner);
									startActivity(i);
								}
							}
						});
			}
			ImageView avatar = (ImageView) view
					.findViewById(R.id.routes_data_listview_author_avatar);

			// If the avatar, its thumb or the thumb's URL is missing, any pending image task for
			// this ImageView is dropped and the placeholder drawable is shown.
			if (owner.getAvatar() == null
					|| owner.getAvatar().getThumb() == null
					|| owner.getAvatar().getThumb().getUrl() == null) {

				PhotosRenderer.get(getActivity()).discardTask(avatar);
				avatar.setImageDrawable(getActivity().getResources().getDrawable(
						R.drawable.user_foto_mediano));
			} else {
				// The stored URL goes through DataModel's getServerFileUrl before being requested,
				// and the image is asked for at 50 by 50.
				String url = DataModel.get(getActivity()).getServerFileUrl(
						owner.getAvatar().getThumb().getUrl());
				PhotosRenderer.PictureParams params = new PhotosRenderer.PictureParams(url, 50, 50);
				PhotosRenderer.get(getActivity()).renderView(avatar, params);
			}

			TextView nick = (TextView) view
					.findViewById(R.id.routes_data_listview_author_nick);
			nick.setText("" + owner.getUsername());
		}

		TextView routeType = (TextView) view
				.findViewById(R.id.routes_data_listview_rtype_data);
		routeType.setText(mCurrentRoute.getTipo());

		TextView distance = (TextView) view
				.findViewById(R.id.routes_data_listview_dist_data);

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);

		// The distance is divided by 1000 to give km, with at most one decimal in the device
		// locale. For example, 12345 shows as 12.3 km, or 12,3 km with a comma separator.
		// getDistancia must not be null here.
		distance.setText(nf.format(mCurrentRoute.getDistancia().doubleValue() / 1000.0) + " km");

		TextView type = (TextView) view
				.findViewById(R.id.routes_data_listview_btype_data);
		String tipobici = null;
		// The ids and values arrays are parallel: index i of one matches index i of the other. The
		// loop runs over the values length, so ids must be at least as long. If an id repeats, the
		// last match wins.
		int tipobici_ids[] = getActivity().getResources().getIntArray(
				R.array.bicis_ids);
		CharSequence tiposbici[] = getActivity().getResources().getTextArray(
				R.array.bicis_values);
		if (mCurrentRoute.getTipobici_id() != null) {
			for (int i = 0; i < tiposbici.length; i++) {
				if (mCurrentRoute.getTipobici_id().intValue() == tipobici_ids[i])
					tipobici = tiposbici[i].toString();
			}
			type.setText(tipobici + "");
		} else
			type.setText("");

		TextView pais = (TextView) view
				.findViewById(R.id.routes_data_listview_pais_data);
		pais.setText(mCurrentRoute.getPais_origen() + "");
		// The province row is hidden when there is no province and made visible explicitly
		// otherwise.
		if (mCurrentRoute.getProvincia_origen() == null) {
			view.findViewById(R.id.routes_data_listview_content_province)
					.setVisibility(View.GONE);
		} else {
			TextView province = (TextView) view
					.findViewById(R.id.routes_data_listview_province_data);
			view.findViewById(R.id.routes_data_listview_content_province)
					.setVisibility(View.VISIBLE);
			province.setText(mCurrentRoute.getProvincia_origen() + "");
		}

		TextView time = (TextView) view
				.findViewById(R.id.routes_data_listview_time_data);
		
		
		if (mCurrentRoute.getTiempo_estimado() != null) {
		// The estimate is in seconds and is split into hours, minutes and seconds. For example,
		// 3725 gives 3725 % 60 = 5 s, (3725 / 60) % 60 = 2 m and 3725 / 3600 = 1 h, shown as "1 h
		// 2 m 5 s".
		int segundos = (int) (mCurrentRoute.getTiempo_estimado() % 60);
		int minutos = (int) ((mCurrentRoute.getTiempo_estimado() / 60) % 60);
		int horas = (int) (mCurrentRoute.getTiempo_estimado() / 3600);
		
			time.setText("" + horas + " h " + minutos + " m "+segundos+" s");
		} else {
			time.setText( "0 s");
		}

		TextView difficultyT = (TextView) view
				.findViewById(R.id.routes_data_listview_tdifficulty_data);
		String dificultadT = null;
		// Technical and physical difficulty use the same pair of resource arrays, with the same
		// id-to-label lookup as bike type.
		int dificultadT_ids[] = getActivity().getResources().getIntArray(
				R.array.rutas_dificultad_ids);
		CharSequence dificultadesT[] = getActivity().getResources().getTextArray(
				R.array.rutas_dificultad_values);
		if (mCurrentRoute.getDificultad_tecnica_id() != null) {
			for (int i = 0; i < dificultadesT.length; i++) {
				if (mCurrentRoute.getDificultad_tecnica_id()
						.intValue() == dificultadT_ids[i])
					dificultadT = dificultadesT[i].toString();
			}
		}
		difficultyT.setText("" + dificultadT);

		TextView difficultyF = (TextView) view
				.findViewById(R.id.routes_data_listview_fdifficulty_data);
		String dificultadF = null;
		int dificultadF_ids[] = getActivity().getResources().getIntArray(
				R.array.rutas_dificultad_ids);
		CharSequence dificultadesF[] = getActivity().getResources().getTextArray(
				R.array.rutas_dificultad_values);
		if (mCurrentRoute.getDificultad_fisica_id() != null) {
			for (int i = 0; i < dificultadesF.length; i++) {
				if (mCurrentRoute.getDificultad_fisica_id()
						.intValue() == dificultadF_ids[i])
					dificultadF = dificultadesF[i].toString();
			}
		}
		difficultyF.setText("" + dificultadF);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logged on every resume, not only on the first display.
		FlurryHelper
				.get()
				.FlurryTrack(
						getString(R.string.flurry_rutas_mis_rutas_buscar_ruta_datos));
	}
}
