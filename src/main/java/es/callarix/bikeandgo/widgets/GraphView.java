/*
 * Draws an elevation profile of a BGGpx track, with altitude on the Y axis against cumulative
 * distance in Km on the X axis. Data arrives through addPointsMultiple and the size through
 * onSizeChanged, and both call refreshGraphic. refreshGraphic does nothing until the view has a
 * non-zero size. It calls commonRefresh to round the altitude range, pick label steps, measure the
 * text margins and shrink height and width to the plot area, then samples the locations into path.
 * draw strokes the paths and places the axis labels with those same steps and margins, so it
 * relies on commonRefresh having run first.
 */
package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGLocation;

import java.text.NumberFormat;
import java.util.ArrayList;

public class GraphView extends View {

    /**
     * Factor on the sampling stride in refreshGraphic: at most every tenth location reaches the
     * path, and long tracks skip even more.
     */
    private static final int MIN_PIXEL_THRESOLD = 10;
    private static final float GRAPHIC_STROKE_BASE = 6f;
    private static final float TEXT_STROKE_BASE = 2f;
    private static final int INTERVAL_Y = 100;
    private static float INTERVAL_X = 5;

    private double stepX;
    private int stepY;
    private int mPathColor;
    private int mUnitsColor;
    private int mSecondaryPathColor;
    private int mTextColor;
    private Path path;
    private Paint pathPaint;
    private Path path2;
    private int intervaloPuntosX;
    private int numPuntosAltura;
    private int numPuntosDistancia;
    private Paint pathPaint2;
    private TextPaint textPaint;

    /**
     * Margins in pixels around the plot, measured from label text in commonRefresh. They are
     * static, so every instance reads the values written by the most recent refresh of any
     * GraphView.
     */
    private static int GAP_LEFT;
    private static int GAP_RIGHT;
    private static int GAP_TOP;
    private static int GAP_BOTTOM;
    private static int GAP_LEGEND_X;
    private static int GAP_LEGEND_Y;
    private static int GAP_EXTRA;

    BGGpx locs = new BGGpx();

    /**
     * Set to the view size in onSizeChanged, then narrowed by commonRefresh to the plot area
     * inside the margins and padding; the path mapping and draw read the narrowed values.
     */
    private int height = 0;
    private int width = 0;

    private double maxAltitude = 0;
    private double minAltitude = 0;
    private double maxDistancia = 0;

    private static float density;

    private NumberFormat nf;

    public GraphView(Context context) {
        this(context, null);
    }

    public GraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mPathColor = context.getResources().getColor(R.color.bg_blue);
        mSecondaryPathColor = context.getResources().getColor(R.color.bg_green);
        mTextColor = context.getResources().getColor(R.color.bg_gray_text);
        mUnitsColor = context.getResources().getColor(R.color.bg_dark_transparent_gray);
        // Colours from resources are only defaults; each XML attribute on the view overrides its
        // colour, and the TypedArray is recycled once read.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GraphView);
            mPathColor = a.getColor(R.styleable.GraphView_lineColor, mPathColor);
            mSecondaryPathColor = a.getColor(R.styleable.GraphView_secondaryLineColor, mSecondaryPathColor);
            mTextColor = a.getColor(R.styleable.GraphView_legendColor, mTextColor);
            mUnitsColor = a.getColor(R.styleable.GraphView_unitsColor, mUnitsColor);
            a.recycle();
        }

        nf = NumberFormat.getInstance();
        // Grouping is off, so 1500 m prints as 1500 with no separator.
        nf.setGroupingUsed(false);


        path = new Path();
        path2 = new Path();

        density = getResources().getDisplayMetrics().density;

        pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeWidth(GRAPHIC_STROKE_BASE * density);
        pathPaint.setColor(mPathColor);

        pathPaint2 = new Paint();
        pathPaint2.setAntiAlias(true);
        pathPaint2.setStyle(Paint.Style.STROKE);
        pathPaint2.setStrokeJoin(Paint.Join.ROUND);
        pathPaint2.setStrokeCap(Paint.Cap.ROUND);
        pathPaint2.setStrokeWidth(GRAPHIC_STROKE_BASE * density);
        pathPaint2.setColor(mSecondaryPathColor);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(mTextColor);
        textPaint.setStrokeWidth(TEXT_STROKE_BASE * density);

    }

    /**
     * Replaces the whole track and rebuilds the path; before the view has a size nothing is built,
     * and the build happens later in onSizeChanged.
     */
    public void addPointsMultiple(BGGpx locs) {
        this.locs = locs;
        refreshGraphic();
    }

    public void addPoint(BGLocation l) {
        refreshGraphic();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        width = w;
        if (w > 0 && h > 0) {
            refreshGraphic();
        }
    }

    /**
     * Derives the axis ranges, label steps and pixel margins that refreshGraphic and draw both
     * depend on.
     */
    private void commonRefresh() {
        // Altitudes are clamped so the maximum is at least 1 and the minimum at least 0, then
        // rounded outward to whole hundreds; a track spanning 237 to 1162 m gets an axis from 200
        // to 1200.
        maxAltitude = Math.max(1,locs.getAltitudMaxima());
        minAltitude = Math.max(0,locs.getAltitudMinima());
        maxAltitude = Math.ceil(maxAltitude/100.0)*100; // redondeo al múltiplo de 100 superior
        minAltitude = Math.floor(minAltitude/100.0)*100; // redondeo al múltiplo de 100 inferior
        // Distance is clamped to at least 1 before the division by 1000 to Km, so maxDistancia is
        // never zero when it later divides the x mapping.
        maxDistancia = Math.max(1,locs.getTotalDistancia());
        maxDistancia = maxDistancia / (1000d);
        Log.d("goose","DISTANCIA = "+locs.getTotalDistancia()/1000d+" MAX="+maxDistancia);
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);

        // que los puntos del eje X tengan dos decimales si la distancia es muy pequeña
        if (maxDistancia<=1) {
            INTERVAL_X = 0.2f;
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
        } else if (maxDistancia<=5) {
            INTERVAL_X = 1;
        } else if (maxDistancia<=10) {
            INTERVAL_X = 2;
        } else if (maxDistancia<=50) {
            INTERVAL_X = 5;
        } else {
            INTERVAL_X = 10;
        }

        if (height != 0 && width != 0) {

            // calcular el número de divisiones en el eje Y (altura) para que los valores queden mas o menos
            // multiplos sencillos. De su valor calcularemos el intervalo de altitud de cada uno de estos puntos
            numPuntosAltura = Math.max(1,(int) Math.ceil((maxAltitude - minAltitude) / INTERVAL_Y));
            // The interval count is roughly halved until it is at most five; an 800 m range gives
            // 8, then 5 intervals, so stepY is 200 and the top label is min+1000.
            if (numPuntosAltura > 5) {
                while (numPuntosAltura > 5) {
                    numPuntosAltura = (int) Math.ceil(numPuntosAltura * 0.5) + 1;
                }
            }
            // intervalo de altitud entre dos puntos consecutivos del eje Y
            stepY = (int) Math.ceil((maxAltitude - minAltitude) / (numPuntosAltura * INTERVAL_Y)) * INTERVAL_Y;
            // The path is scaled up to the top label, so that labels and path agree; for example,
            // a 1200 m range in 5 steps of 300 m is drawn up to 1500 m.
            maxAltitude = minAltitude + numPuntosAltura * stepY;

            // del mismo modo dividimos el eje X en un número fijo de puntos
            numPuntosDistancia = 3;
            // INTERVAL_X divides and is multiplied back, so stepX comes out as a third of
            // maxDistancia: 12 Km gives labels 0, 4, 8 and 12.
            stepX = maxDistancia / ((double)numPuntosDistancia * (double)INTERVAL_X) * INTERVAL_X;

            // con el número de puntos de cada eje podemos calcular los GAPS.
            // Los espacios en pixel que rodean las dos gráficas.

            String max_altitude_label = "_"+nf.format(minAltitude+numPuntosAltura*stepY);
            String max_distance_label = nf.format(numPuntosDistancia * stepX);

            GAP_EXTRA = (int) (6*density);
            GAP_LEFT = (int) (textPaint.measureText(max_altitude_label) + GAP_EXTRA);
            GAP_LEGEND_X = (int) (textPaint.measureText(" Km") + GAP_EXTRA);
            GAP_RIGHT = (int) (textPaint.measureText(max_distance_label)+ GAP_EXTRA + GAP_LEGEND_X);
            // The width of "88" serves as the text-height allowance for the bottom labels and for
            // the units label above the plot.
            GAP_BOTTOM = (int) (textPaint.measureText("88") + GAP_EXTRA);
            GAP_LEGEND_Y = (int) (textPaint.measureText("88"));
            GAP_TOP = GAP_BOTTOM + GAP_LEGEND_Y;


            // ahora podemos calcular los limites de la gráfica
            height = getMeasuredHeight() - GAP_TOP - GAP_BOTTOM - getPaddingTop() - getPaddingBottom(); // the maximum height
            width = getMeasuredWidth() - GAP_LEFT - GAP_RIGHT - getPaddingLeft() - getPaddingRight(); // the maximum width

            // calculamos la separación en pixeles que tiene cada punto del eje X
            intervaloPuntosX = (int) ((float) width / (float) numPuntosDistancia);
        }
    }

    private void refreshGraphic() {
        if (height != 0 && width != 0) {
            path.reset();
            commonRefresh();
            ArrayList<BGLocation> locations = locs.getLocations();
            int size = locations.size();
            // Stride over the locations: 5000 locations on a 400-pixel plot give 12*10 = 120, and
            // any track with fewer locations than plot pixels still uses 10.
            int interval = Math.max(1, size / width)*MIN_PIXEL_THRESOLD ;
            for (int i = 0; i < size; i+=interval) {

                BGLocation currLoc = locations.get(i);
                // Double.MIN_VALUE marks a location without altitude; it is left out and the line
                // joins its neighbours.
                if (currLoc.getAltitude() != Double.MIN_VALUE) {
                    // definir el punto en la gráfica
                    float x = getPaddingLeft() + GAP_LEFT + (float)((currLoc.getRelativeDistance() / 1000d) * width / maxDistancia);
                    // Linear mapping: maxAltitude lands on the plot top and minAltitude on its
                    // bottom edge.
                    float y = getPaddingTop() + GAP_TOP + (int) ((maxAltitude - currLoc.getAltitude()) * height / (maxAltitude - minAltitude));

                    if (!path.isEmpty()) {
                        path.lineTo(x, y);
                    } else {
                        // The first kept point starts a new contour, and the lineTo to the same
                        // spot gives even a one-point track a segment to stroke.
                        path.moveTo(x, y);
                        path.lineTo(x, y);
                    }
                }
            }
            // postInvalidate schedules a redraw and may be called off the UI thread.
            postInvalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Nothing is drawn until a positive plot area exists.
        if (width > 0 && height > 0) {
            canvas.drawPath(path, pathPaint);
            canvas.drawPath(path2, pathPaint2);

            // dibujar los puntos del eje Y (Altitud)
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(mTextColor);
            int min, max;
            // Altitude labels are whole numbers, so the fraction digits chosen for distance are
            // saved here and restored after the loop.
            min  = nf.getMinimumFractionDigits();
            max  = nf.getMaximumFractionDigits();
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(0);
            for (int i = 0; i <= numPuntosAltura; i++) {
                // Label i sits i/numPuntosAltura of the way up the plot; with height 300 and 5
                // steps, i = 2 lands 180 px below the plot top.
                canvas.drawText(
                        nf.format(minAltitude + (stepY * i)),
                        getPaddingLeft() + GAP_LEFT - GAP_EXTRA,
                        getPaddingTop() + (height - (height * i / (numPuntosAltura))) + GAP_TOP,
                        textPaint);
            }
            nf.setMinimumFractionDigits(min);
            nf.setMaximumFractionDigits(max);

            // dibujar los puntos del eje X (distancia)
            textPaint.setTextAlign(Paint.Align.LEFT);
            // X labels are left-aligned at each interval, with their baselines in the bottom
            // margin of the view.
            for (int j = 0; j<=numPuntosDistancia; j++) {
                canvas.drawText(
                        nf.format(j * stepX),
                        intervaloPuntosX * j + GAP_LEFT+getPaddingLeft(),
                        getPaddingTop() + height + (GAP_TOP+GAP_BOTTOM),
                        textPaint);
            }

            // pintar las unidades de la gráfica

            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // The units are drawn bold in mUnitsColor, and the typeface is reset afterwards so the
            // numbers on the next draw are regular.
            textPaint.setColor(mUnitsColor);
            canvas.drawText("Km", getWidth() - getPaddingRight() - GAP_LEGEND_X,  getPaddingTop() + height + (GAP_TOP + GAP_BOTTOM), textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("m", getPaddingLeft() + GAP_LEFT - GAP_EXTRA,  getPaddingTop() + GAP_LEGEND_Y, textPaint);
            textPaint.setTypeface(Typeface.DEFAULT);
        }
    }


    /**
     * True only when there is a non-null track that reports locations.
     */
    public boolean hasData() {
        return (locs!=null && locs.hasLocations());
    }
}
