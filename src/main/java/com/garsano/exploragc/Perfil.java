/*
 * A support-library Fragment that shows and edits the signed-in user's profile: name, mail, an
 * experience slider, theme and sensation toggles, a profile photo, a geolocation switch, a
 * password change, account deletion and a long block of credits text. Its starting values come
 * from the static DatosExploraGC.datoUser, and returnData reads the current widget state back into
 * a new DatosUsuario. A new photo goes from selectImage to another activity, back through
 * onActivityResult, and then into one of the AsyncTask loaders. Each loader leaves its bitmap in
 * mBitmap, shows it, and stores the encoded file in fotoBase64. Password change and deletion are
 * Volley requests that carry DatosExploraGC.token, refresh it on a 401 and then send again.
 * Geolocation state lives in DatosExploraGC.gps and in the coordinates that posUsuario and
 * locationListener write.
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
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosUsuario;
import com.garsano.exploragc.helpers.BitmapHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Perfil extends Fragment {
	// Elementos del perfil
	private TextView labelSenderismo, labelArque, labelFauna, labelFoto, labelPaisaje, labelWeb, labelCreditosFotos, labelEquipoTrabajo,
	labelDireccion, labelCoordinacion, labelProtocolo, labelInformatica, labelDiseño, labelGeomatica, labelHombre, labelEcosistemas, labelEtno, labelArqueologia, labelGeologia, labelTecnicos,
	labelTraduccion, labelFotografia, labelRedes, labelEntidades;
	private ExpandableTextView senderismo, arqueologia, fauna, paisaje, creditosFotos, leyenda, avisoLegal1, avisolegal2, privacidad;
	private TextView web, fotografia, direccion, contenidoArque, traduccion, coordinacion, protocolo, informatica, diseño, etnografia,
	geomatica, tecnicos, geologia, hombre, ecosistemas, contenidoFoto, redes, entidades, equipoTrabajo;
	private TextView experiencia, experienciaSenderista, experimentar, dondeEstas, tuLocalizacion, filtroSensaciones, preferencias, pibuscados;
	private SeekBar barExperiencia;
	private Button arque, etno, geolo, natur, vista, oido, olfato, saborear, tacto, Aprender, Relax, Sport;
	private EditText nombre, correo;
	private ImageView foto, imagenGeo, fondo;
	private Button editarPass, permitirGeo, eliminarCuenta;
	private LoginButton conectarFB;
	private Context mContext;
	
	// Para cargar la foto
	private static final int SACAR_FOTO = 0;
	private static final int FOTO_GALLERY = 1;
	/**
	 * Set just before the camera intent starts, so tratarFotoCamara can accept only a MediaStore
	 * image taken after that moment. It is static, so it is shared by every Perfil instance and
	 * outlives a recreated fragment.
	 */
	private static Date dateCameraIntentStarted = null;
	
	/**
	 * Holds either the MediaStore row inserted before the camera starts or the file URI that
	 * tratarFotoCamara finds. A non-null value sends the result to LoadImagesFromCameraBug instead
	 * of the thumbnail path. It is static, like the date above.
	 */
	private static Uri cameraPicUri = null;
	/**
	 * Rotation in degrees, read from the MediaStore ORIENTATION column in tratarFotoCamara and
	 * applied in LoadImagesFromCameraBug.
	 */
	private static int rotateXDegrees = 0;
	
	private String[] opcionesAcercaDe;
	private View view;
	/* Adaptadores */
	private AcercaDeAdapter adapter;
	
	/**
	 * Passes a bitmap from a loader's doInBackground to its onPostExecute, which shows it and sets
	 * it back to null. It is not a local variable, so two loaders running at the same time would
	 * share it.
	 */
	private Bitmap mBitmap = null;
	private String imagePath;
	private String fecha;
	private Calendar c;
	private SimpleDateFormat df;
	/**
	 * Stays the empty string until a photo loader finishes. returnData sends whatever value it
	 * holds at that moment.
	 */
	private String fotoBase64 = "";
	
	/* Vistas */
	private Drawable fotoUsuario;
	
	private Bitmap tempBitmap;
	
	/**
	 * Blurred copy of the current profile bitmap, used as the background image behind the photo.
	 */
	private Bitmap finalBitmap;
	
	private String tipoInc = null;
	
	private String selectedImagePath;
	private String filemanagerstring;
	private Uri selectedImageUri;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and kept in the field first, because pintarCreditos and every
		// findViewById below look up views through it.
		view = inflater.inflate(R.layout.perfil, container, false);
		mContext = getActivity();
		// Rellenar creditos
		pintarCreditos();
		// Cargar foto
		foto = (ImageView) view.findViewById(R.id.fotoPerfil);
		foto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectImage();
			}
		});
		permitirGeo = (Button) view.findViewById(R.id.permitirGeoNuevo);
		imagenGeo = (ImageView) view.findViewById(R.id.imagenGeo);
		permitirGeo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isGPSEnable();
			}
		});
		nombre = (EditText) view.findViewById(R.id.nombreUsuarioPerfil);
		// datoUser is read directly here and below, so it has to be set before this view is built.
		nombre.setText(DatosExploraGC.datoUser.getNombre());
		correo = (EditText) view.findViewById(R.id.correoUsuarioPerfil);
		correo.setText(DatosExploraGC.datoUser.getCorreo());
		nombre.setTypeface(DatosExploraGC.helvetica_light);
		correo.setTypeface(DatosExploraGC.helvetica_light);
		editarPass = (Button) view.findViewById(R.id.editarPassUsuario);
		editarPass.setTypeface(DatosExploraGC.helvetica);
		editarPass.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("CLICK", "EDITAR PASS");
				cambiarPass();
			}
		});
		conectarFB = (LoginButton) view.findViewById(R.id.conectarFBPerfil);
		// The login button is bound but hidden, so this screen offers no way to connect the
		// account.
		conectarFB.setVisibility(View.GONE);
		
		barExperiencia = (SeekBar) view.findViewById(R.id.seekBarExperienciaSenderista);
		// Experience is stored as a small integer and shown at ten times its value. For example,
		// an experience of 1 puts the bar at progress 10.
		barExperiencia.setProgress(DatosExploraGC.datoUser.getExperiencia() * 10);
		experienciaSenderista = (TextView) view.findViewById(R.id.textoExperienciaSenderista);
		experienciaSenderista.setTypeface(DatosExploraGC.helvetica);
		experiencia = (TextView) view.findViewById(R.id.textoExperiencia);
		experiencia.setTypeface(DatosExploraGC.helvetica_light);
		experiencia.setText(getString(R.string.baja));
		// Picks the label from the starting progress. For example, experience 0 gives progress 0
		// and "baja", 1 gives 10 and "media", and 2 gives 20 and "alta".
		if(barExperiencia.getProgress()>=0 && barExperiencia.getProgress()<6.6){
			experiencia.setText(getString(R.string.baja));
		} else if(barExperiencia.getProgress()>=6.6 && barExperiencia.getProgress()<13.3){
			experiencia.setText(getString(R.string.media));
		} else {
			experiencia.setText(getString(R.string.alta));
		}
		barExperiencia.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Uses the same thresholds as above, so the label follows the bar while it is
				// dragged.
				if(progress>=0 && progress<6.6){
					experiencia.setText(getString(R.string.baja));
				} else if(progress>=6.6 && progress<13.3){
					experiencia.setText(getString(R.string.media));
				} else {
					experiencia.setText(getString(R.string.alta));
				}
			}
		});
		
		dondeEstas = (TextView) view.findViewById(R.id.textoDondeEstas);
		dondeEstas.setTypeface(DatosExploraGC.helvetica);
		tuLocalizacion = (TextView) view.findViewById(R.id.textoTuLocalizacion);
		tuLocalizacion.setTypeface(DatosExploraGC.helvetica);
		preferencias = (TextView) view.findViewById(R.id.preferenciasTematicas);
		preferencias.setTypeface(DatosExploraGC.helvetica);
		pibuscados = (TextView) view.findViewById(R.id.textoPIBuscados);
		pibuscados.setTypeface(DatosExploraGC.helvetica);
		experimentar = (TextView) view.findViewById(R.id.textoApeteceExperimentar);
		experimentar.setTypeface(DatosExploraGC.helvetica);
		filtroSensaciones = (TextView) view.findViewById(R.id.textoFiltroSensorial);
		filtroSensaciones.setTypeface(DatosExploraGC.helvetica);
		
		arque = (Button) view.findViewById(R.id.botonArqueologia);
		
		etno = (Button) view.findViewById(R.id.botonEtnografico);
		
		geolo = (Button) view.findViewById(R.id.botonGeologico);
		
		natur = (Button) view.findViewById(R.id.botonNatural);
		
		// These four theme buttons only flip their activated state. rellenarTematicasF later turns
		// that state into ids 1 to 4.
		arque.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(arque.isActivated()){
					arque.setActivated(false);
				} else {
					arque.setActivated(true);
				}
			}
		});
		
		etno.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(etno.isActivated()){
					etno.setActivated(false);
				} else {
					etno.setActivated(true);
				}
			}
		});
		
		geolo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(geolo.isActivated()){
					geolo.setActivated(false);
				} else {
					geolo.setActivated(true);
				}
			}
		});
		
		natur.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(natur.isActivated()){
					natur.setActivated(false);
				} else {
					natur.setActivated(true);
				}
			}
		});
		
		// These eight buttons also swap their background between an _on and an _off drawable, so
		// the drawable and the activated flag have to be changed together.
		vista = (Button) view.findViewById(R.id.botonVista);
		vista.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		oido = (Button) view.findViewById(R.id.botonOido);
		oido.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		olfato = (Button) view.findViewById(R.id.botonOlfato);
		olfato.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		saborear = (Button) view.findViewById(R.id.botonSaborear);
		saborear.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		tacto = (Button) view.findViewById(R.id.botonTacto);
		tacto.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		Aprender = (Button) view.findViewById(R.id.botonAprender);
		Aprender.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		Relax = (Button) view.findViewById(R.id.botonRelax);
		Relax.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		Sport = (Button) view.findViewById(R.id.botonSport);
		Sport.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);
		
		// Each sensation toggle changes both the flag and the drawable. pintarTematicas sets the
		// same pair, so the first tap after loading turns a saved choice off.
		vista.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(vista.isActivated()){
					vista.setActivated(false);
					vista.setBackgroundResource(R.drawable.ver_off);
				} else {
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
				} else {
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
				} else {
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
				} else {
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
				} else {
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
				} else {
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
				} else {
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
				} else {
					Sport.setActivated(true);
					Sport.setBackgroundResource(R.drawable.sport_on);
				}
			}
		});
		// Runs after every toggle is bound, because it activates them by id. If an entry is
		// malformed, the stack trace is printed, and buttons activated by earlier entries stay on.
		try {
			pintarTematicas(DatosExploraGC.datoUser.getTematicas());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Rellenar acerca de
		opcionesAcercaDe = new String[]{mContext.getString(R.string.avisoLegal), mContext.getString(R.string.privacidad), mContext.getString(R.string.creditos), mContext.getString(R.string.contacto)};
		
		eliminarCuenta = (Button) view.findViewById(R.id.botonEliminarCuenta);
		eliminarCuenta.setTypeface(DatosExploraGC.helvetica_light);		
		// Deleting the account goes through a confirmation dialog before any request is sent.
		eliminarCuenta.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogoEliminarCuenta();
			}
		});
		
		fondo = (ImageView) view.findViewById(R.id.blurPerfil);
		// Needs permitirGeo and imagenGeo, which are bound above, to show the current
		// DatosExploraGC.gps state.
		checkGPS();
		String fotoPerfil = DatosExploraGC.datoUser.getFotoPerfil();
		// The literal text "null" is treated like a missing URL, as well as null and the empty
		// string.
		if(fotoPerfil!=null && fotoPerfil.length()>0 && !fotoPerfil.equals("null")){
			DatosExploraGC.imageLoader.displayImage(fotoPerfil, foto, DatosExploraGC.options);
			// The blurred background is loaded from a sibling URL made by cutting the extension
			// and appending "_blur.png". For example, ".../u7.jpg" becomes ".../u7_blur.png".
			String fotoP = fotoPerfil.substring(0,fotoPerfil.lastIndexOf("."));
			DatosExploraGC.imageLoader.displayImage(fotoP.concat("_blur.png"), fondo, DatosExploraGC.options);
		} else {
			userNoFoto();
		}
		
		return view;
	}
	
	/**
	 * Fallback when there is no photo URL: the bundled placeholder is shown as the photo, and a
	 * blurred copy of it fills the background.
	 */
	private void userNoFoto(){
		Bitmap b;
		b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.no_photo_profile);
		Drawable d = new BitmapDrawable(getResources(), b);
		foto.setImageDrawable(d);
		
		// The blurred result is kept in finalBitmap as well as shown.
		finalBitmap = DatosExploraGC.util.fastblur(b);
		Drawable d2 = new BitmapDrawable(getResources(), finalBitmap);
		fondo = (ImageView) view.findViewById(R.id.blurPerfil);
		fondo.setImageDrawable(d2);
	}
	
	/**
	 * Offers the string-array items photo_items. Index 0 opens the camera and index 1 opens the
	 * gallery, and any choice closes the dialog.
	 */
	private void selectImage() {
        final CharSequence[] opsChars = getResources().getStringArray(R.array.photo_items);
        android.app.AlertDialog.Builder getImageFrom = new android.app.AlertDialog.Builder(mContext);
        getImageFrom.setTitle(getResources().getString(R.string.seleccionar));
        getImageFrom.setItems(opsChars, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (id == 0) {
                    Intent intent = null;
                    try {
                        // The time is taken before the intent starts, so a picture saved by the
                        // camera will have a later DATE_TAKEN.
                        dateCameraIntentStarted = new Date();
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        String manufacturer = Build.MANUFACTURER.toLowerCase();
                        // On devices whose manufacturer string contains none of the three listed
                        // names, an empty MediaStore row is created and passed as EXTRA_OUTPUT. On
                        // the others, no output target is given, and the camera returns only a
                        // thumbnail in the result extras.
                        if (!manufacturer.contains("samsung") && !manufacturer.contains("sony") &&!manufacturer.contains("lge")) {
                            String filename = System.currentTimeMillis() + ".jpg";
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, filename);
                            cameraPicUri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPicUri);
                            intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        // If no activity handles the capture intent, the exception is swallowed
                        // and nothing happens apart from the dialog closing.
                        startActivityForResult(intent, SACAR_FOTO);
                    } catch (ActivityNotFoundException e) {
                    }

                } else if (id == 1) {
                    // The picker returns a content URI in the result's data. onActivityResult
                    // sends it to LoadImagesFromSDCard.
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, FOTO_GALLERY);
                }
                dialog.dismiss();// Al pulsar algun elemento se cierra el dialogo
            }
        });
        
        android.app.AlertDialog alert = getImageFrom.create();
        alert.show();

    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three request codes: SACAR_FOTO (0) for the camera, FOTO_GALLERY (1) for the
        // gallery and 5 for the location settings screen. Any other code goes to the active
        // session and then to the superclass.
        switch (requestCode) {
            case SACAR_FOTO:
                if (resultCode == Activity.RESULT_OK) {
                	Log.e("ONACTIVITYRESULT", "cámara");
                	// The whole result Intent is passed on, because tratarFotoCamara may need its
                	// "data" thumbnail when no full-size file can be found.
                	new tratarFotoCamara().execute(data);
                }
                break;
            case FOTO_GALLERY:
                // Only the gallery branch checks data for null, since it needs data.getData().
                if (resultCode == Activity.RESULT_OK && data != null) {
                	Log.e("ONACTIVITYRESULT", "galería");
                    Uri selectedImage = data.getData();
                    new LoadImagesFromSDCard().execute(selectedImage);
                }
                break;
            // Acceso al GPS
            case 5:
				// Request code 5 comes from isGPSEnable.
				if (resultCode == Activity.RESULT_CANCELED){
					// Reads the comma-separated list of allowed location providers as the system
					// setting stores it.
					String provider = Settings.Secure.getString(mContext.getContentResolver(),
							Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
					if (provider != null) {
						// Any non-empty list counts as location being on. For example, a list
						// holding only "network" still sets gps to true and starts posUsuario.
						switch(provider.length()){
						case 0:
							DatosExploraGC.gps = false;
							break;
						default:
							posUsuario();
							DatosExploraGC.gps = true;
							break;
						}
					} 
					// Refreshes the button even when the setting could not be read and gps kept
					// its old value.
					checkGPS();
				}
				break;
			default:
				// Forwards every other result to the active session first, then to the superclass.
				Session.getActiveSession().onActivityResult(getActivity(), requestCode,
						resultCode, data);
				super.onActivityResult(requestCode, resultCode, data);
				break;
        }
    }
	
	/**
	 * When gps is true, the button offers to turn geolocation off, in red. Otherwise it offers to
	 * turn it on, in green. It only reflects the flag and never changes it.
	 */
	public void checkGPS(){
		if(DatosExploraGC.gps){
			permitirGeo.setText(mContext.getString(R.string.desactivarGeo));
			permitirGeo.setTextColor(getResources().getColor(R.color.rojoGPS));
			permitirGeo.setBackgroundResource(R.drawable.geo_desactivado);
			imagenGeo.setBackgroundResource(R.drawable.desactivar_geo);
		} 
		else {
			permitirGeo.setText(mContext.getString(R.string.activarGeo));
			permitirGeo.setTextColor(getResources().getColor(R.color.verdeActionBar));
			permitirGeo.setBackgroundResource(R.drawable.geo_activado);
			imagenGeo.setBackgroundResource(R.drawable.activar_geo);
		}
	}
	
	/**
	 * The GPS provider's state is copied into DatosExploraGC.gps before the dialog is built. The
	 * dialog text then offers the opposite action.
	 */
	public void isGPSEnable(){
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		DatosExploraGC.gps = enabled;

		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo_geolocalizacion);
		// The dialog can only be closed with its two buttons.
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView mensaje = (TextView) dialogo.findViewById(R.id.textoPermitirGeo);
		mensaje.setTypeface(DatosExploraGC.helvetica);
		Button aceptar = (Button) dialogo.findViewById(R.id.botonPermitirGeo);
		aceptar.setTypeface(DatosExploraGC.helvetica);
		Button cancelar = (Button) dialogo.findViewById(R.id.botonCancelarGeo);
		cancelar.setTypeface(DatosExploraGC.helvetica);
		
		if(enabled){
			aceptar.setText(getString(R.string.desactivarGeo));
			mensaje.setText(getString(R.string.noPermitirGeo));
		} else {
			mensaje.setText(getString(R.string.permitirGeo));
			aceptar.setText(getString(R.string.activarGeo));
		}
		
		aceptar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogo.dismiss();
				Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Request code 5 ties the return from the settings screen to the branch in
				// onActivityResult.
				startActivityForResult(i, 5);
			}
		});
		
		cancelar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogo.dismiss();
				// Cancel still calls posUsuario, whatever the GPS state.
				posUsuario();
			}
		});

		dialogo.show();
	}
	
	/**
	 * Copies the coordinates into the shared static fields. A null location leaves the last stored
	 * values in place.
	 */
	private void updateWithNewLocation(Location location) {
    	if(location != null){
    		DatosExploraGC.latUsuario = location.getLatitude();
    		DatosExploraGC.lonUsuario = location.getLongitude();
    	}
    }
	
	/**
	 * Kept in a final field so that onDestroy can remove the same listener instance that
	 * posUsuario registered.
	 */
	private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {

            updateWithNewLocation(location);
        }


        public void onProviderDisabled(String provider) {

            // A disabled provider passes null, which keeps the last coordinates rather than
            // clearing them.
            updateWithNewLocation(null);
        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status,

                Bundle extras) {

            }

    	};
	
	/**
	 * Subscribes to GPS updates and also takes the last known fix, so the coordinates are filled
	 * at once when a fix is cached.
	 */
	public void posUsuario(){
		// Adquirir un objeto LocationManager
    	LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

    	// Asks for updates at most every 1000 ms and only after a move of 500 metres.
    	locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 500, locationListener);
    	Location location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	if(location != null){
    		DatosExploraGC.latUsuario = location.getLatitude();
    		DatosExploraGC.lonUsuario = location.getLongitude();
    		Log.e("POS USUARIO", "LAT : "+DatosExploraGC.latUsuario+" LON: "+DatosExploraGC.lonUsuario);
    	}
    }

	@Override
	public void onDestroy() {
		// The updates started by posUsuario end with the section.
		((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}
	
	/**
	 * Builds a modal dialog with the current password and the new password typed twice. On accept,
	 * it checks them locally before any request is sent.
	 */
	public void cambiarPass(){
		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo_cambiar_pass);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView mensaje = (TextView) dialogo.findViewById(R.id.textoCambiarPass);
		mensaje.setTypeface(DatosExploraGC.helvetica);
		final EditText oldPass = (EditText) dialogo.findViewById(R.id.oldPass);
		oldPass.setTypeface(DatosExploraGC.helvetica);
		final EditText newPass = (EditText) dialogo.findViewById(R.id.passNueva);
		newPass.setTypeface(DatosExploraGC.helvetica);
		final EditText newPass2 = (EditText) dialogo.findViewById(R.id.passNueva2);
		newPass2.setTypeface(DatosExploraGC.helvetica);
		Button aceptar = (Button) dialogo.findViewById(R.id.botonCambiarPass);
		aceptar.setTypeface(DatosExploraGC.helvetica);
		Button cancelar = (Button) dialogo.findViewById(R.id.botonCancelarCambioPass);
		cancelar.setTypeface(DatosExploraGC.helvetica);
		
		aceptar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String vieja = oldPass.getText().toString();
				String nueva = newPass.getText().toString();
				String nueva2 = newPass2.getText().toString();
				// The checks run in a fixed order. An empty current password gives message 3, a
				// missing or mismatched confirmation gives 4, and no connection gives 6. There is
				// no local length check.
				if(vieja.length()>0){
					if(nueva2.length()>0 && nueva2.equals(nueva)){
						// The dialog closes only after both checks pass. On a failure it stays
						// open with the bad fields cleared.
						dialogo.dismiss();
						if(DatosExploraGC.util.hasInternet(mContext)){
							cambiarClave(vieja, nueva);
						} else {
							lanzarDialogo(6,"");
						}
					} else {
						newPass.requestFocus();
						newPass.setText("");
						newPass2.setText("");
						lanzarDialogo(4,"");
					}
				} else {
					oldPass.setText("");
					oldPass.requestFocus();
					lanzarDialogo(3,"");
				}
			}
		});
		
		cancelar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});

		dialogo.show();
	}
	
	/**
	 * Sends a POST with the body {"old": vieja, "new": nueva} and shows a blocking spinner until a
	 * response or an error arrives.
	 */
	private void cambiarClave(final String vieja, final String nueva){
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();
		
		RequestQueue queue = Volley.newRequestQueue(mContext);
		// The access token goes in the query string, not in a header.
		String url = DatosExploraGC.userBaseURL+"modifyPass?access_token="+DatosExploraGC.token;
		JSONObject data = new JSONObject();
		try {
			data.put("old", vieja);
			data.put("new", nueva);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JsonObjectRequest jsObjRequest = new JsonObjectRequest( Request.Method.POST, url, data,new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					pDialog.dismiss();
					Log.e("RESPUESTA"," "+response);
					// The server's error_code is used directly as the lanzarDialogo id. 0 shows
					// success and 1 or 2 have their own texts.
					if(response.getInt("error_code")==0){
						lanzarDialogo(0, "");
					} else {
						lanzarDialogo(response.getInt("error_code"), "");
					}
				} catch (JSONException e) {
					pDialog.dismiss();
					// A response without an integer error_code shows the exception text through id
					// 5.
					lanzarDialogo(5, e.toString());
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();
				if(error instanceof TimeoutError){
					lanzarDialogo(5, error.getLocalizedMessage());
				} else {
					// On a 401, the token is refreshed and the same request is sent again by a
					// recursive call. If the refresh returns false, no dialog is shown.
					if(error.networkResponse != null && error.networkResponse.statusCode == 401){
						if(DatosExploraGC.util.getRefreshTokenToken()){
							cambiarClave(vieja, nueva);
						}
					} else {
						lanzarDialogo(5, error.toString());
					}
				}
			}
		})
		{
		};
		// Timeout of 15000 ms per attempt, with Volley's default retry count and backoff
		// multiplier.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(jsObjRequest);
	}
	
	/**
	 * Sends a GET with no body to the deleteUser endpoint. The result and the error handling
	 * follow the same pattern as cambiarClave.
	 */
	private void deleteCuenta() {
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();
		
		RequestQueue queue = Volley.newRequestQueue(mContext);
		String url = DatosExploraGC.userBaseURL+"deleteUser?access_token="+DatosExploraGC.token;

		JsonObjectRequest jsObjRequest = new JsonObjectRequest( Request.Method.GET, url, null,new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					pDialog.dismiss();
					Log.e("RESPUESTA"," "+response);
					if(response.getInt("error_code")==0){
						lanzarDialogo(0, "");
					} else {
						lanzarDialogo(response.getInt("error_code"), "");
					}
				} catch (JSONException e) {
					pDialog.dismiss();
					lanzarDialogo(5, e.toString());
				} finally {
					// The session is closed in finally, so any response that reaches onResponse
					// logs the user out, whatever its error_code and even when it cannot be
					// parsed. The error listener never logs out.
					cerrarSesion();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();
				if(error instanceof TimeoutError){
					lanzarDialogo(5, error.getLocalizedMessage());
				} else {
					if(error.networkResponse != null && error.networkResponse.statusCode == 401){
						if(DatosExploraGC.util.getRefreshTokenToken()){
							// After a successful token refresh, the whole method runs again, and
							// it opens a new progress dialog.
							deleteCuenta();
						}
					} else {
						lanzarDialogo(5, error.toString());
					}
				}
			}
		})
		{
		};
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(jsObjRequest);
	}
	
	private void cerrarSesion() {
		// Tokens are cleared in memory and in preferences. The Facebook session is closed, then
		// Login starts and the host activity finishes.
		DatosExploraGC.token = null;
        DatosExploraGC.refreshtoken = null;
        DatosExploraGC.editor.putString("token", DatosExploraGC.token);
        DatosExploraGC.editor.putString("refresh_token", DatosExploraGC.refreshtoken);
        DatosExploraGC.editor.commit();
        if(Session.getActiveSession()!=null){
			Session.getActiveSession().closeAndClearTokenInformation();
		}
        Session.setActiveSession(null);
        startActivity(new Intent(mContext, Login.class));
        getActivity().finish();
	}
	
	/**
	 * Takes a snapshot of the form into a new DatosUsuario. The photo is fotoBase64 as it stands,
	 * which is empty if no new photo was loaded.
	 */
	public DatosUsuario returnData(){
		DatosUsuario data = new DatosUsuario();
		data.setCorreo(correo.getText().toString());
		data.setNombre(nombre.getText().toString());
		// Reverses the ×10 scale with integer division. For example, a progress of 15 is stored as
		// 1.
		data.setExperiencia(barExperiencia.getProgress()/10);
		data.setTematicas(rellenarTematicasF());
		data.setPhoto(fotoBase64);
		return data;
	}
	
	/**
	 * Maps each active button to a fixed id in this order: arque 1, natur 2, geolo 3, etno 4,
	 * vista 5, oido 6, olfato 7, saborear 8, tacto 9, Aprender 10, Sport 11, Relax 12. For
	 * example, arque and vista on give [1,5].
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
	
	/**
	 * Expects an array of objects that each hold an "id". The output of rellenarTematicasF is an
	 * array of plain integers. Ids outside 1 to 12 are ignored.
	 */
	private void pintarTematicas(JSONArray tem) throws JSONException{
		for(int i = 0; i < tem.length(); i++){
			// getJSONObject throws JSONException for an element that is not an object, which ends
			// the loop.
			int id = tem.getJSONObject(i).getInt("id");
			switch(id){
			case 1:
				arque.setActivated(true);
				break;
			case 2:
				natur.setActivated(true);
				break;
			case 3:
				geolo.setActivated(true);
				break;
			case 4:
				etno.setActivated(true);
				break;
			case 5:
				vista.setActivated(true);
				vista.setBackgroundResource(R.drawable.ver_on);
				break;
			case 6:
				oido.setActivated(true);
				oido.setBackgroundResource(R.drawable.oir_on);
				break;
			case 7:
				olfato.setActivated(true);
				olfato.setBackgroundResource(R.drawable.oler_on);
				break;
			case 8:
				saborear.setActivated(true);
				saborear.setBackgroundResource(R.drawable.saborear_on);
				break;
			case 9:
				tacto.setActivated(true);
				tacto.setBackgroundResource(R.drawable.tocar_on);
				break;
			case 10:
				Aprender.setActivated(true);
				Aprender.setBackgroundResource(R.drawable.aprender_on);
				break;
			case 11:
				Sport.setActivated(true);
				Sport.setBackgroundResource(R.drawable.sport_on);
				break;
			case 12:
				Relax.setActivated(true);
				Relax.setBackgroundResource(R.drawable.relax_on);
				break;
			}
		}
		
	}
	
	// Se lanza cuando se quiere eliminar la cuenta
	private void dialogoEliminarCuenta(){
		// Uses the route-deletion dialog layout with the account-deletion text and yes/no labels.
		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo_eliminar_ruta);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialogo.findViewById(R.id.mensajeEliminarRuta);
		text.setText(getString(R.string.deleteCuenta));
		Button aceptar = (Button) dialogo.findViewById(R.id.botonAceptarEliminarRuta);
		Button cancelar = (Button) dialogo.findViewById(R.id.botonCancelarEliminarRuta);
		aceptar.setText(getString(R.string.yes));
		cancelar.setText(getString(R.string.no));
		
		aceptar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepting starts deleteCuenta straight away, and that call opens its own
				// progress dialog.
				deleteCuenta();
			}
		});

		cancelar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});

		dialogo.show();
	}
	
	/**
	 * Shows a single-button message chosen by id: 0 success, 1 wrong password, 2 minimum length, 3
	 * empty current password, 4 new passwords differ, 5 the given text, 6 no connection. Any other
	 * id leaves the text that the layout sets.
	 */
	void lanzarDialogo(int id, String mensaje) {
		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);

		switch (id) {
		case 0:
			text.setText(mContext.getString(R.string.changePassOk));
			break;
		case 1:
			text.setText(mContext.getString(R.string.changePassWrong));
			break;
		case 2:
			text.setText(mContext.getString(R.string.passMin6));
			break;
		case 3:
			text.setText(mContext.getString(R.string.emptyActualPass));
			break;
		case 4:
			text.setText(mContext.getString(R.string.newPassWrong));
			break;
		case 5:
			// Only id 5 uses the mensaje argument. The other ids ignore it.
			text.setText(mensaje);
			break;
		case 6:
			text.setText(mContext.getString(R.string.noConnection));
			break;
		}

		Button aceptar = (Button) dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});

		dialogo.show();
	}
	
	/**
	 * Binds every credits label and paragraph in the inflated view, sets the font and fills each
	 * paragraph from string resources. It needs view to be set.
	 */
	private void pintarCreditos(){
		labelSenderismo = (TextView) view.findViewById(R.id.textoSenderismo);
		labelSenderismo.setTypeface(DatosExploraGC.helvetica);
		labelArque = (TextView) view.findViewById(R.id.textoArqueologiaEtnografia);
		labelArque.setTypeface(DatosExploraGC.helvetica);
		labelFauna = (TextView) view.findViewById(R.id.textoFaunaFloraVegetación);
		labelFauna.setTypeface(DatosExploraGC.helvetica);
		labelFoto = (TextView) view.findViewById(R.id.textoFotografia);
		labelFoto.setTypeface(DatosExploraGC.helvetica);
		labelPaisaje = (TextView) view.findViewById(R.id.textoPaisaje);
		labelPaisaje.setTypeface(DatosExploraGC.helvetica);
		labelWeb = (TextView) view.findViewById(R.id.textoWeb);
		labelWeb.setTypeface(DatosExploraGC.helvetica);
		labelCreditosFotos = (TextView) view.findViewById(R.id.textoCreditoFotos);
		labelCreditosFotos.setTypeface(DatosExploraGC.helvetica);
		labelEquipoTrabajo = (TextView) view.findViewById(R.id.textoEquipoTrabajo);
		labelEquipoTrabajo.setTypeface(DatosExploraGC.helvetica);
		labelDireccion = (TextView) view.findViewById(R.id.textoDireccion);
		labelDireccion.setTypeface(DatosExploraGC.helvetica);
		labelCoordinacion = (TextView) view.findViewById(R.id.textoCoordinacion);
		labelCoordinacion.setTypeface(DatosExploraGC.helvetica);
		labelProtocolo = (TextView) view.findViewById(R.id.textoProtocolo);
		labelProtocolo.setTypeface(DatosExploraGC.helvetica);
		labelInformatica = (TextView) view.findViewById(R.id.textoInformatica);
		labelInformatica.setTypeface(DatosExploraGC.helvetica);
		labelDiseño = (TextView) view.findViewById(R.id.textoDisenio);
		labelDiseño.setTypeface(DatosExploraGC.helvetica);
		labelGeomatica = (TextView) view.findViewById(R.id.textoConGeo);
		labelGeomatica.setTypeface(DatosExploraGC.helvetica);
		labelHombre = (TextView) view.findViewById(R.id.textoConHombre);
		labelHombre.setTypeface(DatosExploraGC.helvetica);
		labelEcosistemas = (TextView) view.findViewById(R.id.textoConEco);
		labelEcosistemas.setTypeface(DatosExploraGC.helvetica);
		labelEtno = (TextView) view.findViewById(R.id.textoConEtno);
		labelEtno.setTypeface(DatosExploraGC.helvetica);
		labelArqueologia = (TextView) view.findViewById(R.id.textoConArque);
		labelArqueologia.setTypeface(DatosExploraGC.helvetica);
		labelGeologia = (TextView) view.findViewById(R.id.textoConGeologia);
		labelGeologia.setTypeface(DatosExploraGC.helvetica);
		labelTecnicos = (TextView) view.findViewById(R.id.textoConTecnicos);
		labelTecnicos.setTypeface(DatosExploraGC.helvetica);
		labelTraduccion = (TextView) view.findViewById(R.id.textoConTraduccion);
		labelTraduccion.setTypeface(DatosExploraGC.helvetica);
		labelFotografia = (TextView) view.findViewById(R.id.textoConFotografia);
		labelFotografia.setTypeface(DatosExploraGC.helvetica);
		labelRedes = (TextView) view.findViewById(R.id.textoConRedes);
		labelRedes.setTypeface(DatosExploraGC.helvetica);		
		labelEntidades = (TextView) view.findViewById(R.id.textoEntidades);
		labelEntidades.setTypeface(DatosExploraGC.helvetica);
		
		arqueologia = (ExpandableTextView) view.findViewById(R.id.arqueologiaCreditos);
		arqueologia.setText(mContext.getString(R.string.parrafoArqueologia));
		arqueologia.setTypeface(DatosExploraGC.helvetica);
		fauna = (ExpandableTextView) view.findViewById(R.id.faunaCreditos);
		fauna.setText(mContext.getString(R.string.parrafoFauna));
		fauna.setTypeface(DatosExploraGC.helvetica);
		fotografia = (TextView) view.findViewById(R.id.fotografiaCreditos);
		fotografia.setText(mContext.getString(R.string.parrafoFoto));
		fotografia.setTypeface(DatosExploraGC.helvetica);
		paisaje = (ExpandableTextView) view.findViewById(R.id.paisajeCreditos);
		paisaje.setText(mContext.getString(R.string.parrafoPaisaje));
		paisaje.setTypeface(DatosExploraGC.helvetica);
		senderismo = (ExpandableTextView) view.findViewById(R.id.senderismoCreditos);
		senderismo.setText(mContext.getString(R.string.parrafoSenderismo));
		senderismo.setTypeface(DatosExploraGC.helvetica);
		web = (TextView) view.findViewById(R.id.webCreditos);
		// Only the web paragraph is parsed as HTML. The others are set as plain text.
		web.setText(Html.fromHtml(mContext.getString(R.string.parrafoWeb)));
		web.setTypeface(DatosExploraGC.helvetica);
		creditosFotos = (ExpandableTextView) view.findViewById(R.id.creditosFotosCreditos);
		creditosFotos.setText(mContext.getString(R.string.parrafoCreditosFotos));
		creditosFotos.setTypeface(DatosExploraGC.helvetica);
		leyenda = (ExpandableTextView) view.findViewById(R.id.leyendaCreditosFotos);
		leyenda.setText(mContext.getString(R.string.parrafoLeyenda));
		leyenda.setTypeface(DatosExploraGC.helvetica);
		direccion = (TextView) view.findViewById(R.id.parrafoDireccion);
		direccion.setText(mContext.getString(R.string.parrafoDireccion));
		direccion.setTypeface(DatosExploraGC.helvetica);
		coordinacion = (TextView) view.findViewById(R.id.parrafoCoordinacion);
		coordinacion.setText(mContext.getString(R.string.parrafoCoordinacion));
		coordinacion.setTypeface(DatosExploraGC.helvetica);
		protocolo = (TextView) view.findViewById(R.id.parrafoProtocolo);
		protocolo.setText(mContext.getString(R.string.parrafoComunicacion));
		protocolo.setTypeface(DatosExploraGC.helvetica);
		informatica = (TextView) view.findViewById(R.id.parrafoInformatica);
		informatica.setText(mContext.getString(R.string.parrafoInformatica));
		informatica.setTypeface(DatosExploraGC.helvetica);
		diseño = (TextView) view.findViewById(R.id.parrafoDisenio);
		diseño.setText(mContext.getString(R.string.parrafoDisenio));
		diseño.setTypeface(DatosExploraGC.helvetica);
		geomatica = (TextView) view.findViewById(R.id.parrafoGeomatica);
		geomatica.setText(mContext.getString(R.string.parrafoContenidosGeomatica));
		geomatica.setTypeface(DatosExploraGC.helvetica);
		hombre = (TextView) view.findViewById(R.id.parrafoHombre);
		hombre.setText(mContext.getString(R.string.parrafoContenidoHombre));
		hombre.setTypeface(DatosExploraGC.helvetica);
		ecosistemas = (TextView) view.findViewById(R.id.parrafoEcosistema);
		ecosistemas.setText(mContext.getString(R.string.parrafoContenidoEcosistema));
		ecosistemas.setTypeface(DatosExploraGC.helvetica);
		etnografia = (TextView) view.findViewById(R.id.parrafoEtnografia);
		etnografia.setText(mContext.getString(R.string.parrafoContenidosEtnografia));
		etnografia.setTypeface(DatosExploraGC.helvetica);
		contenidoArque = (TextView) view.findViewById(R.id.parrafoArque);
		contenidoArque.setText(mContext.getString(R.string.parrafoContenidoArqueologia));
		contenidoArque.setTypeface(DatosExploraGC.helvetica);
		geologia = (TextView) view.findViewById(R.id.parrafoGeologia);
		geologia.setText(mContext.getString(R.string.parrafoGeologia));
		geologia.setTypeface(DatosExploraGC.helvetica);
		tecnicos = (TextView) view.findViewById(R.id.parrafoTecnicos);
		tecnicos.setText(mContext.getString(R.string.parrafoTecnicos));
		tecnicos.setTypeface(DatosExploraGC.helvetica);
		traduccion = (TextView) view.findViewById(R.id.parrafoTraduccion);
		traduccion.setText(mContext.getString(R.string.parrafoTraduccion));
		traduccion.setTypeface(DatosExploraGC.helvetica);
		contenidoFoto = (TextView) view.findViewById(R.id.parrafoFotografiaCine);
		contenidoFoto.setText(mContext.getString(R.string.parrafoFotografiaCine));
		contenidoFoto.setTypeface(DatosExploraGC.helvetica);
		redes = (TextView) view.findViewById(R.id.parrafoRedes);
		redes.setText(mContext.getString(R.string.parrafoRedesSociales));
		redes.setTypeface(DatosExploraGC.helvetica);
		entidades = (TextView) view.findViewById(R.id.parrafoEntidades);
		entidades.setText(mContext.getString(R.string.parrafoEntidades));
		entidades.setTypeface(DatosExploraGC.helvetica);
		
		avisoLegal1 = (ExpandableTextView) view.findViewById(R.id.parrafoAvisoLegal1);
		avisoLegal1.setText(mContext.getString(R.string.parrafoAvisoLegal1));
		avisoLegal1.setTypeface(DatosExploraGC.helvetica);
		avisolegal2 = (ExpandableTextView) view.findViewById(R.id.parrafoAvisoLegal2);
		avisolegal2.setText(mContext.getString(R.string.parrafoAvisoLegal2));
		avisolegal2.setTypeface(DatosExploraGC.helvetica);
		privacidad = (ExpandableTextView) view.findViewById(R.id.parrafoPrivacidad);
		privacidad.setText(mContext.getString(R.string.parrafoPrivacidad));
		privacidad.setTypeface(DatosExploraGC.helvetica);
	}
	
	// contenido del acerca de
	public class AcercaDeAdapter extends BaseAdapter{
		/**
		 * This field shadows the fragment's mContext inside the adapter.
		 */
		private Context mContext;
		private String[] string;

		public AcercaDeAdapter(Context mContext, String[] string){
			this.mContext = mContext;
			this.string = string;
		}

		public int getCount(){
			return string.length;
		}

		/**
		 * Positions map only to the label text. getItem returns null and getItemId returns 1 for
		 * every position.
		 */
		public Object getItem(int position){
			return null;
		}
		public long getItemId(int position) {
			return 1;
		}

		/**
		 * Uses a view holder. A new row is inflated only when convertView is null, and the holder
		 * stored in the tag is reused after that.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderAcercaDe holder;
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.vista_elemento_acercade, null);
				holder = new HolderAcercaDe();
				holder.texto = (TextView) convertView.findViewById(R.id.elementoAcercaDe);
				convertView.setTag(holder);
			}
			else {
				holder = (HolderAcercaDe) convertView.getTag();
			}
			// The font and text are set on every bind, because a recycled row may still show
			// another position's text.
			holder.texto.setTypeface(DatosExploraGC.helvetica);
			holder.texto.setText(string[position]);
			return convertView;
		}
		public class HolderAcercaDe{
			public TextView texto;
		};
	}
	
	// Carga la imagen elegida en la galería, la gira según su EXIF y la reescala
    public class LoadImagesFromSDCard extends AsyncTask<Uri, Void, File> {

    	/**
    	 * The spinner goes into the shared static DatosExploraGC.pDialog, which onPostExecute
    	 * dismisses.
    	 */
    	@Override
    	protected void onPreExecute() {
    		DatosExploraGC.pDialog = new ProgressDialog(mContext);
    		DatosExploraGC.pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		DatosExploraGC.pDialog.setMessage(getString(R.string.loadingPhoto));
    		DatosExploraGC.pDialog.setCanceledOnTouchOutside(false);
    		DatosExploraGC.pDialog.setCancelable(false);
    		DatosExploraGC.pDialog.show();
    	}

    	/**
    	 * Resolves the picked URI to a file path, decodes it, rotates it according to its EXIF
    	 * orientation, scales it down and saves it. It returns the saved File, or null at any
    	 * failed step.
    	 */
    	protected File doInBackground(Uri... uri) {
    		mBitmap = null;
    		Bitmap thumbnail = null;
    		File file;
    		File pathPhoto = null;		
    		
    		String[] filePathColumn = { MediaStore.Images.Media.DATA };
    		// Asks only for the DATA column, which holds the file path of the picked image.
    		Cursor cursor = mContext.getContentResolver().query(uri[0], filePathColumn, null, null, null);
    		if (cursor == null) {
    			return null;
    		}
    		cursor.moveToFirst();
    		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    		// A missing column or an empty cursor gives a null path, and the task then returns
    		// null.
    		String filePath = columnIndex >= 0 && cursor.getCount() > 0 ? cursor.getString(columnIndex) : null;
    		cursor.close();
    		if (filePath == null) {
    			return null;
    		}
    		
			// A 32 KiB temporary buffer is used for decoding, and the bitmap is marked purgeable
			// so its pixels can be reclaimed under memory pressure.
			BitmapFactory.Options bfOptions=new BitmapFactory.Options();
			bfOptions.inDither=false;                     //Disable Dithering mode
			bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			bfOptions.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
			bfOptions.inTempStorage=new byte[32 * 1024]; 

			file = new File(filePath);
			//Uri an InputStream
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			//decode to bitmap
			try {
				// Decodes through the file descriptor. The stream is closed in finally, whether or
				// not the decode succeeded.
				if(fs!=null)thumbnail=BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (thumbnail == null) {
				return null;
			}
			int grados = 0;
			try {
				ExifInterface exif = new ExifInterface(filePath);
				// A missing tag counts as ORIENTATION_NORMAL and leaves grados at 0, so the
				// rotation below changes nothing.
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				switch (rotation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					grados = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					grados = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					grados = 270;
					break;
				}
				Matrix matrix = new Matrix();
				matrix.postRotate(grados);
				// The rotated copy replaces thumbnail. For 90 or 270 degrees, its width and height
				// are swapped.
				thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(),thumbnail.getHeight(), matrix, false);
				mBitmap = thumbnail;
				// comprobar si hay que hacer un resize previo al envio
				int ratio = 1;
				// The divisor depends on the width after rotation. For example, 1499 keeps ratio
				// 1, 2000 becomes 1000 (ratio 2), 2500 takes the first branch and becomes 1250,
				// and 5000 becomes 1000 (ratio 5).
				if (thumbnail.getWidth() >= 1500 && thumbnail.getWidth() <= 2500) {
					ratio = 2;
				} else if (thumbnail.getWidth() >= 2500 && thumbnail.getWidth() <= 3000) {
					ratio = 3;
				} else if (thumbnail.getWidth() > 3000 && thumbnail.getWidth() <= 4000) {
					ratio = 4;
				} else if (thumbnail.getWidth() > 4000) {
					ratio = 5;
				}
				thumbnail = Bitmap.createScaledBitmap(thumbnail,(thumbnail.getWidth() / ratio), (thumbnail.getHeight() / ratio),false);
				// The scaled bitmap is saved through the helper, and its real path becomes the
				// File that is returned.
				Uri tempUri = DatosExploraGC.util.getImageUri(thumbnail);
				mBitmap = thumbnail;
				// CALL THIS METHOD TO GET THE ACTUAL PATH
				pathPhoto = new File(DatosExploraGC.util.getRealPathFromURI(tempUri));
			} catch (IOException e) { 
				e.printStackTrace();
			} 

			// If EXIF reading or saving throws, pathPhoto stays null, although mBitmap may already
			// hold the rotated image.
			return pathPhoto;
		}

		@Override
		protected void onPostExecute(File result) {
			// resultado del fichero para sacar la base64
			if(mBitmap != null){
				foto.setImageBitmap(mBitmap);
				mBitmap = null;
				// The old blurred background is cleared, since it belonged to the previous photo.
				fondo.setImageResource(android.R.color.transparent);
			}
			// The returned file is encoded for returnData, and the shared spinner is then
			// dismissed.
			fotoBase64 = DatosExploraGC.util.fileToBase64(result);
			DatosExploraGC.pDialog.dismiss();
		}
    }
	
	// Carga la foto de la cámara guardada en cameraPicUri, girada y reescalada
	public class LoadImagesFromCameraBug extends AsyncTask<Uri, Void, File> {

		/**
		 * Working bitmap for the full-size camera image, kept on the task instance.
		 */
		private Bitmap photo = null;
		
		@Override
		protected void onPreExecute() {
			
		}

		// Cargar la imagen de la Camara
		@Override
		protected File doInBackground(Uri... uri) {
			mBitmap = null;
			try {
				// Reads from the static cameraPicUri, not from the task's arguments.
				photo = BitmapHelper.readBitmap(mContext, cameraPicUri);
				if (photo != null) {
					Matrix matrix = new Matrix();
					// Applies the angle that tratarFotoCamara read from MediaStore, which is 0
					// when no newer row was found.
					matrix.postRotate(rotateXDegrees);
					photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);
					mBitmap = photo;
				}
			}
			catch (Exception e) {
			}
			// A failed read is swallowed above, so a null photo here returns null and leaves the
			// spinner to onPostExecute.
			if (photo == null) {
				return null;
			}
			// Uses the same width-based divisor as the gallery loader. For example, a width of
			// 3200 gives ratio 4 and becomes 800.
			int ratio = 1;
			if (photo.getWidth() >= 1500 && photo.getWidth() <= 2500) {
				ratio = 2;
			} else if (photo.getWidth() >= 2500 && photo.getWidth() <= 3000) {
				ratio = 3;
			} else if (photo.getWidth() > 3000 && photo.getWidth() <= 4000) {
				ratio = 4;
			} else if (photo.getWidth() > 4000) {
				ratio = 5;
			}
			photo = Bitmap.createScaledBitmap(photo, (photo.getWidth() / ratio), (photo.getHeight() / ratio), false);

			Uri tempUri = DatosExploraGC.util.getImageUri(photo);
			
			File pathPhoto = new File(DatosExploraGC.util.getRealPathFromURI(tempUri));
			mBitmap = photo;
			return pathPhoto;
		}

		@Override
		protected void onPostExecute(File result) {
			// resultado del fichero para sacar la base64
			if(mBitmap != null){
				foto.setImageBitmap(mBitmap);
				mBitmap = null;
				fondo.setImageResource(android.R.color.transparent);
			}
			fotoBase64 = DatosExploraGC.util.fileToBase64(result);
			DatosExploraGC.pDialog.dismiss();
		}
	}
	
	// Reescala la miniatura devuelta por la cámara
	public class LoadImagesFromCamera extends AsyncTask<Bitmap, Void, File> {
		
		@Override
		protected void onPreExecute() {}

		// Cargar la imagen de la Camara
		@Override
		protected File doInBackground(Bitmap... bitmap) {

			// Takes the thumbnail from the camera's result extras. A null thumbnail returns null,
			// with mBitmap set to null.
			mBitmap = null;
			mBitmap = bitmap[0];
			if (bitmap[0] == null) {
				return null;
			}
			int ratio = 1;
			if (bitmap[0].getWidth() >= 1500 && bitmap[0].getWidth() <= 2500) {
				ratio = 2;
			} else if (bitmap[0].getWidth() >= 2500 && bitmap[0].getWidth() <= 3000) {
				ratio = 3;
			} else if (bitmap[0].getWidth() > 3000 && bitmap[0].getWidth() <= 4000) {
				ratio = 4;
			} else if (bitmap[0].getWidth() > 4000) {
				ratio = 5;
			}
			// Thumbnails are usually narrower than 1500, so ratio 1 keeps the size, but the copy
			// and the save still happen.
			bitmap[0] = Bitmap.createScaledBitmap(bitmap[0],(bitmap[0].getWidth() / ratio), (bitmap[0].getHeight() / ratio),false);

			Uri tempUri = DatosExploraGC.util.getImageUri(bitmap[0]);
			mBitmap = bitmap[0];
			// CALL THIS METHOD TO GET THE ACTUAL PATH
			File pathPhoto = new File(DatosExploraGC.util.getRealPathFromURI(tempUri));

			return pathPhoto;
		}

		@Override
		protected void onPostExecute(File result) {
			if (mBitmap != null) {
				foto.setImageBitmap(mBitmap);
				mBitmap = null;
				fondo.setImageResource(android.R.color.transparent);
			}
			fotoBase64 = DatosExploraGC.util.fileToBase64(result);
			DatosExploraGC.pDialog.dismiss();			
		}
	}

	/**
	 * Decides which camera loader to run. It looks up the newest MediaStore image, uses it when it
	 * is newer than the camera launch, and otherwise falls back to the thumbnail in the result
	 * Intent.
	 */
	public class tratarFotoCamara extends AsyncTask<Intent, Void, Void> {

		@Override
		protected void onPreExecute() {
			// This dialog is shown here and dismissed in the onPostExecute of
			// LoadImagesFromCamera or LoadImagesFromCameraBug, or here when neither can start.
			DatosExploraGC.pDialog = new ProgressDialog(mContext);
			DatosExploraGC.pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			DatosExploraGC.pDialog.setMessage(getString(R.string.loadingPhoto));
			DatosExploraGC.pDialog.setCanceledOnTouchOutside(false);
			DatosExploraGC.pDialog.setCancelable(false);
			DatosExploraGC.pDialog.show();
		}

		@Override
		protected Void doInBackground(Intent... data) {
			Cursor myCursor = null;
			try {

				// Sorting by _ID in descending order puts the most recently inserted image in the
				// first row.
				String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN };
				String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
				myCursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largeFileProjection, null, null, largeFileSort);
				// An empty or null cursor throws here or on the next read, and the catch below
				// swallows it, so cameraPicUri keeps whatever it held before.
				myCursor.moveToFirst();

				// This will actually give you the file path location of the image.
				String largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				Uri tempCameraPicUri = Uri.fromFile(new File(largeImagePath));
				if (tempCameraPicUri != null) {
					// Solo se usa la última imagen si se tomó después de lanzar la cámara
					Date dateOfPicture = new Date(myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN)));
					// For example, a picture dated one second after dateCameraIntentStarted is
					// accepted, and one dated earlier leaves cameraPicUri unchanged.
					if ((dateOfPicture != null) && (dateOfPicture.after(dateCameraIntentStarted))) {
						cameraPicUri = tempCameraPicUri;
						// The MediaStore ORIENTATION value is an angle in degrees, such as 0, 90,
						// 180 or 270.
						rotateXDegrees = myCursor.getInt(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
					}
				}
			} catch (Exception e) {
			} finally {
				if (myCursor != null) {
					myCursor.close();
				}
			}

			// With no file found, the thumbnail in the result extras is scaled instead. If it
			// cannot be read, the spinner is dismissed here, because no loader will dismiss it.
			if (cameraPicUri == null) {
				try {
					Bitmap thumbnail = (Bitmap) data[0].getExtras().get("data");
					new LoadImagesFromCamera().execute(thumbnail);
				}
				catch (Exception e) {
					DatosExploraGC.pDialog.dismiss();
				}
			}

			// A URI found by the lookup, or one set before the camera started, sends the work to
			// the full-size loader.
			if (cameraPicUri != null) {
				new LoadImagesFromCameraBug().execute(new Uri[0]);
			}

			return null;
		}

		protected void onPostExecute(File result) {}
	}
	
	/**
	 * Decodes the stored base64 photo in the background. The sharp version is then shown as the
	 * photo and the blurred version as the background.
	 */
	private class LongOperation extends AsyncTask<String, Void, Drawable> {

	    @Override
	    protected Drawable doInBackground(String... params) {
	    	Drawable img = null;
	    	try {
				img = base64ToFile(DatosExploraGC.datoUser.getPhoto());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return img;
	    }

	    @Override
	    protected void onPostExecute(Drawable result) {
			// fotoUsuario is set as a side effect of base64ToFile in doInBackground. result is the
			// blurred drawable, or null when there was no photo.
			foto.setImageDrawable(fotoUsuario);
			fondo = (ImageView) view.findViewById(R.id.blurPerfil);
			fondo.setImageDrawable(result);
	    }

	    @Override
	    protected void onPreExecute() {}

	    @Override
	    protected void onProgressUpdate(Void... values) {}
	}
	
	/**
	 * Returns null when the input is null. Otherwise it decodes the base64 bytes, scales them,
	 * writes a JPEG, adds it to the MediaStore, stores the sharp drawable in fotoUsuario and
	 * returns a blurred drawable.
	 */
	private Drawable base64ToFile(String base64ImageData) throws IOException {
		BitmapDrawable d = null;
		if(base64ImageData != null){
			Bitmap b;
			byte[] decodedString = Base64.decode(base64ImageData, Base64.DEFAULT);
			b = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			// The scale to 640 by 480 is fixed and ignores the source's aspect ratio.
			b = Bitmap.createScaledBitmap(b, 640,480, false);
			// A "profile" folder is created under the app's external files directory, but the JPEG
			// is written to DatosExploraGC.path as foto.jpg.
			File f = new File(mContext.getApplicationContext().getExternalFilesDir(""), "profile");
			f.mkdirs();
			File file = new File (DatosExploraGC.path, "foto" +".jpg");
			OutputStream fOut = new FileOutputStream(file);
			// JPEG quality 75. Each call overwrites the same foto.jpg.
			b.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
			fOut.flush();
			fOut.close();
			// The written file is also added to the system image gallery under its own name.
			MediaStore.Images.Media.insertImage(mContext.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
			fotoUsuario = new BitmapDrawable(getResources(), b);
			// Stores the blurred copy in finalBitmap, like userNoFoto, and wraps it for the
			// background.
			finalBitmap = DatosExploraGC.util.fastblur(b);
			d = new BitmapDrawable(getResources(), finalBitmap);
		}
		return d;
	}
	
}
