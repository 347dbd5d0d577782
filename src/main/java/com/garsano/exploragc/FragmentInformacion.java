package com.garsano.exploragc;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;

/**
 * Shows the text sections of the route held in DatosExploraGC.rutaDetalle. That static field must
 * be set before this view is created.
 */
public class FragmentInformacion extends Fragment {

	private View view;
	private TextView labelDescripcion;
	private ExpandableTextView descripcion;
	private TextView labelComollegar;
	private ExpandableTextView comollegar;
	private TextView labelCarac;
	private ExpandableTextView caracteristico;
	private TextView labelHombre;
	private ExpandableTextView hombre;
	private TextView labelPaisaje;
	private ExpandableTextView paisaje;
	private TextView labelVegetacion;
	private ExpandableTextView vegetacion;
	private TextView labelEtno;
	private ExpandableTextView etnografia;
	private TextView labelFuentes;
	private ExpandableTextView fuentes;
	private Context mContext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	                                       Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		// Passing container still lets the root pick up its layout params.
		view = inflater.inflate(R.layout.fragment_informacion, container, false);
		mContext = getActivity();
		
		//descripción de la ruta
		labelDescripcion = (TextView) view.findViewById(R.id.labelDescripcion);
		// The font is applied to the heading and the body before the length check, so it is
		// already set on both whichever branch runs.
		labelDescripcion.setTypeface(DatosExploraGC.helvetica);
		descripcion = (ExpandableTextView) view.findViewById(R.id.descripcionRutaInformacion);
		descripcion.setTypeface(DatosExploraGC.helvetica);
		// Sections whose text has fewer than 4 characters are treated as empty, and both the
		// heading and the body are hidden with GONE so they take no layout space. Each getter must
		// return a non-null string, since length() is called on it directly. For example, "-" or
		// "" hides the section and "Ruta" shows it.
		if (DatosExploraGC.rutaDetalle.getDescripcion().length()<4){
			labelDescripcion.setVisibility(View.GONE);
			descripcion.setVisibility(View.GONE);
		}else{
			descripcion.setText(DatosExploraGC.rutaDetalle.getDescripcion());
		}
		
		//¿CÓMO LLEGAR?
		labelComollegar = (TextView) view.findViewById(R.id.labelComollegar);
		labelComollegar.setTypeface(DatosExploraGC.helvetica);
		comollegar = (ExpandableTextView) view.findViewById(R.id.comollegarRutaInformacion);
		comollegar.setTypeface(DatosExploraGC.helvetica);
		if (DatosExploraGC.rutaDetalle.getComollegar().length()<4){
			labelComollegar.setVisibility(View.GONE);
			comollegar.setVisibility(View.GONE);
		}else{
			comollegar.setText(DatosExploraGC.rutaDetalle.getComollegar());
		}
		
		//Característico para
		labelCarac = (TextView) view.findViewById(R.id.labelCaracteristico);
		labelCarac.setTypeface(DatosExploraGC.helvetica);
		caracteristico = (ExpandableTextView) view.findViewById(R.id.caracteristicoRuta);
		caracteristico.setTypeface(DatosExploraGC.helvetica);
		if (DatosExploraGC.rutaDetalle.getCaracteristico().length()<4){
			labelCarac.setVisibility(View.GONE);
			caracteristico.setVisibility(View.GONE);
		}else{
			caracteristico.setText(DatosExploraGC.rutaDetalle.getCaracteristico());
		}
		
		//HOMBRE Y NATURALEZA
		labelHombre = (TextView) view.findViewById(R.id.labelhombrenaturaleza);
		labelHombre.setTypeface(DatosExploraGC.helvetica);
		hombre = (ExpandableTextView) view.findViewById(R.id.hombreRutaInformacion);
		hombre.setTypeface(DatosExploraGC.helvetica);
		if (DatosExploraGC.rutaDetalle.getHombrenaturaleza().length()<4){
			labelHombre.setVisibility(View.GONE);
			hombre.setVisibility(View.GONE);
		}else{
			hombre.setText(DatosExploraGC.rutaDetalle.getHombrenaturaleza());
		}
		
		//Paisaje volcánico
		labelPaisaje = (TextView) view.findViewById(R.id.labelPaisaje);
		labelPaisaje.setTypeface(DatosExploraGC.helvetica);
		paisaje = (ExpandableTextView) view.findViewById(R.id.paisajeRutaInformacion);
		paisaje.setTypeface(DatosExploraGC.helvetica);
		if (DatosExploraGC.rutaDetalle.getPaisaje().length()<4){
			labelPaisaje.setVisibility(View.GONE);
			paisaje.setVisibility(View.GONE);
		}else{
			paisaje.setText(DatosExploraGC.rutaDetalle.getPaisaje());
		}
		
		//Vegetación y fauna volcánica
		labelVegetacion = (TextView) view.findViewById(R.id.labelFauna);
		labelVegetacion.setTypeface(DatosExploraGC.helvetica);
		vegetacion = (ExpandableTextView) view.findViewById(R.id.faunaRutaInformacion);
		vegetacion.setTypeface(DatosExploraGC.helvetica);
		// The vegetation and fauna section reads getFaunaflora() but uses the labelFauna and
		// faunaRutaInformacion views.
		if (DatosExploraGC.rutaDetalle.getFaunaflora().length()<4){	
			labelVegetacion.setVisibility(View.GONE);
			vegetacion.setVisibility(View.GONE);
		}else{
			vegetacion.setText(DatosExploraGC.rutaDetalle.getFaunaflora());
		}
		
		//Etnografía y patrimonio natural
		labelEtno = (TextView) view.findViewById(R.id.labelEtnografia);
		labelEtno.setTypeface(DatosExploraGC.helvetica);
		etnografia = (ExpandableTextView) view.findViewById(R.id.etnografiaRutaInformacion);
		etnografia.setTypeface(DatosExploraGC.helvetica);
		if (DatosExploraGC.rutaDetalle.getEtnografia().length() < 4) {	
			labelEtno.setVisibility(View.GONE);
			etnografia.setVisibility(View.GONE);			
		}else{			
			etnografia.setText(DatosExploraGC.rutaDetalle.getEtnografia());
		}
			
		return view;
	} 
}
