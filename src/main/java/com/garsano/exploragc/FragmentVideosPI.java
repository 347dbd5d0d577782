/*
 * Lists the videos of DatosExploraGC.piDetalle by title and hands the tapped one's URL to whatever
 * app on the phone plays video. montarVideos fills two lists, titulos and urls, one entry each per
 * video and in the same order. The adapter shows titulos, and the click listener uses the tapped
 * position to read urls. Both lists must therefore grow together, or a tap would play the wrong
 * video. The lists are rebuilt on each onCreateView.
 */
package com.garsano.exploragc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * List of the videos of DatosExploraGC.piDetalle by title. Tapping one hands its URL to the
 * video player of the phone.
 */
public class FragmentVideosPI extends Fragment {
	
	private View view;
	private Context mContext;
	private ListView listadoVideos;
	/**
	 * Parallel to titulos: index i of both lists comes from the same video entry.
	 */
	private ArrayList<String> titulos;
	private ArrayList<String> urls;
	
	public FragmentVideosPI() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_videos_pi, container, false);
		mContext = getActivity();
		
		listadoVideos = (ListView) view.findViewById(R.id.listadoVideosPI);
		// Must run before setAdapter, since the adapter is built over the titulos list itself.
		montarVideos();
		listadoVideos.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, titulos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView fila = (TextView) super.getView(position, convertView, parent);
				// Each row, new or recycled, gets the shared typeface, so every row looks the
				// same.
				fila.setTypeface(DatosExploraGC.helvetica);
				return fila;
			}
		});
		
		listadoVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(urls.get(position)), "video/*");
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.e("VIDEO", "Sin reproductor para " + urls.get(position));
				}
			}
		});
		
		return view;
	}
	
	// Each video is {"titulo", "url"}; a malformed entry is skipped and the rest still load.
	private void montarVideos() {
		titulos = new ArrayList<String>();
		urls = new ArrayList<String>();
		for (int i = 0; i < DatosExploraGC.piDetalle.getVideos().length(); i++) {
			try {
				JSONObject video = DatosExploraGC.piDetalle.getVideos().getJSONObject(i);
				// The url is read first with getString, which throws when it is missing, so such
				// an entry adds to neither list and the two stay aligned.
				urls.add(video.getString("url"));
				titulos.add(video.optString("titulo", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
