package com.garsano.exploragc.dataModels;

import java.io.Serializable;

/**
 * One photo of a point of interest: its title and the URL of the image. It travels inside an
 * ArrayList in the intent that opens GaleriaImagenes, hence Serializable.
 */
public class DatosFotos implements Serializable {
	private static final long serialVersionUID = 1L;
	public String titulo;
	public String url;
	
	public DatosFotos() {
		super();
	}
	
	public String getTitulo() {
		return titulo;
	}
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
