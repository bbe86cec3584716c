/*
 * Lets the user pick a wheel size from 0 to 10000 and hands it back through the static
 * selectedValue rather than through the result intent, so the caller must read that field after
 * getting RESULT_OK.
 */
package es.callarix.bikeandgo.home;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import es.callarix.bikeandgo.R;

public class WheelSizeSelectorActivity extends Activity {
	
	protected Button btnOk;
	protected NumberPicker numWheelSize;
	/**
	 * Static, so the last choice outlives the activity and seeds the picker on the next launch.
	 */
	public static int selectedValue=0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wheelsize_selector);
		
		numWheelSize = (NumberPicker)findViewById(R.id.numWheelSize);
		numWheelSize.setMinValue(0);
		numWheelSize.setMaxValue(10000);
		
		numWheelSize.setValue(selectedValue);
				
		btnOk = (Button) findViewById(R.id.btnAceptar);		
		final Activity activity = this;
		btnOk.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Clearing focus commits a value still being typed in the picker's edit field
	        	// before getValue reads it.
	        	numWheelSize.clearFocus();
				Log.d("", String.format("%d", numWheelSize.getValue()));
				selectedValue = numWheelSize.getValue();
				// RETURN RESULT TO CALLER ACTIVITY
				activity.setResult(RESULT_OK);
				finish();
	        }
	    });
	}	
}
