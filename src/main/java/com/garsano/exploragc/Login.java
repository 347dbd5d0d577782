/*
 * Sets up the app's shared global state in DatosExploraGC and then signs the user in by one of
 * four paths: email and password, Facebook, creating an account, or entering as a guest. onCreate
 * prepares the storage folder, the database, the helpers, the image loader, the fonts and the menu
 * icon lists, and wires the buttons. It then reads the "loginUser" preferences: if the client
 * credentials are missing it fetches them with getClientId, and if a saved token is present it
 * jumps straight to Main. login sends a form-encoded password grant that uses the client
 * credentials stored by getClientId or read from preferences, saves the returned tokens and opens
 * Main. Failures are reported through lanzarDialogo.
 */
package com.garsano.exploragc;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosUsuario;
import com.garsano.exploragc.helpers.BDHelper;
import com.garsano.exploragc.helpers.LogUtils;
import com.garsano.exploragc.helpers.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

	private Button botonLogin;
	private Button facebook;
	private Button crearCuenta;
	private Button sinCuenta;
	private EditText clave;
	private EditText correo;
	private LoginButton loginFacebook;
	private Context mContext;
	private TextView recordarPass;
	
	private ImageView fondo;
	
	   private static final int DURATION = 5000;
	   private static final int RightToLeft = 1;
	   private static final int LeftToRight = 2;
	   private final Matrix mMatrix = new Matrix();
	   private ValueAnimator mCurrentAnimator;
	   private float mScaleFactor;
	   private int mDirection = RightToLeft;
	 

	   private RectF mDisplayRect = new RectF();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		mContext = this;
		
		 // The folder sits under external storage at "/ExploraGC/resources/" and is stored
		 // globally so later code can resolve files against it.
		 DatosExploraGC.path = new File(Environment
				 					   .getExternalStorageDirectory()+"/ExploraGC/resources/");
		 
		 // mkdirs also creates any missing parent folders, and a freshly created folder gets its
		 // .nomedia marker at once.
		 if(!DatosExploraGC.path.exists()){
			Log.e("CARPETA", "CREADA");
			DatosExploraGC.path.mkdirs();
			createNoMediaFile();
		}
		 
		// This check also covers a folder that already existed without the marker. Right after the
		// block above creates the file, exists() returns true, so the file is not created twice.
		File noMedia = new File(DatosExploraGC.path, ".nomedia"); 
		if(!noMedia.exists()){
			createNoMediaFile();
		}else{
			Log.e("NOMEDIA", "YA EXISTE");
		}
		
		// These helpers are static fields assigned on every creation of this activity, so any code
		// reading them sees the instances built here.
		DatosExploraGC.db = new BDHelper(mContext);
		DatosExploraGC.post = new Post();
		DatosExploraGC.util = new Utility(mContext);
		DatosExploraGC.log = new LogUtils(mContext);
		DatosExploraGC.datoUser = new DatosUsuario();
		
		DatosExploraGC.config =  new ImageLoaderConfiguration.Builder(mContext).build();
		DatosExploraGC.imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, and init gives it the default configuration
		// built just above.
		DatosExploraGC.imageLoader.init(DatosExploraGC.config);

		DatosExploraGC.options = new DisplayImageOptions.Builder().build();
		
		try {

			// A failed database creation is turned into an Error, which stops the app instead of
			// letting it continue without a database.
			DatosExploraGC.db.createDataBase();
	 		
		} catch (IOException ioe) {

			throw new Error("Unable to create database");

		}
		
		//TIPOGRAFIAS
		DatosExploraGC.helvetica = Typeface.createFromAsset(getAssets(),"fonts/helvetica.ttf");
		DatosExploraGC.helvetica_light = Typeface.createFromAsset(getAssets(),"fonts/helvetica_light.ttf");
		DatosExploraGC.helvetica_light_italic = Typeface.createFromAsset(getAssets(),"fonts/helvetica_light_italic.ttf");
		DatosExploraGC.helvetica_medium = Typeface.createFromAsset(getAssets(),"fonts/helvetica_medium.ttf");
		DatosExploraGC.helvetica_thin = Typeface.createFromAsset(getAssets(),"fonts/helvetica_thin.ttf");
		
		  // Both lists hold six icons in the same order, so index i in the "off" list and index i
		  // in the "on" list are the two states of the same menu entry.
		  DatosExploraGC.iconosMenuOff = new ArrayList<Integer>();
	  	  DatosExploraGC.iconosMenuOff.add(R.drawable.menu_rutas_0);
	  	  DatosExploraGC.iconosMenuOff.add(R.drawable.mapa_rutas_0);
	  	  DatosExploraGC.iconosMenuOff.add(R.drawable.menu_favoritos_0);
	  	  DatosExploraGC.iconosMenuOff.add(R.drawable.menu_historial_0);
	  	  DatosExploraGC.iconosMenuOff.add(R.drawable.menu_amigos_0);
	  	  DatosExploraGC.iconosMenuOff.add(R.drawable.menu_perfil_0);
	  	 
	  	  DatosExploraGC.iconosMenuOn = new ArrayList<Integer>();
	  	  DatosExploraGC.iconosMenuOn.add(R.drawable.menu_rutas_1);
	  	  DatosExploraGC.iconosMenuOn.add(R.drawable.mapa_rutas_1);
	  	  DatosExploraGC.iconosMenuOn.add(R.drawable.menu_favoritos_1);
	  	  DatosExploraGC.iconosMenuOn.add(R.drawable.menu_historial_1);
	  	  DatosExploraGC.iconosMenuOn.add(R.drawable.menu_amigos_1);
	  	  DatosExploraGC.iconosMenuOn.add(R.drawable.menu_perfil_1);
	  	  
		correo = (EditText) findViewById(R.id.correoLogin);
		correo.setTypeface(DatosExploraGC.helvetica_light);
		
		clave = (EditText) findViewById(R.id.passLogin);
		clave.setTypeface(DatosExploraGC.helvetica_light);
		
		botonLogin = (Button) findViewById(R.id.botonLogin);
		botonLogin.setTypeface(DatosExploraGC.helvetica);
		
		loginFacebook = (LoginButton) findViewById(R.id.loginFacebook);
		loginFacebook.setTypeface(DatosExploraGC.helvetica);
		
		crearCuenta = (Button) findViewById(R.id.crearCuenta);
		crearCuenta.setTypeface(DatosExploraGC.helvetica);
		
		sinCuenta = (Button) findViewById(R.id.entrarSinCuenta);
		sinCuenta.setTypeface(DatosExploraGC.helvetica);

		recordarPass = (TextView) findViewById(R.id.textoRecordarPass);
		// The link text comes from a string resource. Without the movement method set next, the
		// link would render but not respond to taps.
		recordarPass.setText(Html.fromHtml("<a href=\"http://www.routes-portal.example/resetting/request\">" 
										   + this.getString(R.string.RememberPass)
										   + "</a> "));
		recordarPass.setMovementMethod(LinkMovementMethod.getInstance());

		botonLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String user = correo.getText().toString();
				String pass = clave.getText().toString();

				// The empty-field check runs before the network check. An empty email or password
				// shows dialog 0 even when offline, two filled fields with no connection show
				// dialog 2, and only two filled fields with a connection reach login.
				if (user.length() > 0 && pass.length() > 0) {

					if(DatosExploraGC.util.hasInternet(mContext)){
					
						login(user, pass);
					
					}else{
						
						lanzarDialogo(2,"");
						
					}

				} else {

					lanzarDialogo(0, "");

				}
				
			}
			
		});

	
		// The email permission is requested because the Graph callback below reads the "email"
		// key.
		loginFacebook.setReadPermissions(Arrays.asList("public_profile","email"));

		
		loginFacebook.setOnErrorListener(new LoginButton.OnErrorListener() {
			
			@Override
			public void onError(FacebookException error) {
				
				Log.e("ERROR FACEBOOK", " " + error.getMessage());
				
				
			}
		});
		
		// The callback runs on every session state change. With no connection it shows dialog 2
		// whatever the state, and only an opened session triggers the /me request.
		loginFacebook.setSessionStatusCallback(new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				
				if(DatosExploraGC.util.hasInternet(mContext)){
					
						if (session.isOpened()) {

							// make request to the /me API to get Graph user
							DatosExploraGC.session = Session.getActiveSession();
							
							Request.newMeRequest(session,
									new Request.GraphUserCallback() {

										@Override
										public void onCompleted(GraphUser user,Response response) {

											if (user != null) {

												Log.e("DATOS USUARIO FB", " " + user.getInnerJSONObject());
												
												
												try {

													// getString throws if a key is absent, for example
													// when email was not granted. That case only prints
													// the stack trace, and the user stays on this
													// screen.
													goCrearCuenta(user.getInnerJSONObject().getString("id"),
																  user.getInnerJSONObject().getString("name"),
																  user.getInnerJSONObject().getString("email"));

												} catch (JSONException e) {
													
													e.printStackTrace();
													
												}

											}
										}
									}).executeAsync();

						}
				}else{
					
					lanzarDialogo(2, "");
				
				}
			}
		});

	
		crearCuenta.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Unlike goCrearCuenta, this opens account creation with no extras, so the form
				// starts empty.
				Intent i = new Intent(Login.this, CrearUsuario.class);
				startActivity(i);
				finish();
				
			}
			
		});

		sinCuenta.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A guest enters the menu with logueado false and no token.
				DatosExploraGC.logueado = false;
				
				goMenu();
				
			}
		});

		// The editor is kept globally because the request callbacks commit through it.
		DatosExploraGC.user = getApplicationContext().getSharedPreferences("loginUser", Context.MODE_PRIVATE);
		DatosExploraGC.editor = DatosExploraGC.user.edit();

		// All stored values default to null, so a missing key can be told apart from a stored one.
		String client_id = DatosExploraGC.user.getString("client_id", null);
		String client_secret = DatosExploraGC.user.getString("client_secret", null);
		
		String tokenUsuario = DatosExploraGC.user.getString("token",null);
        String refreshTokenUsuario = DatosExploraGC.user.getString("refresh_token",null);
		
		//COMPRUEBO QUE EL CLIENTE ID Y SECRETO EXISTEN
		if(client_id!=null && client_secret!=null){

			//GUARDO EN LA VARIABLE GLOBAL LOS VALORES DEL CLIENTE ID Y SECRETO
			DatosExploraGC.client_id = client_id; 
			DatosExploraGC.client_secret = client_secret;
			
			Log.e("TAG","TENGO: client_id: " + DatosExploraGC.client_id);
			
			
			//COMPRUEBO SI EXISTE EL TOKEN
            if (tokenUsuario != null) {
                    // A stored token skips the login form.
                    DatosExploraGC.token = tokenUsuario;
                    // The refresh token is copied as stored and can be null if only the token was
                    // saved.
                    DatosExploraGC.refreshtoken = refreshTokenUsuario;
                    DatosExploraGC.logueado = true;
                    
                    // finish does not end onCreate, so the lines below still run after this call:
                    // they set the background view, check GPS and start the animation.
                    goMenu();
                 
            }else{
                    // With credentials but no token, the form stays visible for a manual login.
                    DatosExploraGC.logueado = false;
            }
		}else{
			
			//CREO EL CLIENT ID Y SECRETO
			getClientId();
			
		}
		
		// fondo must be set before showWithAnimation, because setAnimation uses it directly.
		fondo = (ImageView)findViewById(R.id.fondoLogin);
		
		// GPS state is read once at creation and is not refreshed by this activity.
		checkGPS();
		
		showWithAnimation();
		
	}

	
	  //FACEBOOK
  	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	    // Hands the Facebook login activity's result to the active session so the status callback
  	    // above gets the new state.
  	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
  	    super.onActivityResult(requestCode, resultCode, data);
  	}

  	/**
  	 * Stores in DatosExploraGC.gps whether the GPS provider is enabled at the moment of the call.
  	 */
  	private void checkGPS() {

		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean statusOfGPS = manager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (statusOfGPS) {

			DatosExploraGC.gps = true;

		} else {

			DatosExploraGC.gps = false;

		}

	}
	
	/**
	 * finish removes Login from the back stack, so pressing back in Main does not return here.
	 */
	private void goMenu(){
		
		Intent i = new Intent(Login.this, Main.class);
		startActivity(i);
		finish();
		
	}
	
	/**
	 * The email is passed under the extra key "correo", next to "id" and "nombre".
	 */
	private void goCrearCuenta(String id, String nombre, String email){
		
		Intent i = new Intent(Login.this, CrearUsuario.class);
		
		i.putExtra("id", id);
		i.putExtra("nombre", nombre);
		i.putExtra("correo", email);
		startActivity(i);
		finish();
		
	}
	
	
	/**
	 * Asks the server for a client id and secret while a non-cancelable progress dialog blocks the
	 * screen. On success both values go to the globals and to preferences, so the next start skips
	 * this request.
	 */
	private void getClientId(){
		
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();
		// A new request queue is built on every call.
		RequestQueue queue = Volley.newRequestQueue(mContext);
		
		String url = DatosExploraGC.userBaseURL + "createClient";

		// Inicializo la lista de rutas
		DatosExploraGC.listadoRutas = new ArrayList<>();

		// A GET with a null JSON body, so only the URL is sent.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {

	    			@Override
	    			public void onResponse(JSONObject response) {
	    				
	    				try {
	    					
	    					DatosExploraGC.client_id = response.getString("client_id");
		                    DatosExploraGC.client_secret = response.getString("client_secret");
		                    
		                    DatosExploraGC.editor.putString("client_id", DatosExploraGC.client_id);
		                    DatosExploraGC.editor.putString("client_secret", DatosExploraGC.client_secret);
		                    // commit writes the preferences synchronously before the dialog
		                    // closes.
		                    DatosExploraGC.editor.commit();
	    					
	    					Log.e("TAG", "PEDIDOS: client_id: " + DatosExploraGC.client_id);

							pDialog.dismiss();
	    					
	    				} catch (JSONException e) {
	    					
	    					pDialog.dismiss();
	    					// A reply that lacks client_id or client_secret shows the exception
	    					// text in dialog 1.
	    					lanzarDialogo(1, e.toString());	    					
	    					
	    				}

	    			}
	    		}, new com.android.volley.Response.ErrorListener() {

	    			@Override
	    			public void onErrorResponse(VolleyError error) {

	    				pDialog.dismiss();
	    				
	    				// A timeout shows its message. A 401 retries the whole request when
	    				// getRefreshTokenToken returns true and shows nothing when it returns
	    				// false. Any other error shows error.toString().
	    				if(error instanceof TimeoutError) {
	    					
	    					lanzarDialogo(1, error.getLocalizedMessage());
	    					
	    				}else if(error.networkResponse != null && error.networkResponse.statusCode == 401){
	    					
	    					if(DatosExploraGC.util.getRefreshTokenToken()){
	    						
	    						getClientId();
	    						
	    					}
	    					
	    				}else{
	    					
	    					lanzarDialogo(1, error.toString());

	    				}
	    				
	    			}
	    		}) { };
	    		
	    		// The timeout is 15000 ms with one retry and a backoff multiplier of 1.0, so the
	    		// retry waits 15000 + 15000 × 1.0 = 30000 ms.
	    		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0F));

	    		queue.add(jsObjRequest);

	}	
	
	
	/**
	 * Exchanges the email and password for an access token and a refresh token by sending a
	 * password grant to DatosExploraGC.urlToken.
	 */
	private void login(final String email, final String pass){
		
		
		//Creo el progreso de carga
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();
		
		RequestQueue queue = Volley.newRequestQueue(mContext);
		
		String url = DatosExploraGC.urlToken;
		final String body = "grant_type=password&client_id=" + Uri.encode(DatosExploraGC.client_id) 
				   + "&client_secret=" + Uri.encode(DatosExploraGC.client_secret) 
		           + "&username=" + Uri.encode(email) 
		           + "&password=" + Uri.encode(pass);

		// Inicializo la lista de rutas
		DatosExploraGC.listadoRutas = new ArrayList<>();

		// The JSON body argument is null because getBody and getBodyContentType below replace it
		// with the form-encoded string.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, null, new com.android.volley.Response.Listener<JSONObject>() {

	    			@Override
	    			public void onResponse(JSONObject response) {
	    				
	    				try {

		                    // Both keys are required. If refresh_token is missing, the access
		                    // token has already been assigned to the global, nothing is committed,
		                    // and dialog 1 shows the exception.
		                    DatosExploraGC.token = response.getString("access_token");
		                    DatosExploraGC.refreshtoken = response.getString("refresh_token");

		                    DatosExploraGC.editor.putString("token", DatosExploraGC.token);
		                    DatosExploraGC.editor.putString("refresh_token", DatosExploraGC.refreshtoken);
		                    DatosExploraGC.editor.commit();
		                    
		                    pDialog.dismiss();
		                    
		                    // The user is marked as logged in only after the tokens are committed
		                    // and just before Main opens.
		                    DatosExploraGC.logueado = true;
		                                            
		                    goMenu();


	    				} catch (JSONException e) {
	    					
	    					Log.e("ENTRO en el ELSE", "TRY/CATCH");
	    					pDialog.dismiss();
	    					
	    					lanzarDialogo(1, e.toString());	    					
	    					
	    				}

	    			}
	    		}, new com.android.volley.Response.ErrorListener() {

	    			@Override
	    			public void onErrorResponse(VolleyError error) {

	    				pDialog.dismiss();
	    				
	    				if(error instanceof TimeoutError) {
	    					
	    					lanzarDialogo(1, error.getLocalizedMessage());
	    					
	    				}else if(error.networkResponse != null && error.networkResponse.statusCode == 401){
	    					
	    					// A successful refresh sends the same email and password again.
	    					if(DatosExploraGC.util.getRefreshTokenToken()){
	    						
	    						login(email, pass);
	    						
	    					}
	    					
	    				}else{
	    					
	    					lanzarDialogo(1, error.getLocalizedMessage());
	    					
	    				}
	    				
	    			}
	    		}) {

	    			@Override
	    			public String getBodyContentType() {
	    				// The declared charset matches the UTF-8 encoding used in getBody.
	    				return "application/x-www-form-urlencoded; charset=utf-8";
	    			}

	    			@Override
	    			public byte[] getBody() {
	    				// The body is encoded as UTF-8 so any non-ASCII characters in the
	    				// credentials arrive as the declared charset.
	    				return body.getBytes(java.nio.charset.Charset.forName("UTF-8"));
	    			}
	    		};
	    		
	    		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0F));

	    		queue.add(jsObjRequest);
	
	}
	
	/* *************************************************
	 * METODO LANZARDIALOGO
	 * PERMITE CREAR UN DIALOGO SOLO CON UN BOTON
	 * VALORES A PASAR:
	 * 0: USUARIO O CLAVE VACIOS
	 * 1: TEXTO RECIBIDO
	 * 2: SIN CONEXION
	 * *************************************************/
	void lanzarDialogo(int id, String texto){
		// Any id other than 0, 1 or 2 leaves the message as the layout defines it, and texto is
		// used only for id 1.
		final Dialog dialogo = new Dialog(this);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		// With both cancel options off, the OK button is the only way to close the dialog.
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		//bloqueamos boton atras
		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);
		switch(id){
		case 0:
		text.setText(this.getString(R.string.emptyUserPass));
		break;
		case 1:
		text.setText(texto);
		break;
		case 2:
		// mContext is this same activity, so this matches the this.getString call used for case 0.
		text.setText(mContext.getString(R.string.noConnection));
		break;
		}
		Button aceptar = (Button) dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v){
		dialogo.dismiss();
		};
		});
		dialogo.show();
		}
	
	/**
	 * Loads the background_login animation and runs it on the background image. The listener's
	 * callbacks do nothing.
	 */
	public void showWithAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.background_login);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
       setAnimation(animation);
    }
 
    /**
     * fondo must already be assigned, which onCreate does before it calls showWithAnimation.
     */
    void setAnimation(Animation animation) {
        fondo.startAnimation(animation);
    }
    
	

	
	/**
	 * createNewFile returns false if the file already exists, and an IOException also leaves
	 * success false. The result is only logged and never stops startup.
	 */
	private void createNoMediaFile() {
		
			boolean success = false;
			File output = new File(DatosExploraGC.path, ".nomedia");
			
			try {
				
				success = output.createNewFile();				
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
			}
	if(success){
		Log.e("NOMEDIA", "CREADO");
	}else{
		Log.e("NOMEDIA", "NO CREADO");
	}
}


}
