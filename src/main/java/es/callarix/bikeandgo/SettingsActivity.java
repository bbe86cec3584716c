package es.callarix.bikeandgo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Settings of the watch screen: whether the watch vibrates at every kilometre, stored as
 * vibrate_every_km in the "Settings" preferences that MainActivity reads on resume.
 */
public class SettingsActivity extends WearableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final SharedPreferences sharedPreferences = getSharedPreferences("Settings", MODE_PRIVATE);
        CheckBox chkVibrateEveryKm = (CheckBox) findViewById(R.id.chkVibrateEveryKm);
        chkVibrateEveryKm.setChecked(sharedPreferences.getBoolean("vibrate_every_km", true));
        chkVibrateEveryKm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("vibrate_every_km", isChecked).commit();
            }
        });
    }
}
