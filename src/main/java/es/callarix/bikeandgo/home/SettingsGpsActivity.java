/*
 * Lets the user pick one of three GPS accuracy labels from the gps_state strings and returns the
 * choice to the caller. The starting value comes from the "gps_accuracy" entry of the "user_prefs"
 * preferences, with the gps_state_2 label as default; this code only reads that preference.
 * switchTo keeps exactly one button highlighted and writes the matching label into the result
 * intent under "gps_accuracy" with RESULT_OK.
 */
package es.callarix.bikeandgo.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import es.callarix.bikeandgo.R;

public class SettingsGpsActivity extends FragmentActivity implements View.OnClickListener {

    private final Intent result = new Intent();
    /**
     * Static, so it is shared by every instance of the activity; switchTo compares it by
     * reference.
     */
    private static TextView textViewSelected;
    private SharedPreferences sharedPrefs;

    private String selected, LOW, MED, HIG;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.settings_gps);

        this.sharedPrefs = this.getSharedPreferences("user_prefs", MODE_PRIVATE);
        selected = this.sharedPrefs.getString("gps_accuracy", this.getString(R.string.gps_state_2));

        this.HIG = this.getString(R.string.gps_state_3);
        this.MED = this.getString(R.string.gps_state_2);
        this.LOW = this.getString(R.string.gps_state_1);

        TextView highButton = (TextView) this.findViewById(R.id.settings_gps_high);
        highButton.setOnClickListener(this);
        TextView lowButton = (TextView) this.findViewById(R.id.settings_gps_low);
        lowButton.setOnClickListener(this);
        TextView medButton = (TextView) this.findViewById(R.id.settings_gps_med);
        medButton.setOnClickListener(this);

        // A stored value matching none of the three labels selects the medium button.
        if (selected.equals(HIG)) {
            switchTo(highButton);
        } else if (selected.equals(LOW)) {
            switchTo(lowButton);
        } else {
            switchTo(medButton);
        }
    }

    @Override
    public void onClick(View v) {
        TextView tw = (TextView) v;
        this.switchTo(tw);
    }

    private void switchTo(TextView tv) {
        // Clicking the button that is already highlighted does nothing, so the result is not
        // rewritten. Because onCreate calls switchTo with a newly inflated button, the result is
        // set to RESULT_OK with the current choice even if the user changes nothing.
        if (tv != textViewSelected) {
            tv.setTextAppearance(this, R.style.texto_azul_grande_negrita);
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tic_gps, 0);
            if (textViewSelected != null) {
                textViewSelected.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                textViewSelected.setTextAppearance(this, R.style.texto_gris_grande_negrita_fondo_blanco);
            }
            textViewSelected = tv;
            switch (tv.getId()) {
                case R.id.settings_gps_high:
                    this.selected = HIG;
                    break;
                case R.id.settings_gps_med:
                    this.selected = MED;
                    break;
                case R.id.settings_gps_low:
                    this.selected = LOW;
                    break;
            }
            // The label text itself is returned, not an index.
            this.result.putExtra("gps_accuracy", selected);
            this.setResult(RESULT_OK, this.result);
        }
    }

}
