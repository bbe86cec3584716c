/*
 * Shows one of three bundled text files, chosen by the int extra under TYPE_KEY, in a scrolling
 * text view with accept and cancel buttons. The file is read in full on the UI thread by
 * assetFileToString before the text is set. Accept finishes with RESULT_OK, while cancel finishes
 * without setting a result, so the caller gets RESULT_CANCELED. The licenses type hides cancel,
 * leaving accept (or back) as the way out.
 */
package es.callarix.bikeandgo.home;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import es.callarix.bikeandgo.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TermsActivity extends FragmentActivity {

	public static final String TYPE_KEY = "Type_key";
	
	public static final int TYPE_LICENSES = 1;
	public static final int TYPE_CONDITIONS = 2;
	public static final int TYPE_PRIVACY = 3;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// This placeholder is kept only when the intent has no extras. With extras but a missing
		// or unknown type, the default branch loads the privacy file.
		String terms_text = "Terms and conditions";

		setContentView(R.layout.terms_framelayout);
		
		View acceptView = findViewById(R.id.terms_button_accept);
		View cancelView = findViewById(R.id.terms_button_cancel);
		
		try {
			
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				int type = extras.getInt(TYPE_KEY, 0);
				switch (type) {
				case TYPE_LICENSES:
					terms_text = assetFileToString("licencias_android.txt");
					cancelView.setVisibility(View.GONE);
					break;
				case TYPE_CONDITIONS:
					terms_text = assetFileToString("condiciones_uso.txt");
					break;
				case TYPE_PRIVACY:
					terms_text = assetFileToString("politica.txt");
					break;
				default:
					terms_text = assetFileToString("politica.txt");
					break;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		TextView text = (TextView)findViewById(R.id.terms_text);
		text.setText(terms_text);
		
		acceptView.setOnClickListener(clickListener);
		cancelView.setOnClickListener(clickListener);
	}

	/**
	 * Rebuilds the text one line at a time, ending every line with "\n". Errors are swallowed, so
	 * a missing file gives an empty string and a failed read gives whatever was read before it.
	 */
	private String assetFileToString(String assetFile)
	{
		String retString = "";
		try {
			BufferedReader input = new BufferedReader(new InputStreamReader(getAssets().open(assetFile)));
			String line;
			while ((line = input.readLine()) != null){
				retString += line +"\n";
			}
			input.close();
		} catch (Exception e) {
		}
		
		return retString;
	}

	private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.terms_button_cancel:
					finish();
					break;
				case R.id.terms_button_accept:
					setResult(RESULT_OK);
					finish();
					break;
				default:
					break;
			}
			
		}
		
	};
	
}
