package com.garsano.exploragc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of the fotos 360 de DatosExploraGC.piDetalle by title. Tapping one opens FotoPanoramica, which downloads its zip,
 * unzips it and shows it in a web view. Fragment3D lists the modelos 3D the same way.
 */
public class FragmentFotos360PI extends Fragment {
	
	private View view;
	private Context mContext;
	private ListView listado;
	private ArrayList<String> titulos;
	private ArrayList<String> paths;
	
	public FragmentFotos360PI() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_fotos360_pi, container, false);
		mContext = getActivity();
		
		listado = (ListView) view.findViewById(R.id.listadoFotos360PI);
		montarElementos();
		listado.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, titulos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView fila = (TextView) super.getView(position, convertView, parent);
				fila.setTypeface(DatosExploraGC.helvetica);
				return fila;
			}
		});
		
		listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i = new Intent(mContext, FotoPanoramica.class);
				// FotoPanoramica reads the zip URL from "path" and the header from "titulo".
				i.putExtra("path", paths.get(position));
				i.putExtra("titulo", titulos.get(position));
				startActivity(i);
			}
		});
		
		return view;
	}
	
	// The items listed: the fotos 360 here.
	protected JSONArray elementos() {
		return DatosExploraGC.piDetalle.getFotos360();
	}
	
	// Each item is {"titulo", "path" (the zip URL)}; a malformed entry is skipped and the rest still
	// load.
	private void montarElementos() {
		titulos = new ArrayList<String>();
		paths = new ArrayList<String>();
		for (int i = 0; i < elementos().length(); i++) {
			try {
				JSONObject elemento = elementos().getJSONObject(i);
				paths.add(elemento.getString("path"));
				titulos.add(elemento.optString("titulo", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
