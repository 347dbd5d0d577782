/*
 * Holds app-wide state as public static fields with no methods, so any class can read or replace
 * them directly. The only code here is field initialisation. The server address comes from the
 * system property exploragc.baseUrl, falling back to a built-in default, and the endpoint URLs
 * below are built from it once, when the class is first loaded. Object fields given no initial
 * value start as null, so readers depend on other code having assigned them first.
 */
package com.garsano.exploragc.dataModels;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.garsano.exploragc.Post;
import com.garsano.exploragc.helpers.BDHelper;
import com.garsano.exploragc.helpers.LogUtils;
import com.garsano.exploragc.helpers.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class DatosExploraGC {
	public static Session session;
	public static ProgressDialog pDialog;
	public static DisplayImageOptions options;
	public static ImageLoaderConfiguration config;
	public static Post post;
	public static  Utility util;
	public static FragmentManager fragmentManager;
	public static FragmentTransaction fragmentTransaction;
	public static DrawerLayout NavDrawerLayout;
	public static String verMas="";
	public static String verMenos="";
	/**
	 * User position starts at 0,0 and the GPS flag at false until other code assigns them, so
	 * these fields alone cannot tell an unset position from a real reading at those coordinates.
	 */
	public static double latUsuario=0;
	public static double lonUsuario=0;
	public static boolean gps=false;
	public static String client_id="";
	public static String client_secret="";
	public static String token="";
	public static String refreshtoken = "";
	public static String deviceId="";
	public static String tokenPush="";
	public static int posTab=0;
	public static int posFragment=0;
	public static DatosPI piDetalle;
	public static DatosRutas rutaDetalle;
	
	
	
	
	
	/**
	 * Reassigning baseUrl at run time does not change the URLs below, because each is a string
	 * concatenated once during static initialisation; they must be reassigned as well. Each one
	 * appends a path with no leading slash directly to baseUrl, so any value supplied through the
	 * property must end with a slash.
	 */
	public static String baseUrl = System.getProperty("exploragc.baseUrl", "https://www.trails-api.example/");
	public static String rutaBaseURL=baseUrl+"api/rutas/";
	public static String piBaseURL=baseUrl+"api/pi/";
	public static String userBaseURL=baseUrl+"api/user/";
	public static String urlToken=baseUrl+"oauth/v2/token";
	public static String uploadUrl = baseUrl+"uploads/";
	public static String resetpassUrl = baseUrl+"resetting/request";
	
	public static String DB_NAME = "senderos";
	public static SQLiteDatabase myDataBase;
	public static File path = null;
	public static LogUtils log;
	public static Typeface helvetica_thin;
	public static Typeface helvetica_light;
	public static Typeface helvetica_light_italic;
	public static Typeface helvetica_medium;
	public static Typeface helvetica;
	
	public static ArrayList<Integer> elementosCabecera;
	public static ArrayList<Integer> iconosMenuOff;
	public static ArrayList<Integer> iconosMenuOn;
	
	public static String idiomaSistema;
	public static ArrayList<DatosRutas> listadoRutas;
	public static Map<String, DatosRutas> rutas;
	public static ArrayList<DatosPI> listadoPI;
	
	public static boolean logueado=false;
	public static String id_facebook="";
	public static String usuario_facebook="";
	public static DatosUsuario datoUser;
	
	public static BDHelper db;
	
	public static SharedPreferences recuperar;
	public static SharedPreferences user;
	/**
	 * Starts at zero; nothing in this class changes it.
	 */
	public static int solicitudesPendientes=0;
	public static android.content.SharedPreferences guardarDatos;
	public static SharedPreferences.Editor editor;
	
	public static ImageLoader imageLoader;
	
	public static ProgressDialog dialogoGlobo;
	
	
	
}
