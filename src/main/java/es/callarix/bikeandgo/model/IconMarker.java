/*
 * Augmented-reality marker that draws a bitmap at a route point's projected screen position, and
 * draws a left or right arrow at the screen edge when the point is off screen. It reuses the
 * inherited gpsSymbol and symbolContainer fields. drawIcon builds them lazily from the marker
 * bitmap, while drawIconArrow replaces them with arrow icons and then nulls both, so the next
 * drawIcon rebuilds the bitmap icon.
 */
package es.callarix.bikeandgo.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.objects.PaintableIcon;
import com.zenbetra.augmented_reality.ui.objects.PaintablePosition;

public class IconMarker extends Marker {

    private static final int ARROW_SIZE = 36;
    /**
     * Static scratch buffer shared by every IconMarker; each draw overwrites it before reading it.
     */
    private static final float[] symbolArray = new float[3];

    private Bitmap bitmap = null;
    private BGHito hito = null;

    public IconMarker(BGHito hito, int color, Bitmap bitmap) {
        // Title and coordinates come from the BGHito, and altitude is passed as 0.
        super(hito.getTitulo(), hito.getLat(), hito.getLon(), 0, color);

        this.bitmap = bitmap;
        setHito(hito);
    }

    public IconMarker(String name, double latitude, double longitude, int color, Bitmap bitmap) {
        super(name, latitude, longitude, 0, color);
        this.bitmap = bitmap;
        // At this point hito refers to the field, which is still null. Markers built this way
        // carry no BGHito, and getHito returns null.
        IconMarker.this.setHito(hito);

    }

    @Override
    public void drawIcon(Canvas canvas) {
        if (gpsSymbol == null) {
            // The icon is drawn at 96x96 whatever the bitmap's own size.
            gpsSymbol = new PaintableIcon(this.bitmap, 96, 96);
        }
        symbolXyzRelativeToCameraView.get(symbolArray);
        if (symbolContainer == null) {
            symbolContainer = new PaintablePosition(gpsSymbol, symbolArray[0], symbolArray[1], 0,
                    1);
        } else {
            symbolContainer.set(gpsSymbol, symbolArray[0], symbolArray[1], 0, 1);
        }
        symbolContainer.paint(canvas);
    }

    @Override
    protected synchronized void drawIconArrow(Canvas canvas) {

        symbolXyzRelativeToCameraView.get(symbolArray);
        float x = symbolArray[0];
        float y = symbolArray[1];
        float z = symbolArray[2];
        // If x is past the camera width with z below 0, or x is below 0 with z above 0, a right
        // arrow is drawn at width minus 18. If x and z are both above 0 or both below 0, a left
        // arrow is drawn at x = 18. If neither case matches, for example when z is 0, gpsSymbol
        // stays as it was.
        if ((x > cam.getWidth() && z < 0) || (x < 0 && z > 0)) {
            // rightArrow, face right
            x = cam.getWidth() - ARROW_SIZE / 2;
            gpsSymbol = new PaintableIcon(LocalDataSource.rightArrow, ARROW_SIZE, ARROW_SIZE);
        } else if ((x > 0 && z > 0) || (x < 0 && z < 0)) {
            // leftArrow, face left
            x = ARROW_SIZE / 2;
            gpsSymbol = new PaintableIcon(LocalDataSource.leftArrow, ARROW_SIZE, ARROW_SIZE);
        }
        // y is clamped to the range from 18 to height minus 36; for example, with a height of 800,
        // a y of 900 becomes 764.
        if (y > cam.getHeight() - ARROW_SIZE) {
            y = cam.getHeight() - ARROW_SIZE;
        } else if (y < ARROW_SIZE / 2) {
            y = ARROW_SIZE / 2;
        }
        if (gpsSymbol != null) {
            symbolContainer = new PaintablePosition(gpsSymbol, x, y, 0, 1);
            symbolContainer.paint(canvas);
        }
        // Nulling both fields makes drawIcon rebuild its bitmap icon instead of repainting an
        // arrow.
        symbolContainer = null;
        gpsSymbol = null;
    }

    public BGHito getHito() {
        return hito;
    }

    public void setHito(BGHito hito) {
        this.hito = hito;
    }
}
