/*
 * Binds competition results, one BGRouteActivity per row, into rows of
 * routes_competicion_layout_row showing position, author nickname, short date, approximate time
 * and an avatar thumbnail. getView takes the row view from the superclass and caches its child
 * views in a RoutesCompeticiones holder kept in the view tag. It then fills the text fields and
 * ends by either requesting the avatar from PhotosRenderer or showing a local placeholder.
 */
package es.callarix.bikeandgo.routes.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.http.imageloader.PhotosRenderer;

import java.text.DateFormat;
import java.text.NumberFormat;

public class CompeticionesAdapter extends FilteredArrayAdapter<BGRouteActivity> {
    private NumberFormat nf = NumberFormat.getInstance();
    private DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT);

    public CompeticionesAdapter(Context context) {
        super(context, R.layout.routes_competicion_layout_row, R.id.nickname);
        nf.setMaximumFractionDigits(1);
    }

    /**
     * Both return points come after the text fields are filled, so the avatar branch decides only
     * which image the row ends with.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        BGRouteActivity row = getItem(position);

        RoutesCompeticiones cont;
        // The holder is built only when no recycled view was passed in; a recycled view already
        // carries its holder in the tag, so the lookups by id run once per row view.
        if (convertView == null) {
            cont = new RoutesCompeticiones();
            cont.posicion = v.findViewById(R.id.posicion);
            cont.nickname = v.findViewById(R.id.nickname);
            cont.fecha = v.findViewById(R.id.date);
            cont.time = v.findViewById(R.id.time);
            cont.photo = v.findViewById(R.id.foto);
            v.setTag(cont);
        } else {
            cont = (RoutesCompeticiones) v.getTag();
        }

        if (row != null) {
            // The time is cleared to an empty string when the duration is absent, so a recycled
            // row does not keep the previous entry's time.
            if (row.getDuration() != null) {
                cont.time.setText(Utils.getTimeStrAproxSegundos(row.getDuration()));
            } else {
                cont.time.setText("");
            }
        }

        if (row.getCreated_at() != null) {
            cont.fecha.setText(sdf.format(row.getCreated_at()));
        } else {
            cont.fecha.setText("");
        }

        try {
            cont.posicion.setText(String.valueOf(row.getPosicion()));
        } catch (Exception ex) {
            ex.toString();
        }
        BGUser autor = row.getAutor();
        if (autor != null) {
            cont.nickname.setText(autor.getUsername());
            if (autor.getAvatar() != null && autor.getAvatar().getThumb() != null
                    && autor.getAvatar().getThumb().getUrl() != null) {
                // The thumbnail path is resolved through DataModel.getServerFileUrl and requested
                // at 80 by 80 without fade; returning here skips the placeholder below.
                String avatar_url = DataModel.get(getContext()).getServerFileUrl(autor.getAvatar().getThumb().getUrl());
                PhotosRenderer.PictureParams params = new PhotosRenderer.PictureParams(avatar_url, 80, 80);
                params.setFade(false);
                PhotosRenderer.get(getContext()).renderView(cont.photo, params);
                return v;
            }
        }
        // Reached when there is no author or no thumbnail URL. The image view goes to discardTask
        // before the placeholder is set, since a recycled view may still be tied to an earlier
        // row's avatar request.
        PhotosRenderer.get(getContext()).discardTask(cont.photo);
        cont.photo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.user_foto_mediano));
        return v;
    }

    class RoutesCompeticiones {
        TextView posicion;
        TextView nickname;
        TextView time;
        TextView fecha;
        ImageView photo;
    }
}
