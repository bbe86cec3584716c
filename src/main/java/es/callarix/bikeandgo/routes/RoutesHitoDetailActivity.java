/*
 * Shows one route milestone (BGHito) from the param_hito extra: its title, an optional
 * description, a category label, the kilometre mark and a photo. An unsaved milestone (null id
 * with a temp file) gets its photo decoded locally by the inline renderer, and a saved one loads
 * it from the server URL through PhotosRenderer. A zoom control opens the full image. Tapping the
 * map opens DrawRouteActivity unless a route is running. The edit menu item, enabled by the edit
 * extra, opens CreateNewMilestoneActivity, and both return paths may replace hito and call
 * showHitoInfo to redraw.
 */
package es.callarix.bikeandgo.routes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.DrawRouteActivity;
import es.callarix.bikeandgo.common.ImageViewActivity;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.go.CreateNewMilestoneActivity;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.bikeandgo.widgets.LoadingImageView;
import es.callarix.http.imageloader.PhotosRenderer;
import es.callarix.http.imageloader.ViewRenderer;

import java.io.File;
import java.text.NumberFormat;

public class RoutesHitoDetailActivity extends ContextualFragmentActivity {

    /**
     * Target size given to both photo loaders; onCreate sets both to 0 and nothing shown here
     * changes them.
     */
    protected int mWidth;
    protected int mHeight;

    /**
     * Request code for the map screen; REQUEST_UPDATE below is the one for the edit screen.
     */
    protected static final int MAP_VIEW = 0;
    private static final int REQUEST_UPDATE = 1;
    protected BGHito hito;
    private TextView titulo, categoria, km;
    private TextView texto;
    private View foto;
    private View zoom;
    /**
     * From the route_preview extra; when true, the map tap finishes this screen instead of opening
     * DrawRouteActivity.
     */
    protected boolean preview;
    /**
     * True when RouteSingleton held a current route at creation; the map view then gets no click
     * listener at all.
     */
    private boolean running;

    @Override
    protected void onCreate(final Bundle arg0) {
        super.onCreate(arg0);
        mWidth = 0;
        mHeight = 0;

        setContentView(R.layout.routes_hito_detail);

        // Without the param_hito extra there is nothing to show, so the activity finishes at once.
        if (getIntent().hasExtra("param_hito")) {
            hito = (BGHito) getIntent().getExtras().get("param_hito");
            preview = getIntent().getBooleanExtra("route_preview", false);
            if (RouteSingleton.getInstance().getCurrentRoute() != null)
                running = true;

            titulo = (TextView) findViewById(R.id.titulo);

            categoria = (TextView) findViewById(R.id.hito_type);

            texto = (TextView) findViewById(R.id.texto_hito_detail);

            km = (TextView) findViewById(R.id.km_detail);
            foto = findViewById(R.id.foto);
            zoom = findViewById(R.id.zoom_foto);

            showHitoInfo();
            Log.d("goose", "foto renderer called");
            zoom.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(RoutesHitoDetailActivity.this, ImageViewActivity.class);
                    // A milestone with a server image opens its full-size URL; otherwise the local
                    // temp file path is sent instead.
                    if (hito.getImagen() != null) {
                        String url = DataModel.get(RoutesHitoDetailActivity.this).getServerFileUrl(hito.getImagen().getCompleto().getUrl());
                        i.putExtra("fileUrl", url);
                    } else {
                        i.putExtra("filepath", hito.getTempFilePath());

                    }
                    startActivity(i);
                }
            });

            if (!running) {
                findViewById(R.id.mapa_hito).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (!preview) {
                            Intent i = new Intent(RoutesHitoDetailActivity.this, DrawRouteActivity.class);
                            i.putExtra("param_hito", hito);
                            i.putExtra("route_preview", true);
                            startActivityForResult(i, MAP_VIEW);
                        } else {
                            RoutesHitoDetailActivity.this.finish();
                        }
                    }
                });
            }
        } else {
            finish();
        }
    }

    /**
     * Decodes local photo files for unsaved milestones: prepare does nothing, render reads the
     * file path at mWidth by mHeight, and update sets the bitmap only on LoadingImageView targets.
     */
    private ViewRenderer<String, Bitmap> mRenderer = new ViewRenderer<String, Bitmap>(1, 1, false, 1) {

        @Override
        protected void prepare(View view, String data, int immediatePassHint) {

        }

        @Override
        protected Bitmap render(String data, int immediatePassHint) {

            File f = new File(data);
            Bitmap bitmapSizedFromData = null;
            try {
                // Decode errors are logged and swallowed, so render returns null and update leaves
                // the view unchanged.
                bitmapSizedFromData = Utils.getBitmapSizedFromData(f, mWidth, mHeight);
            } catch (Exception e) {
                Log.d("goose", "Error con File=" + data);
                e.printStackTrace();
            }

            return bitmapSizedFromData;
        }

        @Override
        protected void update(View view, Bitmap renderedData, int immediatePassHint) {
            if ((view instanceof LoadingImageView) && (renderedData != null)) {
                BitmapDrawable d = new BitmapDrawable(renderedData);
                d.setBounds(0, 0, renderedData.getWidth(), renderedData.getHeight());
                ((LoadingImageView) view).setImageBitmap(renderedData);
            }
        }
    };

    private void showHitoInfo() {
        titulo.setText(hito.getTitulo());
        // A null or empty description hides the whole description layout, not just the text.
        if (!TextUtils.isEmpty(hito.getDescripcion())) {
            findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
            texto.setText(hito.getDescripcion());
        } else {
            findViewById(R.id.description_layout).setVisibility(View.GONE);
        }


        String categoria = null;
        // The two resource arrays are parallel, so index i of the ids matches index i of the
        // labels. For example, if the milestone's id is found at index 2, the label shown is
        // categorias_values[2] in upper case.
        int[] categoria_ids = getResources().getIntArray(R.array.categorias_ids);
        CharSequence[] categorias = getResources().getTextArray(R.array.categorias_values);
        if (hito.getCategoria_id() != null) {
            for (int i = 0; i < categorias.length; i++) {
                if (hito.getCategoria_id().intValue() == categoria_ids[i]) {
                    categoria = categorias[i].toString();
                    break;
                }
            }
            this.categoria.setText(categoria == null ? "" : categoria.toUpperCase());
        } else {
            this.categoria.setText("");
        }
        // Allows at most two fraction digits, uses no grouping and follows the locale's decimal
        // separator, so 1234.567 is shown as "Km 1234.57", or "Km 1234,57" in a comma locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(false);

        km.setText("Km " + nf.format(hito.getPunto_km()));

        // A null id with a temp path marks a milestone not yet saved, so its photo comes from the
        // local file. Otherwise the server image URL is used, and with no image both the photo and
        // the zoom control are hidden.
        if (hito.getId() == null && hito.getTempFilePath() != null) {
            mRenderer.renderView(foto, hito.getTempFilePath());
        } else {
            if (hito.getImagen() != null && hito.getImagen().getUrl() != null) {

                String url = DataModel.get(this).getServerFileUrl(hito.getImagen().getUrl());

                PhotosRenderer.PictureParams params = new PhotosRenderer.PictureParams(url, mWidth, mHeight);
                PhotosRenderer.get(this).renderView(foto, params);
            } else {
                foto.setVisibility(View.GONE);
                zoom.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MAP_VIEW:
                if (resultCode == Activity.RESULT_OK) {
                    // The returned milestone replaces the current one only when getId() compares
                    // unequal, which triggers a redraw.
                    if (data.getExtras().containsKey("param_hito")) {
                        BGHito tempHito = (BGHito) data.getSerializableExtra("param_hito");
                        if (tempHito.getId() != hito.getId()) {
                            hito = tempHito;
                            showHitoInfo();
                        }
                    }
                }
                break;
            case REQUEST_UPDATE:
                if (resultCode == Activity.RESULT_OK) {
                    // If the result carries a milestone, it replaces hito and the screen redraws.
                    // An OK result without one finishes this screen with RESULT_OK as well,
                    // passing the outcome on to its caller.
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("param_hito")) {
                        hito = (BGHito) data.getSerializableExtra("param_hito");
                        showHitoInfo();
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only ever makes the edit item visible; without the edit extra it keeps whatever
        // visibility the menu already gave it.
        if (getIntent().getBooleanExtra("edit", false)) {
            menu.findItem(R.id.menu_edit).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                Intent i = new Intent(this, CreateNewMilestoneActivity.class);
                i.putExtra("param_hito", hito);
                startActivityForResult(i, REQUEST_UPDATE);
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }
        // Returns true for every item, including items handed to the superclass.
        return true;
    }
}
