/*
 * Fills routes_historico_layout_row rows from BGActividad entries with distance in km, approximate
 * duration, short creation date, user nickname and avatar. getView reuses the child-view holder
 * cached in the view tag and reads distance and time from the nested activity object. It finishes
 * with either a PhotosRenderer avatar request or the local placeholder image.
 */
package es.callarix.bikeandgo.routes.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGActividad;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.http.imageloader.PhotosRenderer;

import java.text.DateFormat;
import java.text.NumberFormat;

public class HistoricoAdapter extends FilteredArrayAdapter<BGActividad> {
    /**
     * Shows kilometres with at most one fraction digit and grouping left on, so 1234567 metres
     * appears as 1234.6 with the locale's thousands separator, for example 1,234.6.
     */
    private NumberFormat nf = NumberFormat.getInstance();
    private DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT);

    public HistoricoAdapter(Context context) {
        super(context, R.layout.routes_historico_layout_row, R.id.nickname);
        nf.setMaximumFractionDigits(1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        BGActividad row = getItem(position);

        RoutesHistoric cont;
        // A fresh row gets a new holder stored in its tag; a recycled row reads the holder back,
        // so the findViewById calls happen once per row view.
        if (convertView == null) {
            cont = new RoutesHistoric();
            cont.km = (TextView) v.findViewById(R.id.km);
            cont.nickname = (TextView) v.findViewById(R.id.nickname);
            cont.fecha = (TextView) v.findViewById(R.id.date);
            cont.time = (TextView) v.findViewById(R.id.time);
            cont.photo = (ImageView) v.findViewById(R.id.foto);
            v.setTag(cont);
        } else {
            cont = (RoutesHistoric) v.getTag();
        }

        // Distance and duration come from the nested activity, not the row itself. Distancia is
        // divided by 1000, so 8460 becomes 8.46 and is shown as 8.5.
        if (row.getActividad() != null) {
            if (row.getActividad().getDistancia() != null) {
                cont.km.setText(nf.format(row.getActividad().getDistancia().doubleValue() / 1000d));
            }
            if (row.getActividad().getDuration() != null) {
                cont.time.setText(Utils.getTimeStrAprox(row.getActividad().getDuration()));
            }
        }

        if (row.getCreated_at() != null) {
            cont.fecha.setText(sdf.format(row.getCreated_at()));
        }

        BGUser user = row.getUser();
        if (user != null) {
            cont.nickname.setText(user.getUsername());
            if (user.getAvatar() != null && user.getAvatar().getThumb() != null
                    && user.getAvatar().getThumb().getUrl() != null) {
                // The thumbnail path is resolved through DataModel.getServerFileUrl and loaded at
                // 80 by 80 without fade; the early return keeps the placeholder from overwriting
                // it.
                String avatar_url = DataModel.get(getContext()).getServerFileUrl(user.getAvatar().getThumb().getUrl());
                PhotosRenderer.PictureParams params = new PhotosRenderer.PictureParams(avatar_url, 80, 80);
                params.setFade(false);
                PhotosRenderer.get(getContext()).renderView(cont.photo, params);
                return v;
            }
        }
        // Reached without a user or thumbnail URL. The image view is passed to discardTask before
        // the placeholder drawable is set, because a recycled view may still be bound to an
        // earlier avatar request.
        PhotosRenderer.get(getContext()).discardTask(cont.photo);
        cont.photo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.user_foto_mediano));
        return v;
    }

    class RoutesHistoric {
        TextView km;
        TextView nickname;
        TextView time;
        TextView fecha;
        ImageView photo;
    }
}
