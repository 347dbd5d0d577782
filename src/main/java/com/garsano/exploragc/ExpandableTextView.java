package com.garsano.exploragc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;

/**
 * TextView for long texts. A text longer than LONGITUD_MAXIMA characters is shown cut, followed
 * by DatosExploraGC.verMas; a tap shows it whole, followed by DatosExploraGC.verMenos, and another
 * tap cuts it again. Shorter texts are shown as they are.
 */
public class ExpandableTextView extends TextView {
	
	private static final int LONGITUD_MAXIMA = 150;
	private String textoCompleto = "";
	private boolean expandido = false;
	
	public ExpandableTextView(Context context) {
		super(context);
		iniciar();
	}
	
	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		iniciar();
	}
	
	private void iniciar() {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (textoCompleto.length() > LONGITUD_MAXIMA) {
					expandido = !expandido;
					mostrar();
				}
			}
		});
	}
	
	/**
	 * Sets a new text, shown cut.
	 */
	public void setText(String texto) {
		textoCompleto = texto != null ? texto : "";
		expandido = false;
		mostrar();
	}
	
	private void mostrar() {
		if (textoCompleto.length() <= LONGITUD_MAXIMA) {
			super.setText(textoCompleto);
		} else if (expandido) {
			super.setText(textoCompleto + " " + etiqueta(DatosExploraGC.verMenos, R.string.verMenos));
		} else {
			super.setText(textoCompleto.substring(0, LONGITUD_MAXIMA).trim() + "... " + etiqueta(DatosExploraGC.verMas, R.string.verMas));
		}
	}
	
	/**
	 * The label set by Rutas, or the same string resource when Rutas has not set it yet.
	 */
	private String etiqueta(String texto, int recurso) {
		return texto != null && texto.length() > 0 ? texto : getContext().getString(recurso);
	}
}
