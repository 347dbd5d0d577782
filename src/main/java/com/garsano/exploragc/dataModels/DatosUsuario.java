/*
 * Holds a user profile as public fields with getters and setters: identity, email, position,
 * totals of routes and points, an experience count, two photo strings and JSON arrays of themes
 * and history. Values are stored as given, with no checks or copying.
 */
package com.garsano.exploragc.dataModels;

import org.json.JSONArray;

public class DatosUsuario {
	public int id;
	public String nombre;
	public String correo;
	public double longitud;
	public double latitud;
	public String tiempoTotal;
	public int numeroRutas;
	public int numeroPI;
	public String photo;
	public JSONArray tematicas;
	public JSONArray historial;
	public int experiencia;
	public String fotoPerfil;
	
	
	public String getFotoPerfil() {
		return fotoPerfil;
	}
	public void setFotoPerfil(String fotoPerfil) {
		this.fotoPerfil = fotoPerfil;
	}
	public JSONArray getHistorial() {
		return historial;
	}
	public void setHistorial(JSONArray historial) {
		this.historial = historial;
	}
	public JSONArray getTematicas() {
		return tematicas;
	}
	public void setTematicas(JSONArray tematicas) {
		this.tematicas = tematicas;
	}
	
	
	public int getExperiencia() {
		return experiencia;
	}
	public void setExperiencia(int experiencia) {
		this.experiencia = experiencia;
	}
	/**
	 * Leaves every field at its default: strings and arrays null, numbers zero.
	 */
	public DatosUsuario() {
		super();
	}
	/**
	 * Takes latitud before longitud, the reverse of the field declaration order, and stores foto
	 * in photo, not fotoPerfil. tematicas, historial, experiencia and fotoPerfil are left unset
	 * and get values only through their setters or direct field writes.
	 */
	public DatosUsuario(int id, String nombre, String correo, double latitud,
			double longitud, String tiempo, int nRutas, int nPI, String foto) {
		super();
		this.id = id;
		this.nombre = nombre;
		this.correo = correo;
		this.latitud = latitud;
		this.longitud = longitud;
		this.tiempoTotal = tiempo;
		this.numeroRutas = nRutas;
		this.numeroPI = nPI;
		this.photo=foto;
		
		
	}
	
	/**
	 * Total time is kept as a string; nothing here parses it or adds to it.
	 */
	public String getTiempoTotal() {
		return tiempoTotal;
	}
	public void setTiempoTotal(String tiempoTotal) {
		this.tiempoTotal = tiempoTotal;
	}
	public int getNumeroRutas() {
		return numeroRutas;
	}
	public void setNumeroRutas(int numeroRutas) {
		this.numeroRutas = numeroRutas;
	}
	public int getNumeroPI() {
		return numeroPI;
	}
	public void setNumeroPI(int numeroPI) {
		this.numeroPI = numeroPI;
	}
	public String getCorreo() {
		return correo;
	}
	public void setCorreo(String correo) {
		this.correo = correo;
	}
	public double getLatitud() {
		return latitud;
	}
	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}
	public double getLongitud() {
		return longitud;
	}
	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}
	public String getNombre() {
		return nombre;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	
}
