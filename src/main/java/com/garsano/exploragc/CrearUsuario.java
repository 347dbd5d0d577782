/*
 * Runs the sign-up screen: it gathers a name, an email address, a password typed twice, a
 * hiking-experience level, a set of topic and sense toggles, an optional profile photo and a
 * location choice, then registers the user and logs them in. The create button validates the form,
 * builds a JSON payload and posts it with registrarse; when the server answers with error code 0,
 * login requests a password-grant token, stores it and opens Main. The photo path runs
 * selectImage, then onActivityResult, then one of the AsyncTask classes, which shows a preview and
 * fills fotoBase64; create only sends what that field holds at the moment it is tapped. Location
 * choices go through isGPSEnable, the system settings screen (request code 5) and posUsuario, and
 * the results are kept in static fields of DatosExploraGC that other screens share.
 */
package com.garsano.exploragc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.helpers.BitmapHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrearUsuario extends Activity {

	// Atributos
	private EditText nombre, correo, clave, clave2;
	/**
	 * The topic, sense and mood buttons keep their on/off choice in the View activated state,
	 * which rellenarTematicasF reads when the payload is built.
	 */
	private Button arque, natur, geolo, etno,vista,oido,saborear,tacto,olfato, crear, cancelar,permitirGeo,
					Sport,Aprender,Relax;
	/**
	 * The bar's progress is divided by 10 with integer division before it is sent as the
	 * experience value.
	 */
	private SeekBar barExperiencia;
	private TextView cabecera,experienciaSenderista,experiencia,dondeEstas,tuLocalizacion,preferencias,
						pibuscados,filtroSensaciones,experimentar;
	private ImageView checkNombre,checkEmail,checkPass1,checkPass2,foto,imagenGeo;
	/**
	 * fotoBase64 starts as "" so a user who never picks a picture sends an empty photo field. The
	 * three FB fields stay "" unless the launching intent carries extras.
	 */
	private String email, pass, fecha,nombreusuario,selectedImagePath,filemanagerstring,
					fotoBase64 = "",idFB="",nameFB="",correoFB="";
	
	private SimpleDateFormat df;
	private Calendar c;
	private Context mContext;
	private Uri selectedImageUri;
	private String imagePath;
	/**
	 * Hand-off between each photo task's doInBackground, which stores the rotated bitmap, and its
	 * onPostExecute, which shows it in the preview and clears it again.
	 */
	private Bitmap mBitmap = null;
	
	/**
	 * Request codes for startActivityForResult. onActivityResult also handles the literal code 5,
	 * which isGPSEnable uses for the location settings screen.
	 */
	private static final int SACAR_FOTO = 0;
	private static final int FOTO_GALLERY = 1;
	/**
	 * Time recorded just before the camera intent starts. tratarFotoCamara accepts the newest
	 * media-store image only if its DATE_TAKEN is later than this time.
	 */
	private static Date dateCameraIntentStarted = null;
	/**
	 * Static, so the value outlives a single activity instance. It is set either to the
	 * media-store row inserted before the camera starts or to the newest image found afterwards.
	 * If it is still null, the small bitmap from the intent extras is used instead.
	 */
	private static Uri cameraPicUri = null;
	/**
	 * Filled from the media-store ORIENTATION column and applied as a rotation by
	 * LoadImagesFromCameraBug.
	 */
	private static int rotateXDegrees = 0;
	
	// GPS
	private final LocationListener locationListener = new LocationListener() {
		// Every new GPS fix overwrites the shared user coordinates.
		public void onLocationChanged(Location location) {
			updateWithNewLocation(location);
		}

		public void onProviderDisabled(String provider) {
			// Passing null makes updateWithNewLocation do nothing, so the last stored coordinates
			// remain when the provider is switched off.
			updateWithNewLocation(null);
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}
	};
	
	/** ================================
	 * onCreate
	 *  =================================*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crear_usuario);

		mContext = this;
		// When extras are present, the id, name and email they carry are used to prefill the form,
		// and the id is sent later as facebook_id.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			idFB = extras.getString("id");
			nameFB = extras.getString("nombre");
			correoFB = extras.getString("correo");
		}


		
		cancelar = (Button) findViewById(R.id.botonCancelarNuevoPerfil);
		cancelar.setTypeface(DatosExploraGC.helvetica);
		cancelar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Closes and clears any active session before returning to Login, so a stale
				// social login is not reused.
				if (Session.getActiveSession() != null)
			    {
			        Session.getActiveSession().closeAndClearTokenInformation();
			    }
				
			    Session.setActiveSession(null);
			    goLogin();
			}

		});

		crear = (Button) findViewById(R.id.CrearNuevoPerfil);

		crear.setTypeface(DatosExploraGC.helvetica);
		crear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				// The checks run in a fixed order: password length, then password match, then
				// non-empty name, then email format, then connectivity. Only the first failing
				// check shows its dialog.
				nombreusuario = nombre.getText().toString();
				email = correo.getText().toString();
				pass = clave.getText().toString();
				String pass2 = clave2.getText().toString();


				// A length above 5 means at least 6 characters; for example "abc12" (5 characters)
				// falls through to dialog 9.
				if(pass.length()>5){
					if (pass.equals(pass2)) {
						
						// datos is the user record. data wraps it together with the client
						// credentials, and that outer object is what registrarse posts.
						JSONObject datos = new JSONObject();
						JSONObject data = new JSONObject();
						

						try {
							datos.put("name",nombreusuario);
							datos.put("pass",pass);
							datos.put("email",email);
							// Integer division of the progress value: progress 15 sends 1, and any
							// progress from 0 to 9 sends 0.
							datos.put("experiencia", barExperiencia.getProgress()/10);
							datos.put("device_id", getDeciveId());
							datos.put("tematica", rellenarTematicasF());
							// If a photo task is still running when create is tapped, this sends
							// the empty or previous value rather than the new picture.
							datos.put("photo", fotoBase64);
							
							data.put("client_id",DatosExploraGC.client_id);
							data.put("client_secret", DatosExploraGC.client_secret);
							data.put("data", datos);
						
							
						} catch (JSONException e) {
							Log.e("ERROR LINEA 160"," "+e);
						}
										
						// The JSON is built before the name and email checks, so these checks only
						// decide whether it is sent.
						if(nombreusuario.length() >0){
							if(isEmailValid(email)){	
								try {
									if (DatosExploraGC.util.hasInternet(mContext)) {
										registrarse(data);
									} else {
										lanzarDialogo(1, "");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}																
							}else{
								lanzarDialogo(4, "");
								correo.requestFocus();
							}
						}else{
							lanzarDialogo(5, "");
							nombre.requestFocus();
						}
					
					} else {
						 // A mismatch clears both password fields, marks both with a cross and
						 // returns focus to the first one.
						 lanzarDialogo(6, "");
						 checkPass1.setImageResource(R.drawable.cross);
						 checkPass2.setImageResource(R.drawable.cross);
						 clave.setText("");
						 clave2.setText("");
						 clave.requestFocus();					
					}
				}else{
					lanzarDialogo(9, "");
					checkPass1.setImageResource(R.drawable.cross);
					checkPass2.setImageResource(R.drawable.cross);
					clave.setText("");
					clave2.setText("");
					clave.requestFocus();
					
				}

			}

		});
		cabecera = (TextView) findViewById(R.id.cabeceraCrearUsuario);
		cabecera.setTypeface(DatosExploraGC.helvetica_medium);

		foto = (ImageView) findViewById(R.id.fotoNuevoPerfil);
		foto.setImageResource(R.drawable.no_photo_profile);
		foto.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				selectImage();
			}
		});

		checkNombre = (ImageView) findViewById(R.id.checkNombre);
		checkEmail = (ImageView) findViewById(R.id.checkEmail);
		checkPass1 = (ImageView) findViewById(R.id.checkPass1);
		checkPass2 = (ImageView) findViewById(R.id.checkPass2);

		nombre = (EditText) findViewById(R.id.nombreUsuarioNuevo);
		nombre.setText(nameFB);
		// Validation runs only on the hardware Enter key or the IME Done/Next actions. Returning
		// false lets the keyboard's default action, such as moving focus, still take place.
		nombre.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					if(nombre.getText().toString().length()>0){
						checkNombre.setImageResource(R.drawable.check);	
					}
					else{
						lanzarDialogo(5, "");
						nombre.requestFocus();
						checkNombre.setImageResource(R.drawable.cross);
					}
					
				}
				return false;
			}
		});

		correo = (EditText) findViewById(R.id.correoUsuarioNuevo);
		correo.setText(correoFB);
		correo.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					if(isEmailValid(correo.getText().toString())){
						checkEmail.setImageResource(R.drawable.check);
					}else{
						lanzarDialogo(4, "");
						correo.requestFocus();
						checkEmail.setImageResource(R.drawable.cross);
					}
					
				}
				return false;
			}
		});

		clave = (EditText) findViewById(R.id.claveUsuarioNuevo);
		clave.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					if(clave.getText().toString().length()>0){
						checkPass1.setImageResource(R.drawable.check);
					}else{
						lanzarDialogo(7, "");
						clave.requestFocus();
						checkPass1.setImageResource(R.drawable.cross);
					}
					
				}
				return false;
			}
		});

		clave2 = (EditText) findViewById(R.id.claveUsuarioNuevo2);
		clave2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Unlike the three fields above, this one reacts only to Enter or Done, not to
				// Next.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					if(clave2.getText().toString().length()>0){
						checkPass2.setImageResource(R.drawable.check);
					}
					else{
						lanzarDialogo(8, "");
						clave2.requestFocus();
						checkPass2.setImageResource(R.drawable.cross);
					}					
				}
				return false;
			}
		});
		
		permitirGeo=(Button)findViewById(R.id.permitirGeoNuevo);
		imagenGeo=(ImageView)findViewById(R.id.imagenGeo);
		
		permitirGeo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				isGPSEnable();
				
			}
		});
		
		experienciaSenderista=(TextView)findViewById(R.id.textoExperienciaSenderista);
		experienciaSenderista.setTypeface(DatosExploraGC.helvetica);
		experiencia=(TextView)findViewById(R.id.textoExperiencia);
		experiencia.setTypeface(DatosExploraGC.helvetica_light);
		// The initial label matches the initial progress of 0 set just below.
		experiencia.setText(getString(R.string.baja));
		
		barExperiencia=(SeekBar)findViewById(R.id.seekBarExperienciaSenderista);
		barExperiencia.setProgress(0);
		barExperiencia.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			// Integer progress is compared against 6.6 and 13.3, so 0 to 6 shows baja, 7 to 13
			// shows media and 14 or more shows alta. For example, 13 is below 13.3 and shows
			// media, while 14 shows alta.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress >= 0 && progress < 6.6) {
					experiencia.setText(getString(R.string.baja));					
				}else if
				
					(progress >= 6.6 && progress < 13.3) {
					experiencia.setText(getString(R.string.media));
				} else
					experiencia.setText(getString(R.string.alta));
				
			}
		});
		
		dondeEstas=(TextView)findViewById(R.id.textoDondeEstas);
		dondeEstas.setTypeface(DatosExploraGC.helvetica);
		tuLocalizacion=(TextView)findViewById(R.id.textoTuLocalizacion);
		tuLocalizacion.setTypeface(DatosExploraGC.helvetica);
		preferencias=(TextView)findViewById(R.id.preferenciasTematicas);
		preferencias.setTypeface(DatosExploraGC.helvetica);
		pibuscados=(TextView)findViewById(R.id.textoPIBuscados);
		pibuscados.setTypeface(DatosExploraGC.helvetica);
		experimentar=(TextView)findViewById(R.id.textoApeteceExperimentar);
		experimentar.setTypeface(DatosExploraGC.helvetica);
		filtroSensaciones=(TextView)findViewById(R.id.textoFiltroSensorial);
		filtroSensaciones.setTypeface(DatosExploraGC.helvetica);
		
		arque=(Button)findViewById(R.id.botonArqueologia);
		etno=(Button)findViewById(R.id.botonEtnografico);
		geolo=(Button)findViewById(R.id.botonGeologico);
		natur=(Button)findViewById(R.id.botonNatural);
		
		// The four topic buttons only flip their activated flag. Their look is left to the layout,
		// unlike the sense buttons below, which also swap their background.
		arque.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(arque.isActivated()){
					arque.setActivated(false);
				}else{
					arque.setActivated(true);
					}
			}
		});
		
		etno.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(etno.isActivated()){
					etno.setActivated(false);
				}else{
					etno.setActivated(true);
					}
			}
		});
		
		geolo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(geolo.isActivated()){
					geolo.setActivated(false);
				}else{
					geolo.setActivated(true);
					}
			}
		});
		
		natur.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(natur.isActivated()){
					natur.setActivated(false);
				}else{
					natur.setActivated(true);
					}
			}
		});
		
		
		vista=(Button)findViewById(R.id.botonVista);
		vista.setTypeface(DatosExploraGC.helvetica_light);
		// The sense buttons start deselected, matching the off drawables that the click handlers
		// below switch between.
		vista.setActivated(false);
		
		oido=(Button)findViewById(R.id.botonOido);
		oido.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		
		olfato=(Button)findViewById(R.id.botonOlfato);
		olfato.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		
		saborear=(Button)findViewById(R.id.botonSaborear);
		saborear.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		
		tacto=(Button)findViewById(R.id.botonTacto);
		tacto.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		
		Aprender=(Button)findViewById(R.id.botonAprender);
		Aprender.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		
		Relax=(Button)findViewById(R.id.botonRelax);
		Relax.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		
		Sport=(Button)findViewById(R.id.botonSport);
		Sport.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		
		// Each of these handlers flips the activated flag and sets the matching on or off
		// background, so the picture always matches the value rellenarTematicasF will read.
		vista.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(vista.isActivated()){
					vista.setActivated(false);
					vista.setBackgroundResource(R.drawable.ver_off);
				}else{
					vista.setActivated(true);
					vista.setBackgroundResource(R.drawable.ver_on);
				}
			}
		});
		
		oido.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(oido.isActivated()){
					oido.setActivated(false);
					oido.setBackgroundResource(R.drawable.oir_off);
				}else{
					oido.setActivated(true);
					oido.setBackgroundResource(R.drawable.oir_on);
				}
			}
		});
		
		
		saborear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(saborear.isActivated()){
					saborear.setActivated(false);
					saborear.setBackgroundResource(R.drawable.saborear_off);
				}else{
					saborear.setActivated(true);
					saborear.setBackgroundResource(R.drawable.saborear_on);
				}
			}
		});
		
		
		olfato.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(olfato.isActivated()){
					olfato.setActivated(false);
					olfato.setBackgroundResource(R.drawable.oler_off);
				}else{
					olfato.setActivated(true);
					olfato.setBackgroundResource(R.drawable.oler_on);
				}
			}
		});
		
		
		tacto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tacto.isActivated()){
					tacto.setActivated(false);
					tacto.setBackgroundResource(R.drawable.tocar_off);
					
				}else{
					tacto.setActivated(true);
					tacto.setBackgroundResource(R.drawable.tocar_on);
				}
			}
		});
		
		
		Aprender.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Aprender.isActivated()){
					Aprender.setActivated(false);
					Aprender.setBackgroundResource(R.drawable.aprender_off);
				}else{
					Aprender.setActivated(true);
					Aprender.setBackgroundResource(R.drawable.aprender_on);
				}
			}
		});
		
		Relax.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Relax.isActivated()){
					Relax.setActivated(false);
					Relax.setBackgroundResource(R.drawable.relax_off);
				}else{
					Relax.setActivated(true);
					Relax.setBackgroundResource(R.drawable.relax_on);
				}
			}
		});
		
		Sport.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Sport.isActivated()){
					Sport.setActivated(false);
					Sport.setBackgroundResource(R.drawable.sport_off);
				}else{
					Sport.setActivated(true);
					Sport.setBackgroundResource(R.drawable.sport_on);
				}
			}
		});

		
		// Paints the location button from the current shared GPS flag, which may already be set by
		// another screen.
		checkGPS();
	}// Fin del OnCreate

	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens Login explicitly and finishes this screen. The event is still passed on to
		// the default handling afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goLogin();				
		}
		return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * Finishing after starting Login keeps this form off the back stack.
	 */
	private void goLogin() {

		Intent i = new Intent(this, Login.class);
		startActivity(i);
		finish();

	}

	/**
	 * Reached only after a token has been obtained in login; finishing removes the sign-up form
	 * from the back stack.
	 */
	private void goRuta() {

		Intent i = new Intent(this, Main.class);
		startActivity(i);
		finish();

	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Shows a blocking progress dialog and posts the payload to the registerUser endpoint. Both
	 * the success and error paths dismiss the dialog before showing anything else.
	 */
	private void registrarse(final JSONObject datos) throws JSONException {


		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();
		
		// A new request queue is created on every call.
		RequestQueue queue = Volley.newRequestQueue(mContext);
		String url = DatosExploraGC.userBaseURL+"registerUser";
		
		// This mutates the caller's object. A retry after a 401 re-sends the same object, and put
		// simply overwrites this key.
		datos.put("facebook_id",idFB);


		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,url, datos,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						
						try {

							Log.e("RESPUESTA"," "+response);
							
							// error_code 0 means success and sets the shared logged-in flag. Any
							// other code is passed to lanzarDialogo, which shows error_desc only
							// for codes 0 and 2, shows its own local text for codes 1 and 4 to 9,
							// and leaves the layout's text for any other code.
							if(response.getInt("error_code")==0) {
								DatosExploraGC.logueado = true;
								pDialog.dismiss();
							}else {
								pDialog.dismiss();
								lanzarDialogo(response.getInt("error_code"), response.getString("error_desc"));
							}							
						
						} catch (JSONException e) {
							pDialog.dismiss();
							lanzarDialogo(0, e.toString());
						}finally{
							// The finally block also runs after a JSON parse error. The token
							// request starts only when the shared flag is true and the device
							// still has a connection.
							if(DatosExploraGC.logueado){
								Log.e("LOGUEADO","TRUE tengo internet: "+DatosExploraGC.util.hasInternet(mContext));	
								if(DatosExploraGC.util.hasInternet(mContext)){
									login();
								}else{
									lanzarDialogo(1, "");
								}
							}
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						if (error instanceof TimeoutError) {
							lanzarDialogo(0, error.getLocalizedMessage());
						} else {

							// On a 401 the token is refreshed and, if that succeeds, the same
							// payload is sent again. If the refresh fails, no dialog is shown.
							if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
								if (DatosExploraGC.util.getRefreshTokenToken()) {
									try {
										registrarse(datos);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} else {
								lanzarDialogo(0, error.networkResponse != null
										? new String(error.networkResponse.data) : error.toString());
							}
						}

					}
				}) {

			
		};
		// A 15000 ms timeout, one retry and a backoff multiplier of 1: Volley raises the timeout
		// by timeout times multiplier, so the retry waits up to 30000 ms.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 1, 1));
		queue.add(jsObjRequest);

	}

	
	/**
	 * Requests an access token with the password grant, using the email and password just
	 * registered.
	 */
	private void login(){

		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();

		RequestQueue queue = Volley.newRequestQueue(mContext);

		String url = DatosExploraGC.urlToken;
		final String body = "grant_type=password&client_id="+encodeParam(DatosExploraGC.client_id)+"&client_secret="+
				encodeParam(DatosExploraGC.client_secret)+"&username="+encodeParam(email)+"&password="+encodeParam(pass);


		// The shared route list is replaced with an empty one before Main is opened.
		DatosExploraGC.listadoRutas = new ArrayList<>();
		
		// A null JSON body combined with the getBody and getBodyContentType overrides below sends
		// a form-encoded body while still parsing the response as JSON.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// Both tokens are kept in memory and also written to preferences.
							// commit writes synchronously on this main-thread callback.
							DatosExploraGC.token = response.getString("access_token");
							DatosExploraGC.refreshtoken = response.getString("refresh_token");

							DatosExploraGC.editor.putString("token",DatosExploraGC.token);
							DatosExploraGC.editor.putString("refresh_token",DatosExploraGC.refreshtoken);
							DatosExploraGC.editor.commit();
							
							pDialog.dismiss();
							Toast.makeText(mContext, "LOGIN CORRECTO", Toast.LENGTH_SHORT).show();
							goRuta();

						} catch (JSONException e) {
							pDialog.dismiss();
							lanzarDialogo(0, e.toString());
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();

						if (error instanceof TimeoutError) {
							lanzarDialogo(0, error.getLocalizedMessage());
						} else {

							// On a 401 the token is refreshed and login runs again, which shows a
							// fresh progress dialog. If the refresh fails, no dialog is shown.
							if (error.networkResponse != null && error.networkResponse.statusCode == 401) {								
									if(DatosExploraGC.util.getRefreshTokenToken()){										
										login();										
									}									
							} else {
								lanzarDialogo(0, error.toString());
							}
						}
					}
				}) {

			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=utf-8";
			}

			@Override
			public byte[] getBody() {
				return body.getBytes(java.nio.charset.Charset.forName("UTF-8"));
			}
		};
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 1, 1));
		queue.add(jsObjRequest);
    }

	/**
	 * String.valueOf turns a null value into the text "null" before encoding. On an encoding
	 * failure the unencoded text is returned.
	 */
	private static String encodeParam(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/*Botones Dialogo*/
    private void selectImage() {

		// Item 0 of the array starts the camera and item 1 starts the gallery picker; any other
		// index only closes the dialog.
		final CharSequence[] opsChars = getResources().getStringArray(R.array.photo_items);
		final AlertDialog.Builder getImageFrom = new AlertDialog.Builder(
				mContext);
		getImageFrom.setTitle(getResources().getString(R.string.seleccionar));
		getImageFrom.setItems(opsChars, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (id == 0) {
					try {
						dateCameraIntentStarted = new Date();
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						String manufacturer = Build.MANUFACTURER.toLowerCase();
						// For manufacturers matching none of the three listed names, a media-store
						// row is inserted first and passed as EXTRA_OUTPUT so the camera writes
						// the full image there. For those three, no output is given, and
						// tratarFotoCamara later searches the media store or falls back to the
						// thumbnail.
						if (!manufacturer.contains("samsung") 
								&& !manufacturer.contains("sony") && !manufacturer.contains("lge")) {
							String filename = System.currentTimeMillis() + ".jpg";
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.TITLE, filename);
							cameraPicUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPicUri);
							intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						startActivityForResult(intent, SACAR_FOTO);
					} catch (ActivityNotFoundException ex) {
						
					}

				} else if (id == 1) {
					Intent i = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, FOTO_GALLERY);
				}
				dialog.dismiss();
			}

		});
		final AlertDialog alert = getImageFrom.create();
		alert.show();
	}
    
	/**
	 * Shows a shared progress dialog, then decides which source to decode from. The newest
	 * media-store image, sorted by _ID in descending order, is accepted only if it was taken after
	 * the camera started. If no image is accepted and cameraPicUri is still null, the thumbnail in
	 * the result intent is used. The follow-up task it starts is the one that dismisses the
	 * dialog.
	 */
	public class tratarFotoCamara extends AsyncTask<Intent, Void, Void> {

		@Override
		protected void onPreExecute() {
			DatosExploraGC.pDialog = new ProgressDialog(mContext);
			DatosExploraGC.pDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			DatosExploraGC.pDialog.setMessage(getString(R.string.loadingPhoto));
			DatosExploraGC.pDialog.setCanceledOnTouchOutside(false);
			DatosExploraGC.pDialog.setCancelable(false);
			DatosExploraGC.pDialog.show();
		}

		@Override
		protected Void doInBackground(Intent... data) {
			Cursor myCursor = null;
			try {
				String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN };
				String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
				myCursor = mContext.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						largeFileProjection, null, null, largeFileSort);
				// An empty or null cursor throws here. The catch below swallows it and leaves
				// cameraPicUri unchanged.
				myCursor.moveToFirst();

				String largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				Uri tempCameraPicUri = Uri.fromFile(new File(largeImagePath));
				if (tempCameraPicUri != null) {
					Date dateOfPicture = new Date(myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN)));
					if (dateOfPicture != null) {
						if (dateOfPicture.after(dateCameraIntentStarted)) {
							cameraPicUri = tempCameraPicUri;
							rotateXDegrees = myCursor.getInt(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
						}
					}
				}
				

			} catch (Exception e) {

			} finally {
				if (myCursor != null) {
					myCursor.close();
				}
			}		
			
			// Fallback: the small bitmap from the intent's "data" extra. If it is missing, the
			// exception closes the dialog so the screen is not left blocked.
			if (cameraPicUri == null) {
				try {
					Bitmap thumbnail = (Bitmap) data[0].getExtras().get("data");

					new LoadImagesFromCamera().execute(thumbnail);

				} catch (Exception e) {
					DatosExploraGC.pDialog.dismiss();
				}
			}

			if (cameraPicUri != null) {
				new LoadImagesFromCameraBug().execute();
			}
			
			return null;
		}

		protected void onPostExecute(File result) {

		}

	}
	
	/**
	 * Loads the full image from cameraPicUri rather than from the task arguments, rotates it by
	 * rotateXDegrees, keeps the rotated copy as the preview, then shrinks it and saves it through
	 * util so onPostExecute can base64-encode the saved file.
	 */
	public class LoadImagesFromCameraBug extends AsyncTask<Uri, Void, File> {
		private Bitmap photo = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected File doInBackground(Uri... uri) {
			mBitmap = null;
			try {
				photo = BitmapHelper.readBitmap(mContext, cameraPicUri);
				if (photo != null) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotateXDegrees);
					photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);
					mBitmap = photo;
				}
			} catch (Exception e) {

			}
			if (photo == null) {
				return null;
			}
			
			// The divisor depends only on width, and both sides use it so the aspect ratio is
			// kept. Width 2000 gives 2 (1000 px), 2500 still gives 2, 3000 gives 3, 3500 gives 4
			// and 5000 gives 5 (1000 px). Widths under 1500 are not scaled.
			int ratio = 1;

			if (photo.getWidth() >= 1500 && photo.getWidth() <= 2500) {
				ratio = 2;// 1/2
			} else if (photo.getWidth() >= 2500 && photo.getWidth() <= 3000) {
				ratio = 3;// 1/3
			} else if (photo.getWidth() > 3000 && photo.getWidth() <= 4000) {
				ratio = 4;// 1/4
			} else if (photo.getWidth() > 4000) {
				ratio = 5;// 1/5
			}

			photo = Bitmap.createScaledBitmap(photo, photo.getWidth() / ratio,
					photo.getHeight() / ratio, false);
			Uri tempUri = DatosExploraGC.util.getImageUri(photo);
			File pathPhoto = new File(DatosExploraGC.util.getRealPathFromURI(tempUri));
			return pathPhoto;
		}

		@Override
		protected void onPostExecute(File result) {
			// The preview shows the rotated image before scaling, while the upload uses the scaled
			// file.
			if (mBitmap != null) {
				// Sets the ImageView with the new Bitmap
				foto.setImageBitmap(mBitmap);
				mBitmap = null;
			}
			fotoBase64 = DatosExploraGC.util.fileToBase64(result);
			DatosExploraGC.pDialog.dismiss();
			
		}
	}
	
	/**
	 * Same scaling and saving as LoadImagesFromCameraBug, but applied to the thumbnail bitmap,
	 * with no rotation.
	 */
	public class LoadImagesFromCamera extends AsyncTask<Bitmap, Void, File> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected File doInBackground(Bitmap... bitmap) {
			mBitmap = null;
			// mBitmap keeps the unscaled thumbnail for the preview, while bitmap[0] is replaced by
			// the scaled copy below.
			mBitmap = bitmap[0];
			if (bitmap[0] == null) {
				return null;
			}
			
			int ratio = 1;

			if (bitmap[0].getWidth() >= 1500 && bitmap[0].getWidth() <= 2500) {
				ratio = 2;// 1/2
			} else if (bitmap[0].getWidth() >= 2500 && bitmap[0].getWidth() <= 3000) {
				ratio = 3;// 1/3
			} else if (bitmap[0].getWidth() > 3000 && bitmap[0].getWidth() <= 4000) {
				ratio = 4;// 1/4
			} else if (bitmap[0].getWidth() > 4000) {
				ratio = 5;// 1/5
			}

			bitmap[0] = Bitmap.createScaledBitmap(bitmap[0], bitmap[0].getWidth() / ratio,
					bitmap[0].getHeight() / ratio, false);
			Uri tempUri = DatosExploraGC.util.getImageUri(bitmap[0]);
			File pathPhoto = new File(DatosExploraGC.util.getRealPathFromURI(tempUri));
			return pathPhoto;
		}

		@Override
		protected void onPostExecute(File result) {
			if (mBitmap != null) {
				// Sets the ImageView with the new Bitmap
				foto.setImageBitmap(mBitmap);
				mBitmap = null;
			}
			fotoBase64 = DatosExploraGC.util.fileToBase64(result);
			DatosExploraGC.pDialog.dismiss();
		}
	}
	
	/**
	 * Resolves the picked gallery URI to a file path through the DATA column, decodes the file,
	 * applies the EXIF rotation and saves the rotated bitmap through util. No width-based
	 * shrinking happens on this path.
	 */
	public class LoadImagesFromSDCard extends AsyncTask<Uri, Void, File> {

		@Override
		protected void onPreExecute() {
			DatosExploraGC.pDialog = new ProgressDialog(mContext);
			DatosExploraGC.pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			DatosExploraGC.pDialog.setMessage(getString(R.string.loadingPhoto));
			DatosExploraGC.pDialog.setCanceledOnTouchOutside(false);
			DatosExploraGC.pDialog.setCancelable(false);
			DatosExploraGC.pDialog.show();
		}

		@Override
		protected File doInBackground(Uri... uri) {
			mBitmap = null;
			File pathPhoto = null;
			Bitmap thumbnail = null;
			
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = mContext.getContentResolver().query(uri[0],
					filePathColumn, null, null, null);
			if (cursor == null) {
				return null;
			}
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// Guards against a missing column or an empty result; either case ends the task with
			// null.
			String filePath = columnIndex >= 0 && cursor.getCount() > 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
			if (filePath == null) {
				return null;
			}
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false;
			bfOptions.inPurgeable = true;
			bfOptions.inInputShareable = true;
			// Gives the decoder a 32 KB (32768-byte) scratch buffer.
			bfOptions.inTempStorage = new byte[32*1024];

			File file = new File(filePath);
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if(fs!=null) {
				try {
					thumbnail = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions);
				} catch (IOException e) {
					e.printStackTrace();
				} finally{ 
					if(fs!=null) {
						try {
							fs.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} 
			}
			if (thumbnail == null) {
				return null;
			}
			
			int grados = 0;
			try {
				ExifInterface exif = new ExifInterface(filePath);

				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				
				// Only the three rotation tags are handled; normal, flipped or unknown
				// orientations leave the angle at 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					grados = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					grados = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					grados = 90;
					break;
				}

				Matrix matrix = new Matrix();
				matrix.postRotate(grados);

				thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, false);
				// mBitmap is set only inside this try, so if the EXIF read throws, no preview is
				// shown and null is returned.
				mBitmap = thumbnail;
				Uri tempUri = DatosExploraGC.util.getImageUri(thumbnail);
				pathPhoto = new File(DatosExploraGC.util.getRealPathFromURI(tempUri));

			} catch (IOException e) {
				e.printStackTrace();
			}
			return pathPhoto;
		}

		@Override
		protected void onPostExecute(File result) {
			if (mBitmap != null) {
				// Sets the ImageView with the new Bitmap
				foto.setImageBitmap(mBitmap);
				mBitmap = null;
			}
			fotoBase64 = DatosExploraGC.util.fileToBase64(result);
			DatosExploraGC.pDialog.dismiss();
		}
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
			case SACAR_FOTO:
				if (resultCode == RESULT_OK) {
					// The old preview is cleared before the new picture is processed.
					foto.setImageDrawable(null);
					foto.destroyDrawingCache();	
					new tratarFotoCamara().execute(data);
				}			
				break;

			case FOTO_GALLERY:
				if (resultCode == RESULT_OK && data != null) {
					foto.setImageDrawable(null);
			    	foto.destroyDrawingCache();
				
					Uri selectedImage = data.getData();
					new LoadImagesFromSDCard().execute(selectedImage);
				}
				break;
				
			// Result of the location settings screen opened by isGPSEnable; this branch runs only
			// when that screen returns RESULT_CANCELED.
			case 5:
				if(resultCode == RESULT_CANCELED){
					String provider = Settings.Secure.getString(getContentResolver(),
					        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
					if(provider!=null){
						// LOCATION_PROVIDERS_ALLOWED lists the enabled providers. An empty list
						// clears the GPS flag, while any entry starts location updates and sets
						// the flag. When the setting is null the flag is left unchanged, but the
						// button is still repainted.
						switch (provider.length()) {
					    case 0: 
					    	DatosExploraGC.gps = false;
					    	
					        break;
					        
					    default:	
					    	posUsuario();
					    	DatosExploraGC.gps = true;
					        break;
					      
						}	
					}	
						checkGPS();
				}
				break;
		}

	}
	
	public void checkGPS(){
		
		// When the flag is true, the button offers to switch location off, in red; when it is
		// false, it offers to switch it on, in green.
		if (DatosExploraGC.gps) {
			permitirGeo.setText(mContext.getString(R.string.desactivarGeo));
			permitirGeo.setTextColor(getResources().getColor(R.color.rojoGPS));
			permitirGeo.setBackgroundResource(R.drawable.geo_desactivado);
			imagenGeo.setBackgroundResource(R.drawable.desactivar_geo);
		}else{
			permitirGeo.setText(mContext.getString(R.string.activarGeo));
			permitirGeo.setTextColor(getResources().getColor(R.color.verdeActionBar));
			permitirGeo.setBackgroundResource(R.drawable.geo_activado);
			imagenGeo.setBackgroundResource(R.drawable.activar_geo);
		}
	}
		
	public void isGPSEnable(){
		boolean enabled;
		LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// The shared flag is refreshed from the GPS provider's real state before the dialog is
		// built.
		enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		DatosExploraGC.gps = enabled;
		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo_geolocalizacion);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		TextView mensaje = (TextView)dialogo.findViewById(R.id.textoPermitirGeo);
		Button aceptar = (Button)dialogo.findViewById(R.id.botonPermitirGeo);
		Button cancelar = (Button)dialogo.findViewById(R.id.botonCancelarGeo);
		
		if(enabled){
			
			aceptar.setText(getString(R.string.desactivarGeo));
			mensaje.setText(getString(R.string.noPermitirGeo));
						
		}else{
			mensaje.setText(getString(R.string.permitirGeo));			
			aceptar.setText(getString(R.string.activarGeo));
			
		}
		
		aceptar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					dialogo.dismiss();
		
				Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// The settings result comes back to onActivityResult under code 5.
				startActivityForResult(i, 5);
				
			}
		});
		
		cancelar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialogo.dismiss();
				// Choosing cancel still starts location updates through posUsuario.
				posUsuario();
				
			}
		});
		dialogo.show();		
	}
	
	//GPS// Metodo de relleno de los datos de localizacion
	private void updateWithNewLocation(Location location) {
		if (location != null) {
			DatosExploraGC.latUsuario = location.getLatitude();
			DatosExploraGC.lonUsuario = location.getLongitude();
						
		}
	}
		
	public void posUsuario() {
		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Asks for GPS fixes at most every 1000 ms and only after at least 500 m of movement; each
		// fix goes to the field listener.
		locManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 1000, 500, locationListener);

		// Seeds the shared coordinates from the last known GPS fix, if any, so they are set before
		// the first update arrives.
		Location location = locManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {

			DatosExploraGC.latUsuario = location.getLatitude();
			DatosExploraGC.lonUsuario = location.getLongitude();
				Log.e("POS USUARIO","LAT : "+DatosExploraGC.latUsuario+ " LON: "+DatosExploraGC.lonUsuario);
		}
	}
	
	/**
	 * Maps each active toggle to a fixed id from 1 to 12, always in this order rather than the
	 * order the buttons were tapped. For example, choosing arque, tacto and Relax gives [1,9,12],
	 * and choosing nothing gives an empty array.
	 */
	private JSONArray rellenarTematicasF(){
		JSONArray tem = new JSONArray();
		
		if(arque.isActivated()){
			tem.put(1);
		}
		if(natur.isActivated()){
			tem.put(2);
		}
		if(geolo.isActivated()){
			tem.put(3);
		}
		if(etno.isActivated()){
			tem.put(4);
		}
		if(vista.isActivated()){
			tem.put(5);
		}
		if(oido.isActivated()){
			tem.put(6);
		}
		if(olfato.isActivated()){
			tem.put(7);
		}
		if(saborear.isActivated()){
			tem.put(8);
		}
		if(tacto.isActivated()){
			tem.put(9);
		}
		if(Aprender.isActivated()){
			tem.put(10);
		}
		if(Sport.isActivated()){
			tem.put(11);
		}
		if(Relax.isActivated()){
			tem.put(12);
		}
		
		return tem;
	}
	
	public String getDeciveId(){
		String android_id = Secure.getString(mContext.getContentResolver(),
                Secure.ANDROID_ID);

		// The result is the 32-character hex MD5 of ANDROID_ID in upper case. If md5 returns "",
		// the id sent is "".
		String deviceId = md5(android_id).toUpperCase(Locale.getDefault());
		
		return deviceId;
	}
	
	public String md5(String s){
		
		try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        // getBytes uses the platform default charset.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	        	// Masking with 0xFF stops negative bytes from expanding to eight hex digits. The
	        	// loop then pads single digits, so 0x0A becomes "0a" and every byte adds exactly
	        	// two characters.
	        	String h = Integer.toHexString(0xFF & messageDigest[i]); 
	        	while (h.length() < 2) 
	        		h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	         
	    } catch (NoSuchAlgorithmException e) {
	    	Log.e("ERROR", " "+e);
	    }
	    return "";
	}
	
	// Funcion de lanzamiento del Dialogo
	void lanzarDialogo(int id, String mensaje) {

		final Dialog dialogo1 = new Dialog(this);

		dialogo1.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo1.setContentView(R.layout.dialogo1boton);
		dialogo1.setCancelable(false);
		dialogo1.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialogo1.findViewById(R.id.mensajeDialogo);
		final int codigo = id;

		// Codes 0 and 2 show the given text; codes 1 and 4 to 9 show local strings; any other code
		// leaves the layout's default text. A server error code that matches 4 to 9 therefore
		// shows the local message.
		switch (codigo) {
		case 0:
			text.setText(mensaje);
			break;

		case 1:
			text.setText(mContext.getString(R.string.noConnection));
			break;
		case 2:
			text.setText(mensaje);
			break;
			
		case 4:
			text.setText(getString(R.string.wrongEmail));
			break;
		case 5:
			text.setText(getString(R.string.emptyUser));
			break;
		case 6:
			text.setText(getString(R.string.wrongPasswords));
			break;
		case 7:
			text.setText(getString(R.string.emptyPass));
			break;
		case 8:
			text.setText(getString(R.string.emptyPass2));
			break;
		case 9:
			text.setText(getString(R.string.passMin6));
			break;
		}

		Button adentro = (Button) dialogo1.findViewById(R.id.botonOkDialogo);
		adentro.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// After OK, focus returns to the field the message refers to, for codes 4, 5, 7
				// and 8 only.
				if (codigo == 5) {
					nombre.requestFocus();
				} else if (codigo == 4) {
					correo.requestFocus();} 
					else if (codigo == 7) {
					clave.requestFocus();} 
					else if (codigo == 8) {
					clave2.requestFocus();
				}
				dialogo1.dismiss();
			}
		});

		dialogo1.show();
	}
}
