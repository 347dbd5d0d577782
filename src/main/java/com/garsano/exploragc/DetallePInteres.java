/*
 * Shows the detail screen of one point of interest: its name, description, picture, favourite
 * state and buttons for its videos, photos, 360 photos and 3D models. onCreate reads the point id
 * from the intent and wires the buttons. It then fills the shared DatosExploraGC.piDetalle in one
 * of two ways: from the web service through getDetallePI, or, without a connection, from the point
 * list of DatosExploraGC.rutaDetalle through cargarPI. Both paths store the four media counts in
 * fields and call montarPI, which draws the view from piDetalle and those counts and opens the
 * first non-empty media fragment through changeFragment. The favourite button calls putPIFavorito,
 * which flips flag_favorito and the icon when the server answers with error code "0", and failures
 * are reported through lanzarDialogo, whose id picks the message.
 */
package com.garsano.exploragc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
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
import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosPI;
import com.garsano.exploragc.helpers.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose state lives partly in its own fields (the point id, flag_favorito and the four
 * media counts) and partly in the static DatosExploraGC. Other screens fill rutaDetalle, token,
 * logueado and the typefaces there, while this screen overwrites piDetalle, posFragment and the
 * fragment manager and transaction.
 */
public class DetallePInteres extends MyActivity {
    // CONTEXTO
    private Context mContext;
    // ELEMENTOS GUI
    private Button volver, videos, fotos, fotos360, modelos3d, marcarFavorito, compartirPInteres;
    private ImageView imagenPInteres;
    private TextView cabecera, labelDescripcion, descripcion;
    // BUNDLEs y FLAGs
    private int id;
    // BOOLEAN FAVORITOPI
    private boolean flag_favorito=false;
    // DATA
    private DatosPI data;
    // NÚMEROS DE ELEMENTOS MULTIMEDIA DEL PUNTO DE INTERÉS
    private int Nfotos, Nfotos360, Nvideos, N3D;
    private int id_2=0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which search the content
        // view and would otherwise find nothing.
        setContentView(R.layout.detalle_punto_interes);
        // CONTEXTO
        mContext=this;
        // CARGO CLASE UTILIDADES
        DatosExploraGC.util=new Utility(mContext);
        // CARGO TODO LO DEL INTENT
        Intent intent=getIntent();
        // INTENT ID
        if(intent.hasExtra("id")) id=intent.getIntExtra("id", -1);

        // INSTANCIO LOS ELEMENTOS GUI
        volver=(Button) findViewById(R.id.volverDetallePInteres);
        // The typefaces are read from static fields that this class never assigns, so an earlier
        // screen has to have loaded them.
        volver.setTypeface(DatosExploraGC.helvetica);
        marcarFavorito=(Button) findViewById(R.id.MarcarPInteresFavorito);
        compartirPInteres=(Button) findViewById(R.id.botonCompartirPInteres);
        cabecera=(TextView) findViewById(R.id.cabeceraPuntoInteres);
        cabecera.setTypeface(DatosExploraGC.helvetica_medium);
        labelDescripcion=(TextView) findViewById(R.id.textoDescripcionDetallePI);
        labelDescripcion.setTypeface(DatosExploraGC.helvetica);
        descripcion=(TextView) findViewById(R.id.textoDescripcionPInteres);
        descripcion.setTypeface(DatosExploraGC.helvetica_light);
        imagenPInteres=(ImageView) findViewById(R.id.imagenDetallePInteres);
        // ACCIÓN BOTONES X, VIDEOS, FOTOS, FOTOS 360
        // BOTON VOLVER
        volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen and returns to whatever started it; nothing is saved or sent
                // back.
                finish();
            }
        });
        // BOTON CAMBIAR FAVORITOS
        marcarFavorito.setOnClickListener(new View.OnClickListener() {
            // The checks run in a fixed order: no connection shows dialog 1, a connection without
            // login shows dialog 0, and only with both is the favourite request sent for the point
            // id held in the field.
            @Override
            public void onClick(View v) {
                // 1) INTERNET?
                if(DatosExploraGC.util.hasInternet(mContext)) {
                    // 2) LOGUEADO?
                    if(DatosExploraGC.logueado) {
                        // 3) Llamo PUT
                        putPIFavorito(id);
                    } else {
                        // 3') NO LANZAR DIÁLOGO LOGIN
                        lanzarDialogo(0,"");
                    }
                } else {
                    // 2) NO LANZO DIÁLOGO NO INTERNET
                    lanzarDialogo(1,"");
                }
            }
        });
        // BOTON COMPARTIR PI
        compartirPInteres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text ends with a link built from piDetalle's id, so getDetallePI or
                // cargarPI must already have filled piDetalle; without a connection the
                // no-connection dialog is shown instead.
                if (DatosExploraGC.util.hasInternet(mContext)) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // Example: a point with id 42 yields the sharing string, the point name, the
                    // connector and hashtag strings, then " >> " and a link ending in /pi/42.
                    String shareBody = mContext.getString(R.string.heexploradopunto) + " " + DatosExploraGC.piDetalle.getNombre() + " " + mContext.getString(R.string.con) + " " + mContext.getString(R.string.hashtag) + " >> " + "http://www.trails.example/pi/" + DatosExploraGC.piDetalle.getId();
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    // createChooser always shows the app picker with the shareVia title, so no
                    // default app is used silently.
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareVia)));
                } else {
                    lanzarDialogo(1,"");
                }
            }
        });

        // CARGAR IMÁGENES Y TIPOS
        videos=(Button) findViewById(R.id.videosDPI);
        videos.setTypeface(DatosExploraGC.helvetica);
        fotos=(Button) findViewById(R.id.fotosDPI);
        fotos.setTypeface(DatosExploraGC.helvetica);
        fotos360=(Button) findViewById(R.id.fotos360DPI);
        fotos360.setTypeface(DatosExploraGC.helvetica);
        modelos3d=(Button) findViewById(R.id.modelos3D);
        modelos3d.setTypeface(DatosExploraGC.helvetica);

        // Each of the four media buttons marks itself active, clears the other three and loads its
        // fragment, so after a tap only the tapped button is active. The index passed to
        // changeFragment is 0 for videos, 1 for photos, 2 for 360 photos and 3 for 3D models.
        videos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videos.setActivated(true);
                if (fotos.isActivated()) {
                    fotos.setActivated(false);
                }
                if (fotos360.isActivated()) {
                    fotos360.setActivated(false);
                }
                if (modelos3d.isActivated()) {
                    modelos3d.setActivated(false);
                }
                changeFragment(0);
            }
        });

        fotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fotos.setActivated(true);
                if (videos.isActivated()) {
                    videos.setActivated(false);
                }
                if (fotos360.isActivated()) {
                    fotos360.setActivated(false);
                }
                if (modelos3d.isActivated()) {
                    modelos3d.setActivated(false);
                }
                changeFragment(1);
            }
        });

        fotos360.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fotos360.setActivated(true);
                if (videos.isActivated()) {
                    videos.setActivated(false);
                }
                if (fotos.isActivated()) {
                    fotos.setActivated(false);
                }
                if (modelos3d.isActivated()) {
                    modelos3d.setActivated(false);
                }
                changeFragment(2);
            }
        });

        modelos3d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modelos3d.setActivated(true);
                if (videos.isActivated()) {
                    videos.setActivated(false);
                }
                if (fotos.isActivated()) {
                    fotos.setActivated(false);
                }
                if (fotos360.isActivated()) {
                    fotos360.setActivated(false);
                }
                changeFragment(3);
            }
        });

        // 1) INTERNET ?
        if (DatosExploraGC.util.hasInternet(mContext)) {
            // 2') HAY INTERNET
            // LLAMADA AL WEB SERVICE - DETALLE PUNTO INTERÉS
            getDetallePI(id);
        } else {
            // 2) NO HAY INTERNET - Recuperar de ventana anterior
            try {
                // Offline, the point with the intent id is looked up in the stored route's point
                // list. Any missing key in that entry throws JSONException, which is only printed
                // here, so the view stays unfilled.
                int pos = 0;
                while (pos < DatosExploraGC.rutaDetalle.getPinteres().length() && DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getInt("id") != id) pos++;
                // When no entry has the wanted id, pos ends equal to the list length and
                // getJSONObject throws JSONException, which the catch below also swallows.
                cargarPI(pos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds one SEND intent for every installed activity that accepts image/jpeg and whose
     * package or activity name contains app. Each intent carries imagen as its text and targets
     * that package, and the matches are then offered together in a chooser.
     */
    private void shareTwitter(String app, String mensaje, String imagen){
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
        // Now we need to grab the packageName.  Here is where we will do some matching from the 'app' string passed in
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                targetedShare.setType("image/jpeg"); // put here your mime type
                // Only the candidate's names are lowercased before the contains test, so app has
                // to be passed in lowercase to match.
                if (info.activityInfo.packageName.toLowerCase().contains(app) ||
                        info.activityInfo.name.toLowerCase().contains(app)) {
                    targetedShare.putExtra(Intent.EXTRA_TEXT, imagen);
                    // Only for the facebook target is the image path also attached as a file
                    // stream; other targets receive the path only as text.
                    if(app.equals("facebook")) {
                        targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagen)));
                    }
                    targetedShare.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }
            }
            // The first match becomes the chooser's main target and the remaining ones are added
            // as extra initial intents, so remove(0) needs at least one match at this point.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        }
    }


    /**
     * With an open session, fills a Bundle with the caption, the app name as link title, the point
     * URL and the photo bytes from bitmapToByteArray; with a null or closed session it shows the
     * no-connection dialog.
     */
    private void shareFacebook(String app, String mensaje, String imagen, String url, Session session) {
        if(session != null && session.isOpened()) {
            // PREPARAMOS EL MENSAJE PARA FACEBOOK CON LA IMAGEN
            Bundle bundle = new Bundle();
            // MENSAJE
            bundle.putString("caption", mensaje);
            // TITULO ENLACE
            bundle.putString("name", getString(R.string.app_name));
            // ENLACE AL PUNTO DE INTERES
            bundle.putString("link", url);
            bundle.putByteArray("photo", bitmapToByteArray());

        } else {
            lanzarDialogo(1, "");
        }
    }

    // Devuelve el contenido de un stream vacío
    private byte[] bitmapToByteArray() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        return stream.toByteArray();
    }


    void lanzarDialogo(int id, JSONObject json) {
        final Dialog dialogo = new Dialog(this);
        // The title bar has to be turned off before the dialog gets content and is shown.
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogo.setCancelable(false);
        dialogo.setCanceledOnTouchOutside(false);
        switch(id) {
            // Every id goes to this default branch, which shows a one-button dialog closed by its
            // OK press.
            default:
                // MUESTRO DIALOGO 1 BOTÓN GENÉRICO CON EL ERROR
                Button aceptar=(Button) dialogo.findViewById(R.id.botonOkDialogo);
                aceptar.setText(getString(R.string.ok));
                aceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogo.dismiss();
                    }
                });
                dialogo.show();
                break;
        }
    }

    /**
     * Records the index in DatosExploraGC.posFragment, opens a new transaction on the support
     * fragment manager and replaces whatever sits in simple_fragment_pi with a new fragment of the
     * chosen kind. An index outside 0 to 3 still commits, with only the fade and the back-stack
     * entry.
     */
    private void changeFragment(int pos) {
        DatosExploraGC.posFragment = pos;
        DatosExploraGC.fragmentManager = getSupportFragmentManager();
        DatosExploraGC.fragmentTransaction = DatosExploraGC.fragmentManager.beginTransaction();
        switch (pos) {
            case 0:
                FragmentVideosPI fragmentVideos = new FragmentVideosPI();
                DatosExploraGC.fragmentTransaction.replace(R.id.simple_fragment_pi, fragmentVideos);
                break;
            case 1:
                FragmentFotosPI fragmentFotos = new FragmentFotosPI();
                DatosExploraGC.fragmentTransaction.replace(R.id.simple_fragment_pi, fragmentFotos);
                break;
            case 2:
                FragmentFotos360PI fragmentFotos360 = new FragmentFotos360PI();
                DatosExploraGC.fragmentTransaction.replace(R.id.simple_fragment_pi, fragmentFotos360);
                break;
            case 3:
                Fragment3D fragment3D = new Fragment3D();
                DatosExploraGC.fragmentTransaction.replace(R.id.simple_fragment_pi, fragment3D);
                break;
        }
        // TRANSICIÓN FADE
        DatosExploraGC.fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Each call adds a back-stack entry, so every tap on a media button stacks one more entry.
        DatosExploraGC.fragmentTransaction.addToBackStack(null);
        // commit schedules the transaction on the main thread; the fragment swap happens after
        // this method returns.
        DatosExploraGC.fragmentTransaction.commit();
    }

    // **************
    // ON KEY LISTENERS
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key-down event, not only Back, calls goRuta and finishes the screen; the event is
        // still handed on to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            goRuta();
        }
        return super.onKeyDown(keyCode, event);
    }

    // **************
    // NAVEGACIÓN
    // METODO PARA VOLVER A DETALLE RUTA
    private void goRuta() {
        // Returning to the route detail needs only finish; nothing is passed back to the previous
        // screen.
        finish();
    }

    // ******************
    // LLAMADAS A SERVICIOS WEB
    // DETALLE PUNTO INTERÉS
    private void getDetallePI(int id) {
        // BARRA DE PROCESO DE DATOS
        final ProgressDialog pDialog = new ProgressDialog(this);
        // The loading dialog cannot be closed by the user, so each listener path below dismisses
        // it. The request uses a 15-second initial timeout with Volley's default retry count and
        // backoff multiplier, and every call, retries included, builds its own dialog and request
        // queue.
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(false);
        pDialog.setMessage(mContext.getString(R.string.loading));
        pDialog.show();
        // PREPARO INSTANCIA VOLLEY
        RequestQueue queue = Volley.newRequestQueue(this);
        // URL
        String url = DatosExploraGC.piBaseURL + "getDetalle/" + id + "?access_token=" + DatosExploraGC.token;
        // Example: for id 42 the URL is piBaseURL followed by getDetalle/42?access_token= and the
        // current token; it is logged at error level.
        Log.e("URL", url);
        // REQUEST JSON
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    // RESPUESTA
                    @Override
                    public void onResponse(JSONObject response) {
                        // RESPUESTA
                        try {
                            // RESPONSE -> STRING ( RESPONSE.GETSTRING)
                            if (response.getString("error_code").equals("0")) {
                                // OK -> CARGO DATOS ?
                                // EXTRAIGO LOS DATOS DEL DETALLE DEL PI.
                                JSONObject pi = response.getJSONObject("detalle_pi");
                                // CARGAR DATOS EN LA CLASE ESTATICA
                                Log.e("DETALLE PI", " " + pi);
                                // A new DatosPI replaces the shared one before any key is read. A
                                // missing key below throws JSONException, which closes the dialog
                                // and leaves the view unfilled.
                                DatosExploraGC.piDetalle = new DatosPI();
                                DatosExploraGC.piDetalle.setId(pi.getInt("id"));
                                DatosExploraGC.piDetalle.setNombre(pi.getString("nombre"));
                                DatosExploraGC.piDetalle.setDescripcion(pi.getString("descripcion"));
                                // Theme name and theme id come from the nested tematica object;
                                // montarPI uses the id to pick a fallback picture when there is no
                                // image.
                                DatosExploraGC.piDetalle.setTematica(pi.getJSONObject("tematica").getString("descripcion"));
                                DatosExploraGC.piDetalle.setId_tematica(pi.getJSONObject("tematica").getInt("id"));
                                DatosExploraGC.piDetalle.setLat(pi.getDouble("lat"));
                                DatosExploraGC.piDetalle.setLon(pi.getDouble("lon"));
                                DatosExploraGC.piDetalle.setFoto(pi.getString("img"));
                                // The four media arrays come from the nested multimedia object,
                                // whose keys are fotos, f360, videos and modelo3D.
                                DatosExploraGC.piDetalle.setFotos(pi.getJSONObject("multimedia").getJSONArray("fotos"));
                                DatosExploraGC.piDetalle.setFotos360(pi.getJSONObject("multimedia").getJSONArray("f360"));
                                DatosExploraGC.piDetalle.setVideos(pi.getJSONObject("multimedia").getJSONArray("videos"));
                                DatosExploraGC.piDetalle.setModelos3D(pi.getJSONObject("multimedia").getJSONArray("modelo3D"));
                                // favorito is read only for a logged-in user; otherwise montarPI
                                // hides the favourite button and never looks at the value.
                                if(DatosExploraGC.logueado) {
                                    DatosExploraGC.piDetalle.setFavorito(pi.getBoolean("favorito"));
                                }
                                // The counts must be stored before montarPI runs, because it reads
                                // these fields rather than the arrays.
                                Nfotos=DatosExploraGC.piDetalle.getFotos().length();
                                Nfotos360=DatosExploraGC.piDetalle.getFotos360().length();
                                Nvideos=DatosExploraGC.piDetalle.getVideos().length();
                                N3D=DatosExploraGC.piDetalle.getModelos3D().length();
                                // MONTAR VISTA
                                montarPI();
                            } else {
                                // ERROR
                                Log.e("ERROR", response.getString("error_desc"));
                            }
                            // CIERRO EL DIÁLOGO DE CARGA
                            pDialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
                    // RESPONSE ERROR
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog is closed before anything else so that a retry can open its
                        // own. A timeout shows dialog 2 with the error's localized message. A 401
                        // asks Utility for a fresh token and, when that returns true, repeats the
                        // whole call with the same id; a false result ends without any message.
                        pDialog.dismiss();
                        // ANALIZO RESPONSE ERROR
                        if (error instanceof TimeoutError) {
                            // TIMEOUTERROR
                            lanzarDialogo(2, error.getLocalizedMessage());
                        } else {
                            // Verificar si es NoAuthError ( 401 unauthorized )
                            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                                // Renovar token
                                if (DatosExploraGC.util.getRefreshTokenToken()) {
                                    // Si se recupera token Válido -> Volver a llamar this method( method )
                                    getDetallePI(id);
                                }
                            } else {
                                // Every other failure, including one without a network response,
                                // shows dialog 2 with the error's toString text.
                                lanzarDialogo(2, error.toString());
                            }
                        }
                    }
                }) {
        };

        // ESTABLECER TIMEOUT (15 segundos)
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // LANZO PETICIÓN
        queue.add(jsObjRequest);
    }

    /**
     * Sends the favourite request for the point id with the same loading dialog, token URL,
     * 15-second timeout and 401 token-renewal retry as getDetallePI. The new state is not read
     * back from the server: on error code "0" the local flag and icon are flipped. For that reason
     * flag_favorito has to match the server before the call, which montarPI ensures from
     * piDetalle.
     */
    private void putPIFavorito(int id) {
        // BARRA DE PROCESO DE DATOS
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(false);
        pDialog.setMessage(mContext.getString(R.string.loading));
        pDialog.show();
        // PREPARO INSTANCIA VOLLEY
        RequestQueue queue = Volley.newRequestQueue(this);
        // URL
        String url = DatosExploraGC.piBaseURL + "putFavorito/" + id + "?access_token=" + DatosExploraGC.token;
        Log.e("URL", url);
        // REQUEST JSON
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    // RESPUESTA
                    @Override
                    public void onResponse(JSONObject response) {
                        // RESPUESTA
                        try {
                            // The whole response is logged before its error_code is checked.
                            Log.e("RESPONSE", " "+response);
                            // RESPONSE -> STRING ( RESPONSE.GETSTRING)
                            if (response.getString("error_code").equals("0")) {
                                // OK -> CAMBIO ICONO FAVORITO
                                if(flag_favorito) {
                                    // Example: with flag_favorito true a successful answer
                                    // switches the icon to off and the flag to false; the next
                                    // success flips both back to on and true.
                                    marcarFavorito.setBackgroundResource(R.drawable.rutafavoritaoff);
                                    flag_favorito=false;
                                } else {
                                    marcarFavorito.setBackgroundResource(R.drawable.rutafavoritaon);
                                    flag_favorito=true;
                                }
                            } else {
                                // ERROR
                                Log.e("ERROR", response.getString("error_desc"));
                            }
                            // CIERRO EL DIÁLOGO DE CARGA
                            pDialog.dismiss();
                        } catch (JSONException e) {
                            // A response lacking error_code, or lacking error_desc when the code
                            // is not "0", ends here and is only logged.
                            Log.e("ERROR PONER PI FAVORITO", " " + e);
                        }
                    }
                }, new Response.ErrorListener() {
                    // RESPONSE ERROR
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same error handling as in getDetallePI; a successful token renewal
                        // resends the favourite request for the same id.
                        pDialog.dismiss();
                        // ANALIZO RESPONSE ERROR
                        if (error instanceof TimeoutError) {
                            // TIMEOUTERROR
                            lanzarDialogo(2, error.getLocalizedMessage());
                        } else {
                            // Verificar si es NoAuthError ( 401 unauthorized )
                            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                                // Renovar token
                                if (DatosExploraGC.util.getRefreshTokenToken()) {
                                    // Si se recupera token Válido -> Volver a llamar this method( method )
                                    putPIFavorito(id);
                                }
                            } else {
                                lanzarDialogo(2, error.toString());
                            }
                        }
                    }
                }) {
        };

        // ESTABLECER TIMEOUT (15 segundos)
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // LANZO PETICIÓN
        queue.add(jsObjRequest);
    }

    /**
     * Draws the shared piDetalle and the four media counts onto the screen, so getDetallePI or
     * cargarPI must have set both first.
     */
    private void montarPI() {
        // CAMBIAR CABECERA
        cabecera.setText(DatosExploraGC.piDetalle.getNombre());
        // CAMBIAR DESCRIPCION
        descripcion.setText(DatosExploraGC.piDetalle.getDescripcion());
        // CARGAR IMAGEN PUNTO INTERÉS
        String foto=DatosExploraGC.piDetalle.getFoto();
        // A null picture goes to the theme drawables further down instead of the loader or file
        // lookup.
        if(foto!=null) {
            // The remote image is used only when this route is not stored in the local database
            // and there is a connection. Otherwise the copy saved under the route's folder is
            // tried first.
            // Opened from the favourites, no route may have been loaded yet.
            if((DatosExploraGC.rutaDetalle == null || !DatosExploraGC.db.existeRuta(DatosExploraGC.rutaDetalle.getCodigo())) && DatosExploraGC.util.hasInternet(mContext)) {
                if(DatosExploraGC.util.hasInternet(mContext)) {
                    DatosExploraGC.imageLoader.displayImage(foto, imagenPInteres, DatosExploraGC.options);
                }
            } else {
                // The local copy is looked for under the app's external files directory, in a
                // folder named after the route code, with the file name taken from the picture
                // URL's last path segment.
                String rutaBase = mContext.getApplicationContext().getExternalFilesDir("") + "/" + DatosExploraGC.rutaDetalle.getCodigo() + "/";
                // Example: a picture URL ending in img/pi/p12.jpg gives rutaBase followed by
                // p12.jpg.
                String rutafotopi = rutaBase + foto.substring(foto.lastIndexOf("/") + 1, foto.length());
                File imgFile = new File(rutafotopi);
                if (imgFile.exists()) {
                    Log.e("FOTO PI", "EXISTE");
                    Log.e("RUTA", " " + imgFile);
                    // decodeFile returns null for a file it cannot decode, which leaves the view
                    // without a bitmap.
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    imagenPInteres.setImageBitmap(myBitmap);
                } else {
                    // Without a local copy the remote picture is loaded when a connection exists;
                    // with no connection the view stays empty.
                    if(DatosExploraGC.util.hasInternet(mContext)) {
                        DatosExploraGC.imageLoader.displayImage(foto, imagenPInteres, DatosExploraGC.options);
                    }
                }
            }
        } else {
            // Theme ids 1, 2, 3, 14, 15, 17, 18 and 19 each set a large drawable as the view's
            // background; any other id leaves the view blank.
            int idTematica=DatosExploraGC.piDetalle.getId_tematica();
            switch(idTematica) {
                case 1:
                    imagenPInteres.setBackgroundResource(R.drawable.pi_bn_arqueologia_big);
                    break;
                case 2:
                    imagenPInteres.setBackgroundResource(R.drawable.pi_bn_etnografia_big);
                    break;
                case 3:
                    imagenPInteres.setBackgroundResource(R.drawable.pi_bn_geologia_big);
                    break;
                case 14:
                    imagenPInteres.setBackgroundResource(R.drawable.pi_bn_flora_big);
                    break;
                case 15:
                    imagenPInteres.setBackgroundResource(R.drawable.pi_bn_fauna_big);
                    break;
                case 17:
                    imagenPInteres.setBackgroundResource(R.drawable.pi_bn_foto360_big);
                    break;
                case 18:
                    imagenPInteres.setBackgroundResource(R.drawable.pi_bn_3d_big);
                    break;
                case 19:
                    imagenPInteres.setBackgroundResource(R.drawable.pi_bn_cultura_big);
                    break;
            }
        }

        // MARCAR COMO FAVORITO
        if(DatosExploraGC.logueado) {
            // flag_favorito is set here to match the drawn icon, because putPIFavorito only flips
            // it and never rereads the server.
            if (DatosExploraGC.piDetalle.isFavorito()) {
                marcarFavorito.setBackgroundResource(R.drawable.rutafavoritaon);
                flag_favorito=true;
            } else {
                marcarFavorito.setBackgroundResource(R.drawable.rutafavoritaoff);
                flag_favorito=false;
            }
        } else {
            // Users who are not logged in never see the favourite button, which matches the login
            // check in its click handler.
            marcarFavorito.setVisibility(View.GONE);
        }
        // TEXTOS BOTONES
        videos.setText(Nvideos + " " + getString(R.string.videos));
        // Every label set in this first group is replaced below when its count is non-zero, and a
        // button with a zero count is hidden, so only the singular or plural texts set further
        // down are ever visible.
        fotos.setText(Nfotos + " " + getString(R.string.fotografias));
        fotos360.setText(Nfotos360 + " " + getString(R.string.fotos360));
        modelos3d.setText(Nfotos360 + " " + getString(R.string.fotos360));
        if(Nvideos==0) {
            videos.setVisibility(View.GONE);
        } else {
            videos.setVisibility(View.VISIBLE);
            // Exactly one item takes the singular string resource; two or more take the plural
            // one.
            if (Nvideos == 1) {
                videos.setText(Nvideos + " " + getString(R.string.video));
            } else {
                videos.setText(Nvideos + " " + getString(R.string.videos));
            }
        }
        if(Nfotos==0) {
            fotos.setVisibility(View.GONE);
        } else {
            fotos.setVisibility(View.VISIBLE);
            if (Nfotos == 1) {
                fotos.setText(Nfotos + " " + getString(R.string.fotografia));
            } else {
                fotos.setText(Nfotos + " " + getString(R.string.fotografias));
            }
        }
        if(Nfotos360==0) {
            fotos360.setVisibility(View.GONE);
        } else {
            fotos360.setVisibility(View.VISIBLE);
            if (Nfotos360 == 1) {
                fotos360.setText(Nfotos360 + " " + getString(R.string.foto360));
            } else {
                fotos360.setText(Nfotos360 + " " + getString(R.string.fotos360));
            }
        }
        if(N3D==0) {
            modelos3d.setVisibility(View.GONE);
        } else {
            modelos3d.setVisibility(View.VISIBLE);
            if (N3D == 1) {
                modelos3d.setText(N3D + " " + getString(R.string.modelo3D));
            } else {
                modelos3d.setText(N3D + " " + getString(R.string.modelos3D));
            }
        }

        // CARGAR FRAGMENT DEPENDIENDO DISPONIBILIDAD CONTENIDO
        // PRIORITY: videos -> fotos -> fotos360 -> modelos3D
        if(Nvideos!=0) {
            // Example: with 0 videos and 3 photos the photos fragment opens and its button is
            // activated; with all four counts at 0 no fragment is loaded and no button is active.
            changeFragment(0);
            videos.setActivated(true);
        } else if(Nfotos!=0) {
            changeFragment(1);
            fotos.setActivated(true);
        } else if(Nfotos360!=0) {
            changeFragment(2);
            fotos360.setActivated(true);
        } else if(N3D!=0) {
            changeFragment(3);
            modelos3d.setActivated(true);
        }
    }

    /**
     * Counterpart of getDetallePI without a connection. It fills a new piDetalle from entry pos of
     * the stored route's point list using the same keys, except that id is read as a string and
     * parsed, and favorito is not read. The counts and montarPI then follow in the same order as
     * in the online path.
     */
    private void cargarPI(int pos) throws JSONException {
        DatosExploraGC.piDetalle = new DatosPI();
        DatosExploraGC.piDetalle.setId(Integer.parseInt(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getString("id")));
        DatosExploraGC.piDetalle.setNombre(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getString("nombre"));
        DatosExploraGC.piDetalle.setDescripcion(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getString("descripcion"));
        DatosExploraGC.piDetalle.setTematica(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getJSONObject("tematica").getString("descripcion"));
        DatosExploraGC.piDetalle.setId_tematica(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getJSONObject("tematica").getInt("id"));
        DatosExploraGC.piDetalle.setLat(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getDouble("lat"));
        DatosExploraGC.piDetalle.setLon(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getDouble("lon"));
        DatosExploraGC.piDetalle.setFoto(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getString("img"));
        DatosExploraGC.piDetalle.setFotos(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getJSONObject("multimedia").getJSONArray("fotos"));
        DatosExploraGC.piDetalle.setFotos360(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getJSONObject("multimedia").getJSONArray("f360"));
        DatosExploraGC.piDetalle.setVideos(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getJSONObject("multimedia").getJSONArray("videos"));
        DatosExploraGC.piDetalle.setModelos3D(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(pos).getJSONObject("multimedia").getJSONArray("modelo3D"));
        // MONTAR VISTA
        Nfotos=DatosExploraGC.piDetalle.getFotos().length();
        Nfotos360=DatosExploraGC.piDetalle.getFotos360().length();
        Nvideos=DatosExploraGC.piDetalle.getVideos().length();
        N3D=DatosExploraGC.piDetalle.getModelos3D().length();
        montarPI();
    }

    /**
     * Shows a modal one-button dialog: id 0 shows the not-logged-in text, 1 the no-connection text
     * and 2 the caller's message. Any other id keeps the layout's own text, and mensaje is read
     * only for id 2.
     */
    void lanzarDialogo(int id, String mensaje) {
        final Dialog dialogo = new Dialog(this);
        // Android requires window features such as no-title to be requested before setContentView.
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogo.setContentView(R.layout.dialogo1boton);
        // The user can close the dialog only with the OK button, whose handler dismisses it.
        dialogo.setCancelable(false);
        dialogo.setCanceledOnTouchOutside(false);
        // TEXTO A MOSTRAR SEGÚN ERROR
        TextView text=(TextView) dialogo.findViewById(R.id.mensajeDialogo);
        switch(id) {
            case 0: text.setText(getString(R.string.noLogin));
                break;
            case 1: text.setText(getString(R.string.noConnection));
                break;
            case 2:text.setText(mensaje);
                break;
        }
        Button aceptar=(Button) dialogo.findViewById(R.id.botonOkDialogo);
        aceptar.setText(getString(R.string.ok));
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogo.dismiss();
            }
        });
        dialogo.show();
    }

    // ***************
    // ONRESUME - ONPAUSE
    @Override
    public void onPause() {
        // Both lifecycle overrides only call the superclass; no request is paused or reloaded
        // here.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // DATA
    public DatosPI devolverPI() {
        // Returns the shared static detail, not a field of this activity, so it reflects whichever
        // point was loaded last by any screen.
        return DatosExploraGC.piDetalle;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the point id goes into the bundle; the point data itself stays in the static
        // DatosExploraGC.
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        // GUARDO ID en BUNDLE
        savedInstanceState.putInt("id", id);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate has already started its request with the intent's id, so the
        // restored value only affects later calls such as the favourite request.
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        // RECUPERO ID
        id = savedInstanceState.getInt("id");
    }
}
