/*
 * Holds one route's data in public fields, mostly strings, with JSON objects and arrays for
 * coordinates, points and ratings, plus getters and setters over them. Three constructors fill
 * almost every field from long positional argument lists and differ only in whether they also take
 * punto_inicio and puntos_interes. The class does no parsing, checking or copying: values are
 * stored as given. Numeric-looking data such as distance and duration stay strings, and JSON
 * values stay shared with whoever passed them in.
 */
package com.garsano.exploragc.dataModels;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatosRutas {
	public int id;
	public String nombre;
	public String localizacion;
	public String descripcion;
	public int fk;
	public JSONObject coordenadas;
	public String distancia;
	public String perfil;
	public String recomendaciones;
	public String tipo;
	public int dificultad;
	public String duracion;
	public String codigo;
	/**
	 * Two separate arrays: pinteres is assigned by every constructor, while puntos_interes is
	 * assigned only by the constructor that takes the extra pi argument and stays null otherwise.
	 */
	public JSONArray puntos_interes;
	public JSONArray punto_inicio;
	public JSONArray pinteres;
	public String cameras;
	/**
	 * Only the no-argument constructor leaves this at false by default; the others take it as a
	 * parameter.
	 */
	public boolean favorita;
	public String imagen;
	public String imagen_blur;
	public String caracteristico;
	public String hombrenaturaleza;
	public String paisaje;
	/**
	 * No constructor assigns ecosistema or fichero_url; both stay null until their setters are
	 * called.
	 */
	public String ecosistema;
	public String faunaflora;
	public String etnografia;
	public String fuentes;
	public String pendiente;
	public JSONObject valoraciones;
	public String fichero_bil;
	public int nExplorada;
	public String comollegar;
	public String fichero_url;
	public String dataBil;
	/**
	 * These accessors sit above the declaration of layer; Java fields can be declared anywhere in
	 * the class body, so the order has no effect.
	 */
	public String getDataBil() {
		return dataBil;
	}
	public void setDataBil(String dataBil) {
		this.dataBil = dataBil;
	}
	public String getLayer() {
		return layer;
	}
	public void setLayer(String layer) {
		this.layer = layer;
	}
	public String layer;
	public String subtitulo;
	/**
	 * Leaves every field null, zero or false; values then come only from setters or direct field
	 * writes.
	 */
	public DatosRutas() {
		super();
	}
	
	/**
	 * Builds a route without start point or point list, so punto_inicio and puntos_interes stay
	 * null. Many neighbouring parameters are strings, so a caller that swaps two of them, for
	 * example etno and fuentes, still compiles and silently stores values in the wrong fields;
	 * callers must follow this exact order. Fields are assigned in a different order than the
	 * parameters arrive, which has no effect because each assignment is independent.
	 */
	public DatosRutas(int id, JSONObject coordenadas, String localizacion,
			String distancia, String perfil, String recomendaciones,
			String tipo, int dificultad, String duracion, String descripcion,
			String codigo, String nombre, int fk, JSONArray pinteres, String cameras,
			boolean favorita, String imagen, String blur, String carac, String hombre, String paisaje,
			 String fauna, String etno, String fuentes, String pendiente,JSONObject valoraciones, String bil, int veceexp, String llegar, String databil, String layer, String subtitulo) {
		super();
		this.id = id;
		this.coordenadas = coordenadas;
		this.localizacion = localizacion;
		this.distancia = distancia;
		this.perfil = perfil;
		this.recomendaciones = recomendaciones;
		this.tipo = tipo;
		this.dificultad = dificultad;
		this.duracion = duracion;
		this.descripcion = descripcion;
		this.codigo = codigo;
		this.nombre = nombre;
		this.fk = fk;
		this.pinteres=pinteres;
		this.cameras = cameras;
		this.favorita = favorita;
		this.imagen=imagen;
		this.imagen_blur=blur;
		this.caracteristico = carac;
		this.hombrenaturaleza=hombre;
		this.paisaje = paisaje;
		this.faunaflora=fauna;
		this.fuentes = fuentes;
		this.etnografia=etno;
		this.pendiente=pendiente;
		this.valoraciones=valoraciones;
		this.fichero_bil=bil;
		this.nExplorada=veceexp;
		this.comollegar=llegar;
		this.dataBil=databil;
		this.layer=layer;
		this.subtitulo=subtitulo;
	}

	
	
/**
 * Same as the first constructor plus a punto_inicio array placed right after favorita, so every
 * later argument shifts one position; puntos_interes still stays null.
 */
public DatosRutas(int id, JSONObject coordenadas, String localizacion,
			String distancia, String perfil, String recomendaciones,
			String tipo, int dificultad, String duracion, String descripcion,
			String codigo, String nombre, int fk, JSONArray pinteres, String cameras,
			boolean favorita, JSONArray punto_inicio, String imagen, String blur,  String carac, String hombre, String paisaje,
			 String fauna, String etno, String fuentes, String pendiente,JSONObject valoraciones, String bil, int veceexp, String llegar, String databil, String layer,
			String subtitulo) {
		super();
		this.id = id;
		this.coordenadas = coordenadas;
		this.localizacion = localizacion;
		this.distancia = distancia;
		this.perfil = perfil;
		this.recomendaciones = recomendaciones;
		this.tipo = tipo;
		this.dificultad = dificultad;
		this.duracion = duracion;
		this.descripcion = descripcion;
		this.codigo = codigo;
		this.nombre = nombre;
		this.fk = fk;
		this.pinteres=pinteres;
		this.cameras = cameras;
		this.favorita = favorita;
		this.punto_inicio=punto_inicio;
		this.imagen=imagen;
		this.imagen_blur=blur;
		this.caracteristico = carac;
		this.hombrenaturaleza=hombre;
		this.paisaje = paisaje;
		this.faunaflora=fauna;
		this.fuentes = fuentes;
		this.etnografia=etno;
		this.pendiente=pendiente;
		this.valoraciones=valoraciones;
		this.fichero_bil=bil;
		this.nExplorada=veceexp;
		this.comollegar=llegar;
		  this.dataBil=databil;
		  this.layer=layer;
		  this.subtitulo=subtitulo;
	}
	
	
	/**
	 * Takes both extra arrays: punto_inicio after favorita, and pi, stored as puntos_interes,
	 * after blur. Because the three lists are nearly identical, the argument count and the
	 * JSONArray types at those positions decide which constructor a call reaches: 32 arguments
	 * select the first, 33 the second and 34 this one.
	 */
	public DatosRutas(int id, JSONObject coordenadas, String localizacion,
			String distancia, String perfil, String recomendaciones,
			String tipo, int dificultad, String duracion, String descripcion,
			String codigo, String nombre, int fk, JSONArray pinteres, String cameras,
			boolean favorita, JSONArray punto_inicio, String imagen, String blur,JSONArray pi,  String carac, String hombre, String paisaje,
			 String fauna, String etno, String fuentes, String pendiente,JSONObject valoraciones, String bil, int veceexp, String llegar, String databil, String layer,
			String subtitulo) {
		super();
		this.id = id;
		this.coordenadas = coordenadas;
		this.localizacion = localizacion;
		this.distancia = distancia;
		this.perfil = perfil;
		this.recomendaciones = recomendaciones;
		this.tipo = tipo;
		this.dificultad = dificultad;
		this.duracion = duracion;
		this.descripcion = descripcion;
		this.codigo = codigo;
		this.nombre = nombre;
		this.fk = fk;
		this.pinteres=pinteres;
		this.cameras = cameras;
		this.favorita = favorita;
		this.punto_inicio=punto_inicio;
		this.imagen=imagen;
		this.imagen_blur=blur;
		this.puntos_interes=pi;
		this.caracteristico = carac;
		this.hombrenaturaleza=hombre;
		this.paisaje = paisaje;
		this.faunaflora=fauna;
		this.fuentes = fuentes;
		this.etnografia=etno;
		this.pendiente=pendiente;
		this.valoraciones=valoraciones;
		this.fichero_bil=bil;
		this.nExplorada=veceexp;
		this.comollegar=llegar;
		this.dataBil=databil;
		this.layer=layer;
		this.subtitulo=subtitulo;
	}
	
	
	
	

	public String getSubtitulo() {
		return subtitulo;
	}
	public void setSubtitulo(String subtitulo) {
		this.subtitulo = subtitulo;
	}
	public String getComollegar() {
		return comollegar;
	}
	public void setComollegar(String comollegar) {
		this.comollegar = comollegar;
	}
	/**
	 * Stored count taken from the veceexp constructor argument; this class never increments it.
	 */
	public int getnExplorada() {
		return nExplorada;
	}
	public void setnExplorada(int nExplorada) {
		this.nExplorada = nExplorada;
	}
	/**
	 * Returns the stored JSONObject itself, so changes made through it show up in this route and
	 * in the code that supplied it.
	 */
	public JSONObject getValoraciones() {
		return valoraciones;
	}
	public void setValoraciones(JSONObject valoraciones) {
		this.valoraciones = valoraciones;
	}
	public String getFichero_bil() {
		return fichero_bil;
	}
	public void setFichero_bil(String fichero_bil) {
		this.fichero_bil = fichero_bil;
	}
	/**
	 * Null unless setFichero_url was called, since no constructor sets it; the separate
	 * fichero_bil comes from the bil argument.
	 */
	public String getFichero_url() {
		return fichero_url;
	}
	public void setFichero_url(String fichero_url) {
		this.fichero_url = fichero_url;
	}
	/**
	 * Null for routes built with the first two constructors.
	 */
	public JSONArray getPuntos_interes() {
		return puntos_interes;
	}
	public void setPuntos_interes(JSONArray puntos_interes) {
		this.puntos_interes = puntos_interes;
	}
	/**
	 * Null for routes built with the first constructor.
	 */
	public JSONArray getPunto_inicio() {
		return punto_inicio;
	}
	public void setPunto_inicio(JSONArray punto_inicio) {
		this.punto_inicio = punto_inicio;
	}
	public boolean isFavorita() {
		return favorita;
	}
	public void setFavorita(boolean favorita) {
		this.favorita = favorita;
	}
	public String getCameras() {
		return cameras;
	}
	public void setCameras(String cameras) {
		this.cameras = cameras;
	}
	/**
	 * Set by every constructor from the pinteres argument, independent of getPuntos_interes.
	 */
	public JSONArray getPinteres() {
		return pinteres;
	}
	public void setPinteres(JSONArray pinteres) {
		this.pinteres = pinteres;
	}
	public int getFk() {
		return fk;
	}
	public void setFk(int fk) {
		this.fk = fk;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getLocalizacion() {
		return localizacion;
	}
	public void setLocalizacion(String localizacion) {
		this.localizacion = localizacion;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public JSONObject getCoordenadas() {
		return coordenadas;
	}
	public void setCoordenadas(JSONObject coordenadas) {
		this.coordenadas = coordenadas;
	}
	/**
	 * Returns the stored string; any number or unit inside it is not parsed here.
	 */
	public String getDistancia() {
		return distancia;
	}
	public void setDistancia(String distancia) {
		this.distancia = distancia;
	}
	public String getPerfil() {
		return perfil;
	}
	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}
	public String getRecomendaciones() {
		return recomendaciones;
	}
	public void setRecomendaciones(String recomendaciones) {
		this.recomendaciones = recomendaciones;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	/**
	 * Plain int as passed in; the class places no range on it.
	 */
	public int getDificultad() {
		return dificultad;
	}
	public void setDificultad(int dificultad) {
		this.dificultad = dificultad;
	}
	public String getDuracion() {
		return duracion;
	}
	public void setDuracion(String duracion) {
		this.duracion = duracion;
	}
	public String getCodigo() {
		return codigo;
	}
	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	
	public String getImagen() {
		return imagen;
	}
	public void setImagen(String imagen) {
		this.imagen = imagen;
	}
	
	/**
	 * Filled from the constructors' blur argument, which directly follows imagen.
	 */
	public String getImagen_blur() {
		return imagen_blur;
	}
	public void setImagen_blur(String imagen_blur) {
		this.imagen_blur = imagen_blur;
	}
	public String getCaracteristico() {
		return caracteristico;
	}
	public void setCaracteristico(String caracteristico) {
		this.caracteristico = caracteristico;
	}
	public String getHombrenaturaleza() {
		return hombrenaturaleza;
	}
	public void setHombrenaturaleza(String hombrenaturaleza) {
		this.hombrenaturaleza = hombrenaturaleza;
	}
	public String getPaisaje() {
		return paisaje;
	}
	public void setPaisaje(String paisaje) {
		this.paisaje = paisaje;
	}
	public String getEcosistema() {
		return ecosistema;
	}
	public void setEcosistema(String ecosistema) {
		this.ecosistema = ecosistema;
	}
	public String getFaunaflora() {
		return faunaflora;
	}
	public void setFaunaflora(String faunaflora) {
		this.faunaflora = faunaflora;
	}
	public String getEtnografia() {
		return etnografia;
	}
	public void setEtnografia(String etnografia) {
		this.etnografia = etnografia;
	}
	public String getFuentes() {
		return fuentes;
	}
	public void setFuentes(String fuentes) {
		this.fuentes = fuentes;
	}
	public String getPendiente() {
		return pendiente;
	}
	public void setPendiente(String pendiente) {
		this.pendiente = pendiente;
	}
	
	
}
