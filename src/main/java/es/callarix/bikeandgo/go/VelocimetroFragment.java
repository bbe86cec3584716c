/*
 * Shows the current speed as a rotating needle and two digit fields, fed from a bound
 * GPSRoutesService. onActivityCreated binds the service, and the connection callback registers the
 * fragment as a GPS listener; onDestroy removes the listener and unbinds. GPS callbacks convert
 * metres per second to km/h and move the needle unless RunningActivity reports an external speed
 * source; in that case each time tick moves the needle with that source's speed. moverAguja keeps
 * the last speed so each animation starts where the previous one ended.
 */
package es.callarix.bikeandgo.go;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.service.GPSRoutesService;

import java.text.NumberFormat;

public class VelocimetroFragment extends Fragment implements
		GPSRoutesService.MyGPSListener {

	/**
	 * Speeds are clamped to the range between VELOCIDAD_MINIMA and VELOCIDAD_MAXIMA only for the
	 * needle angle; the digits show the unclamped value.
	 */
	public static final double VELOCIDAD_MAXIMA = 90;
	public static final double VELOCIDAD_MINIMA = 5;
	public static final double GIRO_INICIAL = -137;
	/**
	 * Degrees the needle sweeps over the full scale, added to GIRO_INICIAL: 258, so the needle
	 * spans about -122 to 121 degrees.
	 */
	public static final double GIRO_MAXIMO = 480-222.0;

	ImageView aguja;
	Matrix matrix;
	TextView txtVelocidad1;
	TextView txtVelocidad2;
	/**
	 * Last speed drawn, used as the start angle of the next animation.
	 */
	double velocidad;
	/**
	 * Set up in onActivityCreated to print at least two integer digits, no fraction and no
	 * grouping, so 7 prints as "07".
	 */
	private final NumberFormat NUMFORMAT = NumberFormat.getInstance();
	public TextView txtPulsaciones;
	public TextView txtCadencia;
	public TextView lblPulsaciones;
	public TextView lblCadencia;
	public ImageView icoPulsaciones;
	public ImageView icoCadencia;

    protected GPSRoutesService mBoundService;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.running_inner_3, container, false);

		aguja = (ImageView) v.findViewById(R.id.aguja);
		txtVelocidad1 = (TextView) v.findViewById(R.id.digital1);
		txtVelocidad2 = (TextView) v.findViewById(R.id.digital2);
		txtPulsaciones = (TextView) v
				.findViewById(R.id.labelValorPulsacionesPorMinuto);
		txtCadencia = (TextView) v.findViewById(R.id.labelValorPedaladasPorMinuto);
		lblPulsaciones = (TextView) v
				.findViewById(R.id.labelPulsacionesPorMinuto);
		lblCadencia = (TextView) v.findViewById(R.id.labelPedaladasPorMinuto);
		icoPulsaciones = (ImageView) v.findViewById(R.id.iconoCorazon);
		icoCadencia = (ImageView) v.findViewById(R.id.iconoPedal);

		// Posted to the view's message queue so it runs after the view is attached and the needle
		// has a width and height to pivot on; it sets the dial and digits to zero.
		v.post(new Runnable() {

			@Override
			public void run() {
				moverAguja(0);

			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		FlurryHelper.get().FlurryTrack(
				getString(R.string.flurry_go_nueva_ruta_mapa_velocimetro));
	}

	public void showCorazon() {
		txtPulsaciones.setVisibility(View.VISIBLE);
		icoPulsaciones.setVisibility(View.VISIBLE);
		lblPulsaciones.setVisibility(View.VISIBLE);

	}

	public void showPedal() {
		txtCadencia.setVisibility(View.VISIBLE);
		icoCadencia.setVisibility(View.VISIBLE);
		lblCadencia.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		NUMFORMAT.setMinimumIntegerDigits(2);
		NUMFORMAT.setMaximumFractionDigits(0);
		NUMFORMAT.setGroupingUsed(false);

		Intent intent = new Intent(getActivity(), GPSRoutesService.class);
		// BIND_AUTO_CREATE creates the service if needed; the listener is only registered later,
		// in sc.onServiceConnected.
		getActivity().bindService(intent, sc, Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onGPSChanges(BGGpx locs) {
		// As for a single fix: an external speed source drives the needle, and the speed is capped.
		if (locs.hasLocations() && !RunningActivity.mSpeedConnected)
			moverAguja(Math.min(99, (locs.getLastLocation().getSpeed() * 3600) / 1000));
	}

    @Override
	public void onGPSChanges(BGLocation loc, boolean valid) {
		// Invalid fixes leave the needle and digits unchanged.
		if(!valid)
			return;

        // Converts m/s to km/h: 10 m/s gives 36 km/h.
        float currSpeed = loc.getSpeed() * 3.6f;

        if(!RunningActivity.mSpeedConnected) {
            if (currSpeed > 99)
                currSpeed = 99;

            moverAguja(currSpeed);
        }
	}

	protected void moverAguja(double siguienteVelocidad) {
		double velocidadAnterior = velocidad;
		velocidad = siguienteVelocidad;
		// Splits the speed into whole units and hundredths: 7.25 shows "07" and "25". The fraction
		// is truncated, not rounded.
		int integers = (int) siguienteVelocidad;
		int decimals = (int) ((siguienteVelocidad - integers) * 100);

		txtVelocidad1.setText(NUMFORMAT.format(integers));
		txtVelocidad2.setText(NUMFORMAT.format(decimals));

		float anterior = calculateDegrees(velocidadAnterior);

		float valoraplicar = calculateDegrees(siguienteVelocidad);

		// Pivots on the needle's centre. RotateAnimation does not change the view itself, so
		// fillAfter keeps it drawn at the end angle until the next animation replaces it.
		RotateAnimation rot = new RotateAnimation(anterior, valoraplicar,
				aguja.getWidth() / 2, aguja.getHeight() / 2);
		rot.setDuration(300);
		rot.setRepeatCount(0);
		rot.setFillEnabled(false);
		rot.setFillAfter(true);
		rot.setFillBefore(true);
		aguja.startAnimation(rot);

	}

	/**
	 * Maps speed linearly to an angle after clamping to [5, 90], then truncates toward zero. For
	 * example, 45 km/h gives 0.5 * 258 - 137 = -8; 0 is treated as 5, giving -122; 90 or more
	 * gives 121.
	 */
	private static float calculateDegrees(double velocidad) {
		if (velocidad >= VELOCIDAD_MAXIMA) {
			velocidad = VELOCIDAD_MAXIMA;
		}
		if (velocidad <= VELOCIDAD_MINIMA)
			velocidad = VELOCIDAD_MINIMA;

		return (float) ((int) ((velocidad) / (VELOCIDAD_MAXIMA)
				* (GIRO_MAXIMO) + GIRO_INICIAL));
	}

	/**
	 * Does nothing when no service is bound; otherwise it stops callbacks before the reference is
	 * dropped.
	 */
	private void desconectar() {
		if (mBoundService != null) {
            mBoundService.removeListener(this);
            mBoundService = null;
		}
	}

	@Override
	public void onDestroy() {
		// The listener is removed before unbinding so the service stops calling back into a
		// destroyed fragment.
		desconectar();
		getActivity().unbindService(sc);
		super.onDestroy();
	}

	ServiceConnection sc = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("telefonica", "onServiceDisconnected Activity");
			mBoundService.removeListener(VelocimetroFragment.this);
			mBoundService = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("telefonica", "onServiceConnected Activity");
			// Assumes the binder is the service's GPSBinder; the cast throws otherwise.
			GPSRoutesService.GPSBinder gpsBinder = (GPSRoutesService.GPSBinder) service;
			mBoundService = gpsBinder.getService();

			mBoundService.addListener(VelocimetroFragment.this);

		}
	};

	@Override
	public void onGPSStatus(boolean statusEnabled) {

	}

	@Override
	public void onGPSSignal(boolean signalOk) {

	}

	/**
	 * With an external speed source, each time tick refreshes the needle from
	 * RunningActivity.mSpeedValue, without the 99 cap applied to GPS speeds.
	 */
	@Override
	public void onTimeChanges(String text, long timeNow) {
        if(RunningActivity.mSpeedConnected) {
            moverAguja(RunningActivity.mSpeedValue);
        }
	}

}
