/*
 * Binds ranking entries to list rows, showing each entry's position, user name, value with a unit
 * chosen by ranking type, and the user's avatar thumbnail. Each row's child views are looked up
 * once and cached in a RankingContainer tag, so recycled rows skip findViewById. The current
 * user's own row is drawn in a highlight colour while every other row is drawn in bold.
 */
package es.callarix.bikeandgo.rankings.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRanking;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;
import es.callarix.http.imageloader.PhotosRenderer;

public class RankingAdapter extends FilteredArrayAdapter<BGRanking> {

	LayoutInflater mInflater;

	private Context contexto;

	/**
	 * The layout and the R.id.valor text view are handed to the parent adapter, which builds or
	 * reuses the row that getView then decorates.
	 */
	public RankingAdapter(Context context) {
		// Call the ArrayAdapter's constructor to do the initial magic
		super(context, R.layout.ranking_list_row_todos_amigos, R.id.valor);

		this.contexto = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String UnidadDeMedida = "";

		// The parent supplies the row view, so the tag is null only on a freshly built row and set
		// on a recycled one.
		View v = super.getView(position, convertView, parent);
		RankingContainer cont = (RankingContainer) v.getTag();
		if (cont == null) {
			cont = new RankingContainer();
			cont.valor = (TextView) v.findViewById(R.id.valor);
			cont.posicion = (TextView) v.findViewById(R.id.posicion);
			cont.usuario = (TextView) v.findViewById(R.id.usuario);
			cont.ranking_icon = (ImageView) v.findViewById(R.id.ranking_icon);
			cont.photo = (ImageView) v.findViewById(R.id.foto);
			v.setTag(cont);
		}

		BGRanking ranking = getItem(position);
		// With a null item the row is returned as the parent produced it, and none of the fields
		// below are touched.
		if (ranking != null) {
			
			cont.ranking_icon.setImageResource(R.drawable.flecha);
			BGUser mUser = DataModel.get(contexto).getCurrentUser();

			// A tipo other than these three leaves UnidadDeMedida empty, so the value renders as,
			// for example, "12 " with only a trailing space. For "velocidad_media" and a value of
			// 18.5 the text becomes "18.5 km/h.".
			if (ranking.getTipo().equals("km_recorridos")) {
				UnidadDeMedida = "km.";
			} else if (ranking.getTipo().equals("velocidad_media")) {
				UnidadDeMedida = "km/h.";
			} else if (ranking.getTipo().equals("tiempo_dedicado")) {
				UnidadDeMedida = "h.";
			}

			// The current user is compared with the entry's user through equals, and a match takes
			// the coloured branch.
			if (mUser.equals(ranking.getUser())) {
				// COLOR
				SpannableStringBuilder usuario = new SpannableStringBuilder(
						ranking.getUsername());

				ForegroundColorSpan fcsUsuario = new ForegroundColorSpan(
						Color.rgb(0, 198, 218));

				// The span covers the whole text. EXCLUSIVE_INCLUSIVE only differs from the bold
				// branch's flag when text is later inserted at the end, which never happens here.
				usuario.setSpan(fcsUsuario, 0, usuario.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				cont.usuario.setText(usuario, TextView.BufferType.SPANNABLE);
				

				SpannableStringBuilder posicion = new SpannableStringBuilder(
						ranking.getPosicion().toString());

				ForegroundColorSpan fcsPosicion = new ForegroundColorSpan(
						Color.rgb(0, 198, 218));

				posicion.setSpan(fcsPosicion, 0, posicion.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				cont.posicion.setText(posicion, TextView.BufferType.SPANNABLE);
				

				SpannableStringBuilder valor = new SpannableStringBuilder(
						ranking.getValor() + " " + UnidadDeMedida);

				ForegroundColorSpan fcsValor = new ForegroundColorSpan(
						Color.rgb(0, 198, 218));

				valor.setSpan(fcsValor, 0, valor.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				cont.valor.setText(valor, TextView.BufferType.SPANNABLE);
			} else {

				//NEGRITA

				SpannableStringBuilder usuario = new SpannableStringBuilder(
						ranking.getUsername());

				usuario.setSpan(new StyleSpan(Typeface.BOLD), 0,
						usuario.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				cont.usuario.setText(usuario, TextView.BufferType.SPANNABLE);

				SpannableStringBuilder posicion = new SpannableStringBuilder(
						ranking.getPosicion().toString());

				posicion.setSpan(new StyleSpan(Typeface.BOLD), 0,
						posicion.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				cont.posicion.setText(posicion, TextView.BufferType.SPANNABLE);

				SpannableStringBuilder valor = new SpannableStringBuilder(
						ranking.getValor() + " " + UnidadDeMedida);

				valor.setSpan(new StyleSpan(Typeface.BOLD), 0, valor.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				cont.valor.setText(valor, TextView.BufferType.SPANNABLE);
			}

			// PHOTOS
			BGUser user = ranking.getUser();
			// When the entry has no user, the photo view is left untouched, so a recycled row
			// keeps the image it already had.
			if (user != null) {
				if (user.getAvatar() != null
						&& user.getAvatar().getThumb() != null
						&& user.getAvatar().getThumb().getUrl() != null) {
					String url = DataModel.get(getContext()).getServerFileUrl(
							user.getAvatar().getThumb().getUrl());
					PhotosRenderer.PictureParams params = new PhotosRenderer.PictureParams(url, 60, 60);
					params.setFade(false);
					PhotosRenderer.get(getContext()).renderView(cont.photo,
							params);
				} else {
					// The render task tied to this view is discarded before the placeholder is
					// set. This stops an image requested for an earlier row from replacing the
					// placeholder.
					PhotosRenderer.get(getContext()).discardTask(cont.photo);
					cont.photo.setImageDrawable(getContext().getResources()
							.getDrawable(R.drawable.user_foto_mediano));
				}
			}
		}

		return v;
	}

	/**
	 * ViewHolder pattern for fast recycling of view when scrolling through very
	 * long lists.
	 */
	class RankingContainer {

		public TextView valor;
		public TextView posicion;
		public TextView usuario;

		public ImageView photo;

		public ImageView ranking_icon;

	}

}
