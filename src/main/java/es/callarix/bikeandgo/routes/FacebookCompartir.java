/*
 * Screen where the user types a comment and publishes it. On publish, the comment is returned to
 * the calling activity under the "FacebookComment" extra with RESULT_OK.
 */
package es.callarix.bikeandgo.routes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.widgets.RobotoEditText;

public class FacebookCompartir extends Activity {

	protected Button btnPublicar;
	protected RobotoEditText txtComentario;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.facebook_compartir);
		this.btnPublicar = (Button) this.findViewById(R.id.boton_publicar);
		this.txtComentario = (RobotoEditText) this
				.findViewById(R.id.txtComentarioFacebook);

		this.btnPublicar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String comentario = txtComentario.getText().toString();

				// The launching intent itself is reused as the result, so its original extras
				// travel back alongside the comment. An empty field returns an empty string.
				Intent i = getIntent();
				i.putExtra("FacebookComment", comentario);

				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

}
