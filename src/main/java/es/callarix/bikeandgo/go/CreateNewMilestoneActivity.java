/*
 * Lets the user create a route milestone (hito) from a photo, or edit or delete an existing one;
 * the mode depends on whether the launching intent carries a "param_hito" extra. In create mode,
 * save checks the title and category and hands the filled hito back through setResult without
 * contacting the server. In edit mode the title is locked, save sends the changed description and
 * category through UpdateHitoLoader, and delete asks for confirmation and then runs
 * DeleteHitoLoader. Both loaders finish the activity on success and show a server error toast on
 * failure. The spinner listener keeps categoriaId and the hito's category in step with the
 * selection.
 */
package es.callarix.bikeandgo.go;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.BiStateDialogFragment;
import es.callarix.bikeandgo.common.BiStateDialogFragment.BiStateDialogInterface;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.model.BGCategoria;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.WServerResult;
import es.callarix.bikeandgo.routes.loader.DeleteHitoLoader;
import es.callarix.bikeandgo.routes.loader.UpdateHitoLoader;
import es.callarix.bikeandgo.utils.SpinnerArrayLoader;
import es.callarix.bikeandgo.utils.SpinnerArrayLoader.SpinnerItem;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.http.imageloader.PhotosRenderer;
import es.callarix.http.imageloader.PhotosRenderer.PictureParams;

import java.io.File;
import java.text.NumberFormat;

public class CreateNewMilestoneActivity extends ContextualFragmentActivity implements LoaderManager.LoaderCallbacks<WServerResult<BGHito>> {
	
	/**
	 * The two loader ids differ so that the delete and update loaders, which report to different
	 * callbacks, do not replace each other in the LoaderManager.
	 */
	private static final int DELETE_HITO = 1;
	private static final int LOADER_UPDATE = 0;
	/**
	 * Shared formatter for kilometre labels, using the default locale: at least one integer digit,
	 * at most two decimals, no grouping. For example, 1234.5 m becomes 1.2345 km and is shown as
	 * 1.23, and 500 m is shown as 0.5, each with the locale's decimal separator.
	 */
	private final static NumberFormat NUMFORMAT = NumberFormat.getInstance();
	static {
		NUMFORMAT.setMinimumIntegerDigits(1);
	    NUMFORMAT.setMaximumFractionDigits(2);
	    NUMFORMAT.setGroupingUsed(false);
	}
	
	private ImageView imageView;
    protected TextView distanciaText;
    protected EditText nombreEdit;
    protected EditText descripcionEdit;
    protected Button guardar;
    private Button descartar;
    /**
     * The milestone being created or edited. In create mode it is built from the photo path and
     * distance extras; in edit mode it is taken from the "param_hito" extra. The listeners below
     * write into it.
     */
    protected BGHito hito;
    private Spinner categoria;
    /**
     * Stays 0 until the spinner reports a selection, and the save check treats 0 as no category
     * chosen.
     */
    protected int categoriaId;
    protected View mLoadingView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.running_new_milestone);

        this.imageView = (ImageView) this.findViewById(R.id.running_milestone_layout_foto);
        this.distanciaText = (TextView) this.findViewById(R.id.textView1);
        this.nombreEdit = (EditText) this.findViewById(R.id.running_finish_layout_title_data);
        this.guardar = (Button) this.findViewById(R.id.new_millestone_layout_button_save);
        this.descartar = (Button) this.findViewById(R.id.new_millestone_layout_button_discard);
        this.categoria = (Spinner) this.findViewById(R.id.routes_data_listview_row_title);
        mLoadingView = findViewById(R.id.loading);
        descripcionEdit = (EditText) this.findViewById(R.id.running_milestone_layout_desc_body);
        
        final ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(this, R.layout.spinner_hito, SpinnerArrayLoader.getItems(this, R.array.categorias_ids, R.array.categorias_values));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.categoria.setAdapter(adapter);
        
        // Keeps each field's original hint in its tag, clears the hint while the field has focus
        // and restores it when focus leaves. It casts the view to EditText, so it must only be
        // attached to EditTexts whose tag has been set.
        OnFocusChangeListener onFocusChange = new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText edit = (EditText) v;
				if (!hasFocus) {
					edit.setHint((String) edit.getTag());
				}
				else {
					edit.setHint("");
				}
			}
		};
        // The launching intent must carry extras. Without "param_hito" the screen is in create
        // mode and reads a photo path and a distance in metres.
        if (!this.getIntent().getExtras().containsKey("param_hito")) {
        	String path = this.getIntent().getExtras().getString("hito_path");
	        double distancia = this.getIntent().getExtras().getDouble("hito_distancia");
	        
	        hito = new BGHito();
	        hito.setTempFilePath(path);
	        // The distance arrives in metres and is stored in kilometres; for example, 2500
	        // becomes 2.5.
	        hito.setPunto_km(distancia/1000);
	    	
	        try {
	        	// Any failure decoding the photo is printed, and the screen continues without an
	        	// image.
	        	this.imageView.setImageBitmap( Utils.getBitmapSizedFromData(new File(path), 400, 400));
	        }
	        catch (Throwable t) {
	        	t.printStackTrace();
	        }
			this.distanciaText.setText(NUMFORMAT.format(distancia/1000) + " km");
			
			this.nombreEdit.setTag(this.nombreEdit.getHint().toString());
			this.nombreEdit.setOnFocusChangeListener(onFocusChange);
			
			this.guardar.setOnClickListener(this.saveClickListener);
			this.descartar.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
        }
        else
        {
        	// In edit mode the hito's stored kilometre value is shown as it is, and the image view
        	// is hidden when there is no server image URL.
        	hito = (BGHito) this.getIntent().getExtras().get("param_hito");
	    	if ( hito.getImagen() != null && hito.getImagen().getUrl() != null ) {
	    		String url = DataModel.get(this).getServerFileUrl(hito.getImagen().getUrl());
	    		PictureParams params = new PictureParams(url, 0, 0);
	    		PhotosRenderer.get(this).renderView(imageView, params);
	    	}
	    	else
	    	{
	    		this.imageView.setVisibility(View.GONE);
	    	}
			this.distanciaText.setText(NUMFORMAT.format(hito.getPunto_km()) + " km");
			this.nombreEdit.setText(hito.getTitulo());
			this.descripcionEdit.setText(hito.getDescripcion());
			// Preselects the spinner entry for the hito's category by looking up a SpinnerItem
			// built from that id.
			this.categoria.setSelection(adapter.getPosition(new SpinnerItem(hito.getCategoria_id())));
			// The title is locked, so the update check only compares the description and category.
			nombreEdit.setEnabled(false);
			// In edit mode the discard button becomes a delete button, which opens a confirmation
			// dialog whose answer goes to deleteHitoDialogInterface.
			this.descartar.setText(this.getString(R.string.delete));
			this.descartar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
	    			DialogFragment newFragment = BiStateDialogFragment.newInstance(getString(R.string.warningDialogTitle), getString(R.string.hito_delete), getString(R.string.text_accept), getString(R.string.text_cancel));
	    			((BiStateDialogFragment) newFragment).setDialogListener(deleteHitoDialogInterface);
	    			newFragment.show(getSupportFragmentManager(), "No_GPS_dialog_tag");
				}
			});
			this.guardar.setOnClickListener(this.updateClickListener);
        }
        // The loading view stays hidden until an update request is sent.
        mLoadingView.setVisibility(View.GONE);
        descripcionEdit.setTag(descripcionEdit.getHint().toString());
        descripcionEdit.setOnFocusChangeListener(onFocusChange);
        // The keyboard's send or done action on the description field performs a click on the save
        // button, so it runs whichever save or update listener was set above.
        descripcionEdit.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
					guardar.performClick();
					return(true);
				}
				return(false);
			}
		});
        categoria.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Also replaces the hito's category object with one built from the selected item's
				// id and label, so the returned hito carries both.
				categoriaId = adapter.getItem(position).id;
				BGCategoria categoriaNew = new BGCategoria();
				categoriaNew.setName(adapter.getItem(position).value);
				categoriaNew.setId(adapter.getItem(position).id);
				hito.setCategoria(categoriaNew);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
    }

    private OnClickListener saveClickListener = new OnClickListener() {
    	public void onClick(View v) {
        	String title = nombreEdit.getText().toString().trim();
        	// An empty or whitespace-only title, or no chosen category, shows a toast and keeps
        	// the screen open.
        	if ("".equals(title) || categoriaId == 0) {
        		Toast.makeText(CreateNewMilestoneActivity.this, R.string.fill_fields, Toast.LENGTH_SHORT).show();
        		return;
        	}
        	else
        	{
        		FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_play_foto_guardar));
        		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when some view has focus, because getCurrentFocus
                // can return null.
                if (CreateNewMilestoneActivity.this.getCurrentFocus()!=null) inputManager.hideSoftInputFromWindow(CreateNewMilestoneActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                
                hito.setTitulo(title);
                hito.setDescripcion(descripcionEdit.getText().toString().trim());
                hito.setCategoria_id(categoriaId);
                Log.d( "telefonica" , ""+categoriaId);
	        	// Create mode does not contact the server: the completed hito goes back to the
	        	// caller as the "param_hito" result extra.
	        	Intent resultIntent = new Intent();
	            resultIntent.putExtra("param_hito", hito);
	            
	            setResult(RESULT_OK, resultIntent);
	            finish();
        	}
        }
    };
    private OnClickListener updateClickListener = new OnClickListener() {
    	public void onClick(View v) {
        	String desc = descripcionEdit.getText().toString().trim();
        	// An update where both the description and the category are unchanged is refused with
        	// the same toast used for empty fields.
        	if (hito.getDescripcion().trim().equals(desc) && hito.getCategoria_id() == categoriaId) {
        		Toast.makeText(CreateNewMilestoneActivity.this, R.string.fill_fields, Toast.LENGTH_SHORT).show();
        		return;
        	}
        	else
        	{
        		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (CreateNewMilestoneActivity.this.getCurrentFocus()!=null) inputManager.hideSoftInputFromWindow(CreateNewMilestoneActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                
                // The hito is changed locally before the request is sent, and the loading view
                // covers the form until onLoadFinished.
                mLoadingView.setVisibility(View.VISIBLE);
                hito.setDescripcion(desc);
                hito.setCategoria_id(categoriaId);

                Bundle params = new Bundle();
                params.putSerializable("param_hito", hito);
                // restartLoader drops an earlier loader with this id, so a second tap after a
                // failed update sends again.
                getSupportLoaderManager().restartLoader(LOADER_UPDATE, params, CreateNewMilestoneActivity.this);
        	}
        }
    };
	
	protected final BiStateDialogInterface deleteHitoDialogInterface = new BiStateDialogInterface() {
		
		@Override
		public void onDialgoButtonClick(int buttonTag) {
			switch (buttonTag) {
			// positive (accept) button
			case DialogInterface.BUTTON_POSITIVE:
				// Only the accept button deletes. The request carries the hito id and the id of
				// the route fixed in RouteSingleton.
				Bundle params = new Bundle();
    			params.putSerializable("hito_id", hito.getId());
    			params.putSerializable("param_route_id", RouteSingleton.getInstance().getFixedRoute().getId());
				getSupportLoaderManager().restartLoader(DELETE_HITO, params, deleteHitoCallbacks);
				break;

			default:
				break;
			}
		}
		
		@Override
		public void onDialgoCancel() {
			
		}
	};
	
	
	protected final LoaderCallbacks<Boolean> deleteHitoCallbacks = new LoaderCallbacks<Boolean>() {

		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle params) {
			return(new DeleteHitoLoader(CreateNewMilestoneActivity.this, params));
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
			// A true result ends the screen with RESULT_OK and no data, unlike the update path,
			// which returns the hito. A false result leaves the screen open with an error toast.
			if (result) {
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				Toast.makeText(CreateNewMilestoneActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onLoaderReset(Loader<Boolean> loader) {
			
		}
	};
	
	@Override
	public Loader<WServerResult<BGHito>> onCreateLoader(int id, Bundle params) {
		return(new UpdateHitoLoader(this, params));
	}

	@Override
	public void onLoadFinished(Loader<WServerResult<BGHito>> loader, WServerResult<BGHito> result) {
    	// Success requires a non-null result with no errors. The caller then receives this
    	// activity's locally edited hito, not the BGHito inside the result.
    	if (result != null && result.getErrors() == null) {
    		Intent data = new Intent();
        	data.putExtra("param_hito", this.hito);
        	setResult(RESULT_OK, data);
        	finish();
    	}
    	else
    	{
    		// On failure the loading view is hidden again, so the form is usable for another
    		// attempt.
    		mLoadingView.setVisibility(View.GONE);
    		Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
    	}
	}

	@Override
	public void onLoaderReset(Loader<WServerResult<BGHito>> loader) {
		
	}
}
