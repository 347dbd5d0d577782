/*
 * Full-screen photo gallery that takes a photo list and a starting index from the launching Intent
 * and pages through them with a ViewPager. A title and a "photo n of total" label follow the page
 * shown. The inner adapter inflates one page per photo and hands its URL to the shared image
 * loader, and finishUpdate, which the ViewPager calls after each round of adding or removing
 * pages, refreshes the labels. The close button or any key press ends the activity.
 */
package com.garsano.exploragc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosFotos;

import java.util.ArrayList;

public class GaleriaImagenes extends Activity {

	private ArrayList<DatosFotos> array;
	private int position;
	private TextView textoProgreso;
	private Button cerrar;
	private TextView titulo;
	private ViewPager myPager;
	private MyPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_image);

		array=new ArrayList<DatosFotos>();
		Intent intent=getIntent();
		// The intent must carry a "position" inside the list and a serializable "array"; that
		// index picks both the first page and the first labels.
		position=intent.getIntExtra("position", -1);
		array=(ArrayList<DatosFotos>)intent.getSerializableExtra("array");

		textoProgreso=(TextView)findViewById(R.id.textoNumFotoGaleria);
		titulo=(TextView)findViewById(R.id.tituloFotoGaleria);
		cerrar=(Button)findViewById(R.id.botonCerrarGaleria);
		cerrar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new MyPagerAdapter();
		myPager=(ViewPager)findViewById(R.id.pager_imagenes);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(position);
		// Set directly here as well, so the labels match the chosen page from the start.
		updateTexto(position);
	}

	private void updateTexto(int pos){
		titulo.setText(array.get(pos).getTitulo());
		// With 3 photos the first shows "Foto 1 de 3 Fotos".
		textoProgreso.setText("Foto "+(pos+1)+" de "+array.size()+" Fotos");
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		if(e.getAction() == KeyEvent.ACTION_DOWN)
			finish();
		return super.onKeyDown(keycode, e);
	}

	private class MyPagerAdapter extends PagerAdapter{

		/**
		 * Removes the same view instantiateItem returned, since that view is the page's key
		 * object.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
			updateTexto(myPager.getCurrentItem());
		}

		@Override
		public int getCount () { 
			return array.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.vista_pager_ruta, null);
			ImageView imagen = (ImageView)view.findViewById(R.id.imagen);
			String foto;
			foto=array.get(position).getUrl();
			Log.e("FOTO", " "+foto);
			if(foto!=null){
				DatosExploraGC.imageLoader.displayImage(foto, imagen, DatosExploraGC.options);
			}
			((ViewPager) collection).addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returning null means the pager keeps no adapter state, matching the empty restoreState
		 * above.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View view) {
			Log.e("VIEWPAGER","startUpdate");
		}
	}
}
