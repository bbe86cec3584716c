/*
 * Shows the promotion's legal-terms screen from the perico_promocion layout: the accept button
 * closes it, and tapping the terms text opens the full terms page in whichever app handles web
 * links.
 */
package es.callarix.bikeandgo.perico;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.widgets.RobotoButton;

public class PericoBasesLegalesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perico_promocion);

        RobotoButton btnAceptar = (RobotoButton) findViewById(R.id.btnAceptar);
        TextView txtBasesLegales = (TextView) findViewById(R.id.txtBasesLegales);

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtBasesLegales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An implicit ACTION_VIEW intent lets the system choose the handler, and this
                // screen stays on the back stack beneath it.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.rutas-ciclismo.example/bases.html"));
                startActivity(i);
            }
        });
    }
}
