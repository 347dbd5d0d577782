package com.garsano.exploragc.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosRutas;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDHelper extends SQLiteOpenHelper {
	
	private String path;
	private Context myContext;
	
	
	public BDHelper(Context contexto) {
		// The schema version is fixed at 1 and onCreate/onUpgrade are empty. The schema and data
		// come only from the asset file copied by copyDataBase, and that copy happens only when
		// the file can't be opened.
		super(contexto, DatosExploraGC.DB_NAME, null, 1);
		myContext = contexto;
		// This builds the same path that SQLiteOpenHelper uses for DB_NAME: the app data
		// directory, then "databases/", then the file name. That way the raw openDatabase calls
		// below and getReadableDatabase() all reach one file.
		path = myContext.getFilesDir().getParentFile().getPath()+"/databases/"+DatosExploraGC.DB_NAME;
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	
	@Override
	public synchronized void close() {
	    // This closes the shared static handle as well as the one the helper opened through
	    // getReadableDatabase.
	    if (DatosExploraGC.myDataBase != null) {DatosExploraGC.myDataBase.close();}
	    super.close();
	}
	
	
	/************************************************************************ Comprueba y copia la base de datos si no existe ************************************************************************/
	
	public void createDataBase() throws IOException {
		
		boolean dbExist = checkDataBase();
		 
		if(dbExist) {
			//database already exist
			Log.d("Reading BD: ","si existe");
		} else {
			Log.d("Reading BD: ","no existe");
			// This creates the databases directory and an empty file, so FileOutputStream(path) in
			// copyDataBase can open it. It is closed before the copy overwrites that file with the asset.
			this.getReadableDatabase().close();
	    	try {copyDataBase();} 
	    	catch (IOException e) {throw new Error("Error copiando Base de Datos");}
		}
	 
	}
	
 
	/* Comprueba si la base de datos existe y no se ha corrompido (no podre abrirla or ejemplo). */
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;
		
		try{			
			// Any SQLiteException counts as "absent", whether the file is missing or can't be
			// opened. Such a file is then replaced by the asset copy, and whatever it held is
			// lost.
			checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		}catch(SQLiteException e){
			//database does't exist yet.
		}
 
		if(checkDB != null){checkDB.close();}
		return checkDB != null ? true : false;
	}
 
    
	/* Copia la base de datos de la carpeta assets a la carpeta databases del sistema.
     * Esto se hace con bytestream. */
    private void copyDataBase() throws IOException{
    	
    	//Abrimos el fichero de base de datos como entrada
    	InputStream myInput = myContext.getAssets().open(DatosExploraGC.DB_NAME);
    	
        //Abrimos la base de datos como salida
        OutputStream myOutput = new FileOutputStream(path);
        //Transferimos los bytes de entrada a la salida
        byte[] buffer = new byte[1024];
        int length;
        // The loop stops when read() returns -1 at end of stream. The asset is copied byte for
        // byte in 1024-byte chunks.
        while ((length = myInput.read(buffer))>0){myOutput.write(buffer, 0, length);}
 
        //Liberamos los streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }
    
    
    /************************************************************************ Abrir la base de datos internamente ************************************************************************/
    
    public void open() throws SQLException {
    	// An IOException during the copy becomes an Error, which is not caught by catch
    	// (Exception) blocks in callers.
    	try {createDataBase();}
    	catch (IOException e) {throw new Error("Ha sido imposible crear la Base de Datos");}
		
    	// DatosExploraGC.myDataBase is one shared static handle. Every method below closes
    	// whatever handle it holds and opens its own. A handle read from that field before any of
    	// these calls is closed afterwards.
    	DatosExploraGC.myDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}
    
    
	/************************************************************************ Funciones base de datos ************************************************************************/
    
    /* --------------------------------------------------------------------------------- Guarda los datos de una ruta. --------------------------------------------------------------------------------- */
    public boolean guardarRuta(int fk, String coordenadas, String localizacion, String distancia, String perfil, String recomendaciones, String tipo, int dificultad, String duracion, String descripcion, String codigo, String nombre, String pinteres, String cameras, String pinicio, String imagen, String blur, String carac, String hombre, String paisaje, 
    		String fauna, String etno, String fuentes, String pendiente, String rates ,String bil, int nexplorada, String comollegar, String databil, String layer, String subtitulo) {
    	ContentValues nuevo_registro;	
		boolean guardada = false;
		
		//Comprobamos si la ruta ya está guardada.
		if (this.existeRuta(codigo) == false) {
			
			//Abrimos la BD como Read/Write.
			if (DatosExploraGC.myDataBase != null) {DatosExploraGC.myDataBase.close();}
			// existeRuta has just closed the shared handle, so a new read-write one is opened
			// here. The field is never null at this point, only closed.
			DatosExploraGC.myDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
			
			//Preparamos los datos para insertarlos
			nuevo_registro = new ContentValues();
			nuevo_registro.put("fk", fk);
			nuevo_registro.put("coordenadas", coordenadas);
			nuevo_registro.put("localizacion", localizacion);
			nuevo_registro.put("distancia", distancia);
			nuevo_registro.put("perfil", perfil);
			nuevo_registro.put("recomendaciones", recomendaciones);
			nuevo_registro.put("tipo", tipo);
			nuevo_registro.put("dificultad", dificultad);
			nuevo_registro.put("duracion", duracion);
			nuevo_registro.put("descripcion", descripcion);
			nuevo_registro.put("codigo", codigo);
			nuevo_registro.put("nombre", nombre);
			nuevo_registro.put("pinteres", pinteres);
			nuevo_registro.put("cameras", cameras);
			nuevo_registro.put("pinicio", pinicio);
			nuevo_registro.put("imagen", imagen);
			nuevo_registro.put("blur", blur);
			// Six column names differ from their parameters: carac→caracteristico,
			// hombre→hombrenaturaleza, fauna→faunaflora, etno→etnografia, rates→valoraciones,
			// nexplorada→exploraciones. "favourite" is not written here, so the row gets whatever
			// the table defines for it.
			nuevo_registro.put("caracteristico", carac);
			nuevo_registro.put("hombrenaturaleza", hombre);
			nuevo_registro.put("paisaje", paisaje);
			nuevo_registro.put("faunaflora", fauna);
			nuevo_registro.put("etnografia", etno);
			nuevo_registro.put("fuentes", fuentes);
			nuevo_registro.put("pendiente", pendiente);
			nuevo_registro.put("valoraciones", rates);
			nuevo_registro.put("bil", bil);
			nuevo_registro.put("exploraciones", nexplorada);
			nuevo_registro.put("comollegar", comollegar);
			nuevo_registro.put("databil", databil);
			nuevo_registro.put("layer", layer);
			nuevo_registro.put("subtitulo", subtitulo);
			
			//Insertamos los datos en la base de datos
	        if (DatosExploraGC.myDataBase.insert("Rutas", null, nuevo_registro) > 0) {
	        	Log.e("ruta", "guardada");
	        	guardada = true;
	        	DatosExploraGC.myDataBase.close();
	        } else {DatosExploraGC.myDataBase.close();}
	        
		} else {Log.e("GUARDAR RUTA", "LA RUTA GUARDADA YA EXISTE");}
		
		// This is false both when the codigo is already stored and when insert() returns -1 on
		// failure. Callers can't tell these two cases apart.
		return guardada;
	}
    
    /* --------------------------------------------------------------------------------- Elimina los datos de una ruta guardada. --------------------------------------------------------------------------------- */
    public boolean deleteRuta(String codigo) {
		boolean eliminada = false;
		
		//Comprobamos si la ruta ya está guardada.
		if (this.existeRuta(codigo)) {
			//Abrimos la BD como Read/Write.
			if (DatosExploraGC.myDataBase != null) {DatosExploraGC.myDataBase.close();}
			DatosExploraGC.myDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
			
			//Borrado de todo el contenido donde en codigo sea igual al enviado por parámetro.
			if (DatosExploraGC.myDataBase.delete("Rutas", "codigo=?", new String[]{String.valueOf(codigo)}) > 0) {
				Log.e("RUTA", "ELIMINADA");
				eliminada = true;
				DatosExploraGC.myDataBase.close();
			} else {DatosExploraGC.myDataBase.close();}
		}
	    		
		return eliminada;
	}
    
    /* --------------------------------------------------------------------------------- Comprueba si la ruta de cierto código ya ha sido guardada. --------------------------------------------------------------------------------- */
    public boolean existeRuta(String codigo) {
		Cursor resultado;
 		boolean existe = false;
 		
 		//Abrimos la BD como solo lectura.
		if (DatosExploraGC.myDataBase != null) {DatosExploraGC.myDataBase.close();}
		DatosExploraGC.myDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		
		// String.valueOf on a null codigo yields the text "null". The query then matches a row
		// whose codigo is literally that text.
		resultado = DatosExploraGC.myDataBase.rawQuery("Select id from Rutas where codigo =?", new String[]{String.valueOf(codigo)});
		
		//Si el resultado no es nulo.
		if (resultado.moveToFirst()) {
			//Y a su vez, el primer campo del registro es diferente a nulo.
			if (resultado.isNull(0) == false) {existe = true;}
		}
		
		resultado.close();
		DatosExploraGC.myDataBase.close();
		
		return existe;
	}
    
    /* --------------------------------------------------------------------------------- Obtener los datos de una ruta guardada en la base de datos. --------------------------------------------------------------------------------- */
    public DatosRutas obtenerRuta(String codigo) throws JSONException {
 		Cursor resultado;
 		DatosRutas datos = null;
 		boolean favorita;
 		
 		//Abrimos la BD como solo lectura.
		if (DatosExploraGC.myDataBase != null) {DatosExploraGC.myDataBase.close();}
		DatosExploraGC.myDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		
		// The column positions read below follow this select list: 15 is favourite, 16 is pinicio
		// and 26 is valoraciones. Reordering the list means renumbering every getX index.
		resultado = DatosExploraGC.myDataBase.rawQuery("Select id, coordenadas, localizacion, distancia, perfil, recomendaciones, tipo, dificultad, duracion, descripcion, codigo, nombre, fk, pinteres,"
				+ "cameras, favourite, pinicio, imagen, blur, caracteristico, hombrenaturaleza,"
				+ "paisaje, faunaflora, etnografia, fuentes, pendiente, valoraciones,"
				+ "bil, exploraciones, comollegar, databil, layer, subtitulo from Rutas where codigo=?", new String[]{String.valueOf(codigo)});
		
		boolean exist = false;
		if (resultado.moveToFirst()) {
			if (resultado.isNull(0) == false) {exist=true;} // El 'id' del registro no es nulo
		}
		
		//El resultado de la consulta por código no ha sido nula.
		if (exist) {            
            JSONObject coordenadas = null;
            JSONArray pinteres = null;
            JSONObject valoraciones = null;
            
            // An empty string leaves coordenadas, pinteres or valoraciones as null instead of an
            // empty JSON value.
            if (!resultado.getString(1).isEmpty()) {coordenadas = new JSONObject(resultado.getString(1));} // Coordenadas
            if (!resultado.getString(13).isEmpty()) {pinteres = new JSONArray(resultado.getString(13));} // Puntos de interés
            
            // Any non-zero favourite value counts as favourite.
            if (resultado.getInt(15) == 0) {favorita = false;} else {favorita = true;} // Favorita
            if (!resultado.getString(26).isEmpty()) {valoraciones = new JSONObject(resultado.getString(26));} // Valoraciones
            
            // pinicio (index 16) is always parsed without an empty check. An empty value throws
            // JSONException.
            datos = new DatosRutas(resultado.getInt(0), // ID
								   coordenadas, // Coordenadas
								   resultado.getString(2), // Localización
								   resultado.getString(3), // Distancia
								   resultado.getString(4), // Perfil
								   resultado.getString(5), // Recomendaciones
								   resultado.getString(6), // Tipo
								   resultado.getInt(7), // Dificultad
								   resultado.getString(8), // Duración
								   resultado.getString(9), // Descripción
								   resultado.getString(10), // Código
								   resultado.getString(11), // Nombre
								   resultado.getInt(12), // FK
								   pinteres, // Interés
								   resultado.getString(14), // Cameras
								   favorita, // Favorita
								   new JSONArray(resultado.getString(16)), // Punto inicio
								   resultado.getString(17), // Imagen
								   resultado.getString(18), // Blur
								   resultado.getString(19), // Característico
								   resultado.getString(20), // Hombre - Naturaleza
								   resultado.getString(21), // Paisaje
								   resultado.getString(22), // Fauna / Flora
								   resultado.getString(23), // Etnografía
								   resultado.getString(24), // Fuentes
								   resultado.getString(25), // Pendiente
								   valoraciones, // Valoraciones
								   resultado.getString(27), // Bil
								   resultado.getInt(28), // Exploraciones
								   resultado.getString(29), // Comollegar
								   resultado.getString(30), // Databil
								   resultado.getString(31), // Layer
								   resultado.getString(32)); // Subtitulo
			
            resultado.close();
			DatosExploraGC.myDataBase.close();
		} else {
			resultado.close();
			DatosExploraGC.myDataBase.close();
		}
		
		// This is null when no row has this codigo. When several match, only the first is used.
		return datos;
	}
    
    /* --------------------------------------------------------------------------------- Listar las rutas que tenemos guardadas (lista con todos los datos) - Obtener generales - Menú lateral de rutas guardadas --------------------------------------------------------------------------------- */
	public void listarRutasGuardadas() throws JSONException {
		
		Cursor resultado;
        
        //Abrimos la BD como solo lectura.
        if (DatosExploraGC.myDataBase != null) {DatosExploraGC.myDataBase.close();}
        DatosExploraGC.myDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        
        // This replaces the list on every call, so entries from an earlier call are dropped. The
        // order follows the query, which has no ORDER BY.
        DatosExploraGC.listadoRutas = new ArrayList<>();

        resultado = DatosExploraGC.myDataBase.rawQuery("Select codigo from Rutas", null);

        // Each obtenerRuta call closes and replaces DatosExploraGC.myDataBase. After at least one
        // row, the handle closed after the loop is the one the last lookup opened, not the one this cursor
        // came from.
        while (resultado.moveToNext()) {DatosExploraGC.listadoRutas.add(this.obtenerRuta(resultado.getString(0)));}
        
        resultado.close();
        DatosExploraGC.myDataBase.close();
    }
	
	/* --------------------------------------------------------------------------------- Cargar la ruta seleccionada de la lista de rutas guardadas para ver su detalle - Obtener detalles - Vista detalle rutas guardadas --------------------------------------------------------------------------------- */
    
	public void cargarRutaGuardada(String codigo) throws JSONException {
        Cursor resultado;
        
        //Abrimos la BD como solo lectura.
        if (DatosExploraGC.myDataBase != null) {DatosExploraGC.myDataBase.close();}
        DatosExploraGC.myDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        
        // This select list differs from obtenerRuta's: here 17 is caracteristico, 19 is comollegar
        // and 25 is subtitulo. imagen, blur, valoraciones, bil, exploraciones, databil and layer
        // are not loaded.
        resultado = DatosExploraGC.myDataBase.rawQuery("Select id, coordenadas, localizacion, distancia,"
                                                    + "perfil, recomendaciones, tipo, dificultad, duracion, descripcion,"
                                                    + "codigo, nombre, fk, pinteres, cameras, favourite, pinicio,"
                                                    + "caracteristico, hombrenaturaleza, comollegar,"
                                                    + "paisaje, faunaflora, etnografia, fuentes, pendiente, subtitulo from Rutas where codigo=?", new String[]{String.valueOf(codigo)});
        
        // Each row overwrites rutaDetalle, so the last match wins. With no match, rutaDetalle
        // keeps its previous value.
        while (resultado.moveToNext()) {
            JSONObject coordenadas = null;
            JSONArray pinteres = null;
            boolean favorita;
            
            //Rellenar los JSONObject y JSONArray.
            if (!resultado.getString(1).isEmpty()) {coordenadas = new JSONObject(resultado.getString(1));} // Coordenadas
            if (!resultado.getString(13).isEmpty()) {pinteres = new JSONArray(resultado.getString(13));} // Puntos de interés
            
            //Convertir el campo de favorita.
            if (resultado.getInt(15) == 0) {favorita = false;} else {favorita = true;} // Favorita
            
            //Creando un nuevo objeto DatosRutas para guardar los datos de la ruta cargada.
            DatosExploraGC.rutaDetalle = new DatosRutas();
            
            //Añadir los datos al objeto DatosRutas.
            DatosExploraGC.rutaDetalle.setId(resultado.getInt(0)); // ID
            DatosExploraGC.rutaDetalle.setCoordenadas(coordenadas); // Coordenadas
            DatosExploraGC.rutaDetalle.setLocalizacion(resultado.getString(2)); // Localización
            DatosExploraGC.rutaDetalle.setDistancia(resultado.getString(3)); // Distancia
            DatosExploraGC.rutaDetalle.setPerfil(resultado.getString(4)); // Perfil
            DatosExploraGC.rutaDetalle.setRecomendaciones(resultado.getString(5)); // Recomendaciones
            DatosExploraGC.rutaDetalle.setTipo(resultado.getString(6)); // Tipo
            DatosExploraGC.rutaDetalle.setDificultad(resultado.getInt(7)); // Dificultad
            DatosExploraGC.rutaDetalle.setDuracion(resultado.getString(8)); // Duración
            DatosExploraGC.rutaDetalle.setDescripcion(resultado.getString(9)); // Descripción
            DatosExploraGC.rutaDetalle.setCodigo(resultado.getString(10)); // Código
            DatosExploraGC.rutaDetalle.setNombre(resultado.getString(11)); // Nombre
            DatosExploraGC.rutaDetalle.setFk(resultado.getInt(12)); // FK
            DatosExploraGC.rutaDetalle.setPinteres(pinteres); // Interés
            DatosExploraGC.rutaDetalle.setCameras(resultado.getString(14)); // Cameras
            DatosExploraGC.rutaDetalle.setFavorita(favorita); // Favorita
            DatosExploraGC.rutaDetalle.setPunto_inicio(new JSONArray(resultado.getString(16))); // Punto inicio
            DatosExploraGC.rutaDetalle.setCaracteristico(resultado.getString(17)); // Característico
            DatosExploraGC.rutaDetalle.setHombrenaturaleza(resultado.getString(18)); // Hombre - Naturaleza
            DatosExploraGC.rutaDetalle.setComollegar(resultado.getString(19)); // Comollegar
            DatosExploraGC.rutaDetalle.setPaisaje(resultado.getString(20)); // Paisaje
            DatosExploraGC.rutaDetalle.setFaunaflora(resultado.getString(21)); // Fauna / Flora
            DatosExploraGC.rutaDetalle.setEtnografia(resultado.getString(22)); // Etnografía
            DatosExploraGC.rutaDetalle.setFuentes(resultado.getString(23)); // Fuentes
            DatosExploraGC.rutaDetalle.setPendiente(resultado.getString(24)); // Pendiente
            DatosExploraGC.rutaDetalle.setSubtitulo(resultado.getString(25)); // Subtítulo
        }
        
        resultado.close();
        DatosExploraGC.myDataBase.close();
    }
	
	/* Guarda el historial en la tabla 'Usuario' */
	
	public boolean guardarHistorial(JSONObject historial) {
		boolean guardada = false;
		
		if (DatosExploraGC.myDataBase != null) {DatosExploraGC.myDataBase.close();}
		DatosExploraGC.myDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		
		ContentValues nuevo_registro = new ContentValues();
		nuevo_registro.put("datos", historial.toString()); // Guardamos el JSON del historial
		
		// The previous row is replaced, so obtenerUsuario reads the last user saved.
		DatosExploraGC.myDataBase.delete("Usuario", null, null);
		if (DatosExploraGC.myDataBase.insert("Usuario", null, nuevo_registro) > 0) {
			Log.e("HISTORIAL", "GUARDADO");
			DatosExploraGC.myDataBase.close();
			guardada = true;
		} else {DatosExploraGC.myDataBase.close();}
		
		return guardada;
	}
	
	/* Obtenemos los datos del usuario de la tabla 'Usuario' de la BD */
	
	public JSONObject obtenerUsuario() throws JSONException {
		Cursor resultado;
		JSONObject datos = null;
		boolean existe = false;
		
		if (DatosExploraGC.myDataBase != null) {DatosExploraGC.myDataBase.close();}
		DatosExploraGC.myDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		
		// Only the first row is read; guardarHistorial keeps a single row.
		resultado = DatosExploraGC.myDataBase.rawQuery("Select datos from Usuario", null);
		
		if (resultado.moveToFirst()) {
			if (resultado.isNull(0) == false) {existe=true;}
		}
		
		if (existe) {
            datos = null;
            // This returns null when the table is empty, the value is NULL or it is an empty
            // string.
            if (!resultado.getString(0).isEmpty()) {datos = new JSONObject(resultado.getString(0));}
            resultado.close();
            DatosExploraGC.myDataBase.close();
        } else {
            resultado.close();
            DatosExploraGC.myDataBase.close();
        }
		
		return datos;
	}
	
}
