/*
 * Lets the signed-in user edit their profile. It reads the current user from DataModel, fills the
 * text fields and six spinners with the stored values, and shows the avatar. Spinner listeners,
 * the date dialog callback and the gallery result keep the chosen values in fields. On save, those
 * fields are copied into the same user object, which is sent to UpdateUserLoader. A successful
 * reply returns that user to the caller with RESULT_OK and closes the screen; a failed one hides
 * the loading view so the user can try again.
 */
package es.callarix.bikeandgo.home;

import static es.callarix.bikeandgo.utils.SpinnerArrayLoader.getItems;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.DateDialogFragment;
import es.callarix.bikeandgo.common.DateDialogFragment.DateDialogInterface;
import es.callarix.bikeandgo.home.loader.UpdateUserLoader;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.WServerResult;
import es.callarix.bikeandgo.utils.SpinnerArrayLoader;
import es.callarix.bikeandgo.utils.SpinnerArrayLoader.SpinnerItem;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.http.imageloader.PhotosRenderer;
import es.callarix.http.imageloader.PhotosRenderer.PictureParams;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Creo esta Clase para poder permitir editar y modificar el Perfil del Usuario
 *
 */
public class ProfileEditActivity extends ContextualFragmentActivity implements DateDialogInterface, LoaderCallbacks<WServerResult<BGUser>> {

	/**
	 * Id of the only loader this activity starts; it is passed to restartLoader so each save
	 * replaces the previous request.
	 */
	private static final int LOADER_UPDATE = 0;
	/**
	 * Request code for the gallery pick, matched again in onActivityResult.
	 */
	private static final int TAKE_PICTURE = 2;
	
	private ImageView mPhoto;
	/**
	 * Absolute path of the newest avatar JPEG in internal storage; it stays null until a picture
	 * is picked and saved, and is passed to setAvatarTemp on save.
	 */
	protected String mPhotoPath;
	protected EditText nombre;
	protected EditText apellido;
	private TextView nick;
	private TextView email;
	private Spinner pesoSpinn;
	private Spinner estaturaSpinn;
	private Spinner tipoBiciSpinn;
	protected TextView dateDisplay;
	private LinearLayout fecha_nacimiento;
	private Spinner sexoSpinn;
	private Spinner paisSpinn;
	private Spinner provinciaSpinn;
	
	/**
	 * Spinner listeners fill these fields, and the save button reads them rather than the
	 * spinners. The int ids from SpinnerItem are widened into the float weight and height fields.
	 */
	protected int tipoBiciId;
	protected float pesoId;
	protected float estaturaId;
	protected int paisId;
	protected String paisValue;
	protected int provinciaId;
	protected String provinciaValue;
	protected int sexoId;
	protected String sexoValue;
	protected Date mFechaNacimiento;
	
	private Button guardar;
	protected View mLoadingView;
    protected BGUser user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actividad_profile_edit);

		mPhoto = (ImageView) findViewById(R.id.foto);
		nombre = (EditText) findViewById(R.id.nombre_edit);
		apellido = (EditText) findViewById(R.id.apellido_edit);
		paisSpinn = (Spinner) findViewById(R.id.pais);
		provinciaSpinn = (Spinner) findViewById(R.id.provincia);
		nick = (TextView) findViewById(R.id.nick);
		email = (TextView) findViewById(R.id.email);
		pesoSpinn = (Spinner) findViewById(R.id.peso_edit);
		estaturaSpinn = (Spinner) findViewById(R.id.estatura_edit);
		fecha_nacimiento = (LinearLayout) findViewById(R.id.register_birthdate_layout);
		sexoSpinn = (Spinner) findViewById(R.id.sexo_edit);
		dateDisplay = (TextView) findViewById(R.id.date_display);
		tipoBiciSpinn = (Spinner) findViewById(R.id.tipobici_edit);
		
		mLoadingView = findViewById(R.id.loading);
		// Stays hidden until save is pressed; onLoadFinished hides it again on failure.
		mLoadingView.setVisibility(View.GONE);

		// Every edit is written onto this instance, and the same instance is returned to the
		// caller on success.
		user = DataModel.get(this).getCurrentUser();
		
		// The server avatar is only rendered when avatar, profile image and URL are all present,
		// at 100x100 without a fade; otherwise the default drawable is shown.
		if (user.getAvatar() != null && user.getAvatar().getPerfil() != null && user.getAvatar().getPerfil().getUrl() != null) {
			String url = DataModel.get(this).getServerFileUrl(user.getAvatar().getPerfil().getUrl());
			PictureParams params = new PictureParams(url, 100, 100);
			params.setFade(false);
			PhotosRenderer.get(this).renderView(mPhoto, params);
		} else {
			// Drops any render task tied to mPhoto before setting the placeholder drawable.
			PhotosRenderer.get(this).discardTask(mPhoto);
			mPhoto.setImageDrawable(getResources().getDrawable(R.drawable.user_foto_mediano));
		}
		
		nombre.setText(user.getNombre());
		apellido.setText(user.getApellidos());
		nick.setText(user.getUsername());
		email.setText(user.getEmail());
		// Also stores the date in mFechaNacimiento, so the stored birth date is saved again even
		// if the dialog is never opened.
		refreshDateDisplay(user.getFnacimiento());
		
		/* Configura el spinner con el tipo de bici */
		final ArrayAdapter<SpinnerItem> adapterTipoBici = new ArrayAdapter<SpinnerArrayLoader.SpinnerItem>(ProfileEditActivity.this,
																				   R.layout.spinner_editar_perfil,	getItems(ProfileEditActivity.this,
																																 R.array.bicis_ids,
																																 R.array.bicis_values));
		adapterTipoBici.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tipoBiciSpinn.setAdapter(adapterTipoBici);
		// ArrayAdapter.getPosition returns -1 when no item matches the one built from the stored
		// id under SpinnerItem's equality.
		int spinnerPosition = adapterTipoBici.getPosition(new SpinnerItem(user.getTipobici_id()));
		tipoBiciSpinn.setSelection(spinnerPosition);
		
		/* Configura el spinner con las opciones de tu peso */
		final ArrayAdapter<SpinnerItem> adapterPeso = new ArrayAdapter<SpinnerArrayLoader.SpinnerItem>(ProfileEditActivity.this,
																				   R.layout.spinner_editar_perfil,	getItems(ProfileEditActivity.this,
																																 R.array.peso_ids,
																																 R.array.peso_values));
		adapterPeso.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pesoSpinn.setAdapter(adapterPeso);
		// A null weight is looked up as 0, and intValue truncates, so a stored 72.6 is looked up
		// as 72.
		int peso = 0;
		if (user.getPeso() != null) {
			peso = user.getPeso().intValue();
		}
			spinnerPosition = adapterPeso.getPosition(new SpinnerItem(peso));
		pesoSpinn.setSelection(spinnerPosition);
		
		/* Configura el spinner con las opciones de tu estatura */
		final ArrayAdapter<SpinnerItem> adapterEstatura = new ArrayAdapter<SpinnerArrayLoader.SpinnerItem>(ProfileEditActivity.this,
																				   R.layout.spinner_editar_perfil,	getItems(ProfileEditActivity.this,
																																 R.array.estatura_ids,
																																 R.array.estatura_values));
		adapterEstatura.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		estaturaSpinn.setAdapter(adapterEstatura);
		int estatura = 0;
		if (user.getEstatura() != null) {
			estatura = user.getEstatura().intValue();
		}
		spinnerPosition = adapterEstatura.getPosition(new SpinnerItem(estatura));
		estaturaSpinn.setSelection(spinnerPosition);
		
		/* Configura el spinner con el pais del	registro */
		final ArrayAdapter<SpinnerItem> adapterPais = new ArrayAdapter<SpinnerArrayLoader.SpinnerItem>(ProfileEditActivity.this,
																				   R.layout.spinner_editar_perfil,	getItems(ProfileEditActivity.this,
																																 R.array.pais_ids,
																																 R.array.pais_values));
		adapterPais.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paisSpinn.setAdapter(adapterPais);
		spinnerPosition = adapterPais.getPosition(new SpinnerItem(user.getPaisId()));
		paisSpinn.setSelection(spinnerPosition);

		/* Configura el spinner con la provincia */
		final ArrayAdapter<SpinnerItem> adapterProvincia = new ArrayAdapter<SpinnerArrayLoader.SpinnerItem>(ProfileEditActivity.this,
																				   R.layout.spinner_editar_perfil,	getItems(ProfileEditActivity.this,
																																 R.array.provincia_ids,
																																 R.array.provincia_values));
		adapterProvincia.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		provinciaSpinn.setAdapter(adapterProvincia);
		spinnerPosition = adapterProvincia.getPosition(new SpinnerItem(user.getProvincia_id()));
		provinciaSpinn.setSelection(spinnerPosition);

		/* Configura el spinner con el sexo del	registro */
		final ArrayAdapter<SpinnerItem> adapterSexo = new ArrayAdapter<SpinnerArrayLoader.SpinnerItem>(ProfileEditActivity.this,
																				   R.layout.spinner_editar_perfil,	getItems(ProfileEditActivity.this,
																																 R.array.sexo_ids,
																																 R.array.sexo_values));
		
		adapterSexo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sexoSpinn.setAdapter(adapterSexo);
		// The probe is built with id -1 and the stored gender string, so the match depends on how
		// SpinnerItem compares that value.
		spinnerPosition = adapterSexo.getPosition(new SpinnerItem(-1, user.getGender()));
		sexoSpinn.setSelection(spinnerPosition);
		
		// Spinner also calls onItemSelected for the selection made above once it is laid out, so
		// these fields start from the preselected values even if nothing is changed.
		tipoBiciSpinn.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				 tipoBiciId = adapterTipoBici.getItem(position).id;
				}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});	
		
		pesoSpinn.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				 pesoId = adapterPeso.getItem(position).id;
				}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});	
		
		estaturaSpinn.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				 estaturaId = adapterEstatura.getItem(position).id;
				}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});	
		
		paisSpinn.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				 paisId = adapterPais.getItem(position).id;
				 paisValue = adapterPais.getItem(position).value;
					// Only country id 1 shows the province spinner. Any other country hides it and
					// sets provinciaId to 99, the same code the save branch sends for those
					// countries.
					if (paisId==1) { 
						findViewById(R.id.provincia).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.provincia).setVisibility(View.GONE);
						provinciaId = 99;
					}
				}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			// With no country selected, the province is reset to 0.
			provinciaId=0;
			}
		});	
		
		provinciaSpinn.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				provinciaId = adapterProvincia.getItem(position).id;
				provinciaValue = adapterProvincia.getItem(position).value;
				}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});	
		
		sexoSpinn.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				 sexoValue = adapterSexo.getItem(position).value;
				 sexoId = adapterSexo.getItem(position).id;
				}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});	
		
		mPhoto.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	takePhoto();
	        }
	    });
		
		fecha_nacimiento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Cuando clicas sobre la Fecha, abre una caja de dialogo donde se seleccionan Dia, Mes y Año */
				DateDialogFragment newFragment = DateDialogFragment.newInstance(mFechaNacimiento, ProfileEditActivity.this);
				// The fragment calls onPicked with the chosen date; the string is only the
				// fragment tag.
				newFragment.show(getSupportFragmentManager(), "array_estaciones");
			}
		});

		guardar = (Button) findViewById(R.id.route_finish_layout_button_save);
		guardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving needs a selected country; with paisId still 0 only a toast is shown and
				// no request starts.
				if (paisId!=0) {

					mLoadingView.setVisibility(View.VISIBLE);
					user.setPersonalComplete(true);
					user.setNombre(nombre.getText().toString());
					user.setApellidos(apellido.getText().toString());
					user.setPaisId(paisId);
					user.setProvincia(provinciaValue);
					// Weight and height are sent as the numeric ids of the selected spinner items.
					user.setPeso(pesoId);
					user.setEstatura(estaturaId);
					user.setTipobici_id(tipoBiciId);
					if (paisId==0) {
						user.setProvincia_id(0);
						user.setPaisId(0);
					} else if (paisId == 1) {
						user.setProvincia_id(provinciaId);
						user.setPaisId(1);
					} else { 
						user.setProvincia_id(99);
						user.setPaisId(paisId);
					}
					user.setGender(sexoValue);
					user.setFnacimiento(mFechaNacimiento);
					// This stays null unless a picture was picked and written without error in
					// this session.
					user.setAvatarTemp(mPhotoPath);
					
					Bundle params = new Bundle();
					// The user travels to the loader as a Serializable under "param_user", the
					// same key used for the result extra in onLoadFinished.
					params.putSerializable("param_user", user);
					
					// restartLoader builds a new loader with this user Bundle, so a second tap on
					// save after a failed request sends the new values.
					getSupportLoaderManager().restartLoader(LOADER_UPDATE, params, ProfileEditActivity.this);
				} else {
					Toast.makeText(ProfileEditActivity.this, R.string.fill_fields, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * A null date clears mFechaNacimiento but leaves the previous text on screen. Otherwise the
	 * date is shown in the locale's long style, where a date in the English locale looks like
	 * "March 5, 1990".
	 */
	public void refreshDateDisplay(Date fechaNac) {
    	DateFormat sdf = DateFormat.getDateInstance(DateFormat.LONG);
    	mFechaNacimiento = fechaNac;
    	/*Instancia de un objeto date con formato largo*/
        if ( mFechaNacimiento != null) {
        	dateDisplay.setText(sdf.format(mFechaNacimiento));
        }
    }

	@Override
	public void onPicked(Date fechaNac) {
		refreshDateDisplay(fechaNac);		
	}	

	/**
	 * Abre la galeria para elegir la foto del perfil
	 */
	public void takePhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, TAKE_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				// The content URI of the chosen image, which the ContentResolver decodes into a
				// bitmap.
				Uri selectedImage = data.getData();
				Bitmap bitmap;
				ContentResolver cr =this.getContentResolver();
				try {
					bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImage);
					
					/* Borra todos los ficheros que hubiera hechos previamente */
					String[] avatars = getFilesDir().list();
					for (String avatar : avatars) {
						File tempFile = new File(getFilesDir(), avatar);
						if (!tempFile.isDirectory() && avatar.startsWith("avatar")) {
							tempFile.delete();
						}
					}
					
					/* Crea el nuevo fichero */
					File avatar = Utils.crearUploadFile(this, "avatar", ".jpg");
					FileOutputStream os = new FileOutputStream(avatar);
					// Written at full JPEG quality. The stream is closed before
					// resizeAndRotatePhoto reads the file, so that step sees the whole image.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.close();
					
					/* Resizea el nuevo fichero */
					Utils.resizeAndRotatePhoto(avatar, null);
					
					mPhotoPath = avatar.getAbsolutePath();
					// The preview is decoded from the resized file, capped at 400x400, rather than
					// from the picked bitmap.
					mPhoto.setImageBitmap(Utils.getBitmapSizedFromData(avatar, 400, 400));
				} catch (Exception e) {
					Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
					Log.e("Camera", e.toString());
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public Loader<WServerResult<BGUser>> onCreateLoader(int id, Bundle params) {
		// The loader gets the Bundle built on save, which holds the edited user.
		return new UpdateUserLoader(this, params);
	}

	@Override
	public void onLoadFinished(Loader<WServerResult<BGUser>> loader, WServerResult<BGUser> result) {
		// Success needs a non-null result with no errors and some response data. The locally
		// edited user, not the server's copy, is returned to the caller.
		if (result != null && result.getErrors() == null && result.getResponseData() != null) {
			Intent data = new Intent();
			data.putExtra("param_user", user);
			setResult(RESULT_OK, data);
			finish();
		} else {
			// Hiding the loading view lets save be pressed again, and restartLoader then sends the
			// current values.
			mLoadingView.setVisibility(View.GONE);
			
			Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<WServerResult<BGUser>> loader) {
	}
}
