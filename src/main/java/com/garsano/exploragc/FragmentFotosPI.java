/*
 * Shows the photos of the current point of interest, DatosExploraGC.piDetalle, in a grid, and
 * opens GaleriaImagenes at the tapped photo. onCreateView counts the photos, montarFotos builds
 * gridArray of DatosFotos with title and URL, and only then is the adapter attached, since
 * getCount reads gridArray. Each cell loads its image by URL through the shared image loader.
 */
package com.garsano.exploragc;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosFotos;

import java.util.ArrayList;

import org.json.JSONException;

public class FragmentFotosPI extends Fragment{
	
	private GridView fotos;
	private View view;
	private Context mContext;
	private CustomGridViewAdapter adapter;
	private ArrayList<DatosFotos> gridArray;
	private TextView labelDescripcion,descripcion;
	private int nFotos;
	private ArrayList<ImageView> imgArray;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_fotos_pi,container, false);
		mContext = getActivity();
		
		fotos = (GridView) view.findViewById(R.id.gridViewFotos);
		adapter = new CustomGridViewAdapter(mContext);
		
	    fotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// The full photo list is passed as a Serializable under "array" with the tapped
				// index under "position"; the index is valid in gridArray because cells map to it
				// one to one.
				Intent i = new Intent(mContext,GaleriaImagenes.class);
				Bundle informacion = new Bundle();
				informacion.putSerializable("array", gridArray);
				i.putExtra("position", position);
				i.putExtras(informacion);
				startActivity(i);
			}
			
		});

	    // Read once here. getCount returns gridArray.size(), so a photo skipped by a parse error
	    // takes no cell.
	    nFotos = DatosExploraGC.piDetalle.getFotos().length();
	    
	    try {
			montarFotos();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
		fotos.setAdapter(adapter);

				
		return view;
    }
	
	/**
	 * Each photo is parsed in its own try block, so one bad entry is skipped and the rest still
	 * load.
	 */
	private void montarFotos() throws JSONException{
		
		gridArray = new ArrayList<DatosFotos>();
		imgArray = new ArrayList<ImageView>();
		
		for (int i=0;i<nFotos;i++)
		{

			   try {
				   	   DatosFotos foto = new DatosFotos();
				   	   foto.setTitulo(DatosExploraGC.piDetalle.getFotos().getJSONObject(i).getString("titulo")); //TITULO
					   foto.setUrl(DatosExploraGC.piDetalle.getFotos().getJSONObject(i).getString("url")); // URL
					   gridArray.add(foto);
				 } catch (Exception e) {
					 e.printStackTrace();
				 }

		}
		
	}
	
  	/**
  	 * Extends ArrayAdapter, but getCount is overridden to read gridArray, so the superclass's own
  	 * item list stays empty.
  	 */
  	public class CustomGridViewAdapter extends ArrayAdapter<ClipData.Item> {
		int layoutResourceId;

		ArrayList<ClipData.Item> data = new ArrayList<ClipData.Item>();
		Context context;

	  	public CustomGridViewAdapter(Context context) {
			// Resource id 0 is passed because getView inflates row_grid_foto itself.
			super(context, 0);
			this.context = context;
		}
	  	
	  	@Override
	  	public int getCount() {
	  		return gridArray.size();
	  	}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			FotosHolder holder = null;

			if (row == null) {
				// Requires the context to be an Activity; the fragment passes getActivity().
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(R.layout.row_grid_foto, parent, false);
				holder = new FotosHolder();
				holder.imageItem = (ImageView) row.findViewById(R.id.item_image);
				
				row.setTag(holder);
			} else {
				holder = (FotosHolder) row.getTag();
			}
			
			// Appended on every bind, including recycled cells, so the same ImageView can appear
			// more than once.
			imgArray.add(holder.imageItem);
			// The cell shows its photo.
			if (position < gridArray.size()) DatosExploraGC.imageLoader.displayImage(gridArray.get(position).getUrl(), holder.imageItem, DatosExploraGC.options);
			
			return row;
		}

		public class FotosHolder {
			TextView txtTitle;
			ImageView imageItem;
		}

	}
}
