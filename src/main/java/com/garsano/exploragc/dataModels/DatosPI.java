/*
 * Describes one point of interest: identity, text, theme, image, coordinates, four JSON arrays of
 * media and a favourite flag, as public fields with getters and setters over them. It supports
 * Java serialization through custom writeObject and readObject methods, which move the fields as a
 * fixed sequence of objects. Each JSON array is stored as its text and parsed back on read.
 */
package com.garsano.exploragc.dataModels;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class DatosPI implements Serializable{
	public int id;
	public String nombre;
	public String descripcion;
	public String tematica;
	public String foto;
	public double lat;
	public double lon;
	public JSONArray fotos;
	public JSONArray fotos360;
	public JSONArray videos;
	public JSONArray modelos3D;
	public boolean favorito;
	public int idTematica;
	/**
	 * Writes thirteen values in a fixed order that readObject must mirror exactly; adding,
	 * removing or reordering one here without the same change there breaks reading. Primitives are
	 * boxed (int to Integer, double to Double, boolean to Boolean), which is why readObject casts
	 * them back. All four JSON arrays must be non-null, since toString is called on each.
	 */
	private void writeObject(ObjectOutputStream o) throws IOException {
	    // write 'this' to 'o'; JSON arrays are stored as their text form
		o.writeObject(this.id);
		o.writeObject(this.nombre);
		o.writeObject(this.descripcion);
		o.writeObject(this.tematica);
		o.writeObject(this.idTematica);
		o.writeObject(this.foto);
		o.writeObject(this.lat);
		o.writeObject(this.lon);
		o.writeObject(this.fotos.toString());
		o.writeObject(this.fotos360.toString());
		o.writeObject(this.videos.toString());
		o.writeObject(this.modelos3D.toString());
		o.writeObject(this.favorito);
	}
	private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
	    // read 'this' from 'o'
		this.id=(Integer) o.readObject();
		this.nombre=(String) o.readObject();
		this.descripcion=(String) o.readObject();
		this.tematica=(String) o.readObject();
		this.idTematica=(Integer) o.readObject();
		this.foto=(String) o.readObject();
		this.lat=(Double) o.readObject();
		this.lon=(Double) o.readObject();
		// A malformed array string makes the JSONArray constructor throw JSONException, which is
		// rethrown as IOException carrying its text so callers see one failure type; fields read
		// before it stay set and favorito is never read.
		try {
			this.fotos=new JSONArray((String) o.readObject());
			this.fotos360=new JSONArray((String) o.readObject());
			this.videos=new JSONArray((String) o.readObject());
			this.modelos3D=new JSONArray((String) o.readObject());
		} catch (JSONException e) {
			throw new IOException(e.toString());
		}
		this.favorito=(Boolean) o.readObject();
	}
	
	/**
	 * Leaves every field at its default, including null JSON arrays, so writeObject fails until
	 * all four arrays are set.
	 */
	public DatosPI() {
	}
	
	
	/**
	 * Parameters arrive in a different order from the fields: the description follows the name,
	 * and the image, stored in foto, comes after lat and lon. favorito is not a parameter and
	 * starts false.
	 */
	public DatosPI(int id, String nombre, String desc, double lat, double lon,
			String imagen, String tematica, JSONArray fotos, JSONArray fotos360, JSONArray videos, JSONArray modelos3D, int id_tematica) {
		super();
		
		this.id = id;
		this.descripcion = desc;
		this.nombre = nombre;
		this.tematica = tematica;
		this.foto = imagen;
		this.lat = lat;
		this.lon = lon;
		this.fotos=fotos;
		this.fotos360=fotos360;
		this.videos=videos;
		this.modelos3D=modelos3D;
		this.idTematica=id_tematica;
	}
	
	
	public int getId_tematica() {
		return idTematica;
	}
	public void setId_tematica(int id_tematica) {
		this.idTematica = id_tematica;
	}
	
	
	public JSONArray getModelos3D() {
		return modelos3D;
	}
	public void setModelos3D(JSONArray modelos3d) {
		this.modelos3D = modelos3d;
	}
	
	
	public boolean isFavorito() {
		return favorito;
	}
	public void setFavorito(boolean favorito) {
		this.favorito = favorito;
	}
	public JSONArray getFotos() {
		return fotos;
	}
	public void setFotos(JSONArray fotos) {
		this.fotos = fotos;
	}
	public JSONArray getFotos360() {
		return fotos360;
	}
	public void setFotos360(JSONArray fotos360) {
		this.fotos360 = fotos360;
	}
	public JSONArray getVideos() {
		return videos;
	}
	public void setVideos(JSONArray videos) {
		this.videos = videos;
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
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public String getTematica() {
		return tematica;
	}
	public void setTematica(String tematica) {
		this.tematica = tematica;
	}
	public String getFoto() {
		return foto;
	}
	public void setFoto(String foto) {
		this.foto = foto;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	
	
	
	
}
