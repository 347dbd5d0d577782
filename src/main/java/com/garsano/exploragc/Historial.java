/*
 * Shows the current user's profile summary and route history inside a fragment. onCreateView reads
 * the shared DatosExploraGC.datoUser, fills the header counters and photos, and then does one of
 * two things: it expands the user's history JSON array into route cards built in code, or it shows
 * the empty-history panel. rellenarHistorial builds one card per history entry and calls pintarPI
 * for each point of interest inside it. The image loader, typefaces, display options and blur
 * helper are static members of DatosExploraGC, so they must be initialised before this view is
 * created.
 */
package com.garsano.exploragc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Historial extends Fragment {

	private TextView nombre;
	private TextView rutas;
	private TextView pi;
	private TextView tiempo;
	private LinearLayout historial;
	private ScrollView scrollview;
	private RelativeLayout noHistorial;
	private Button verRutas;
	private JSONArray historialUsuario;
	private Context mContext;
	private View view;
	private ImageView fotoPerfil;
	private ImageView fondo;
	private Drawable fotoUsuario;
	private Bitmap finalBitmap;
	/**
	 * params, vistaPI and vistaRuta are scratch fields that get overwritten for every card and
	 * every point row, so after rendering they only refer to the last views built.
	 */
	private ViewGroup.LayoutParams params;
	private View vistaPI;
	private View vistaRuta;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The root view is kept in a field because userNoFoto looks up the background image
		// through it.
		view = inflater.inflate(R.layout.historial, container, false);
		mContext = getActivity();

		historial = (LinearLayout) view.findViewById(R.id.layoutHistorial);
		scrollview = (ScrollView) view.findViewById(R.id.scrollViewHistorial);
		noHistorial = (RelativeLayout) view
				.findViewById(R.id.layoutNoHistorial);
		fotoPerfil = (ImageView) view.findViewById(R.id.fotoPerfilHistorial);
		fondo = (ImageView) view.findViewById(R.id.blurHistorial);

		nombre = (TextView) view.findViewById(R.id.nombreUsuarioHistorial);
		nombre.setTypeface(DatosExploraGC.helvetica_thin);
		nombre.setText(DatosExploraGC.datoUser.getNombre());

		rutas = (TextView) view.findViewById(R.id.numRutasExploHistorial);
		rutas.setTypeface(DatosExploraGC.helvetica_light);
		rutas.setText(String.valueOf(DatosExploraGC.datoUser.getNumeroRutas()));

		pi = (TextView) view.findViewById(R.id.numPuntosExploHistorial);
		pi.setTypeface(DatosExploraGC.helvetica_light);
		pi.setText(String.valueOf(DatosExploraGC.datoUser.getNumeroPI()));

		tiempo = (TextView) view.findViewById(R.id.tiempoExploHistorial);
		tiempo.setTypeface(DatosExploraGC.helvetica_light);
		tiempo.setText(DatosExploraGC.datoUser.getTiempoTotal());

		noHistorial = (RelativeLayout) view
				.findViewById(R.id.layoutNoHistorial);
		verRutas = (Button) view.findViewById(R.id.botonVerRutasHistorial);
		verRutas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes to the routes section (0) through the drawer's own item click.
				((ListView) getActivity().findViewById(R.id.menuizq)).performItemClick(null, 0, 0);
			}
		});
		// getHistorial must return a non-null array, because its length is read below without a
		// check.
		historialUsuario = DatosExploraGC.datoUser.getHistorial();
		String foto = DatosExploraGC.datoUser.getFotoPerfil();

		// The photo counts as absent when it is null, empty or the literal text "null". In that
		// case userNoFoto shows the bundled placeholder and its blurred copy instead.
		if (foto != null && (foto.length() > 0) && !foto.equals("null")) {

			DatosExploraGC.imageLoader.displayImage(foto, fotoPerfil,
					DatosExploraGC.options);

			// The blurred background is expected next to the photo under the same name with the
			// extension swapped, so ".../perfil.jpg" becomes ".../perfil_blur.png". The URL must
			// contain a dot, or lastIndexOf returns -1 and substring throws.
			String fotoFondo = foto.substring(0, foto.lastIndexOf("."));
			fotoFondo = fotoFondo + "_blur.png";
			DatosExploraGC.imageLoader.displayImage(fotoFondo, fondo,
					DatosExploraGC.options);

		} else {

			userNoFoto();
		}
		// If a history entry lacks a required JSON key, the stack trace is printed but the panels
		// are still switched, so any cards added before the failure stay visible.
		if (historialUsuario.length() > 0) {

			try {
				rellenarHistorial();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			noHistorial.setVisibility(View.GONE);
			scrollview.setVisibility(View.VISIBLE);

		} else {
			noHistorial.setVisibility(View.VISIBLE);
			scrollview.setVisibility(View.GONE);
		}

		return view;

	}

	/**
	 * Used when the user has no photo: decodes the bundled placeholder once, shows it as the
	 * profile picture, and fills the background with a blurred copy made by the shared util
	 * helper.
	 */
	private void userNoFoto() {

		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.no_photo_profile);
		Drawable d = new BitmapDrawable(getResources(), bitmap);

		fotoPerfil.setImageDrawable(d);

		finalBitmap = DatosExploraGC.util.fastblur(bitmap);
		d = new BitmapDrawable(getResources(), finalBitmap);

		fondo = (ImageView) view.findViewById(R.id.blurHistorial);

		fondo.setImageDrawable(d);

	}

	/**
	 * Each history entry must hold "fecha", "tiempo" and a "ruta" object with "imagenRuta",
	 * "nombre" and "distancia", plus an optional "puntos_interes" array. A card is a
	 * RelativeLayout that overlays the route image, a vertical column of header and point rows,
	 * and a divider, and it is appended to the historial layout.
	 */
	private void rellenarHistorial() throws JSONException {

		// se rellena la vista con una ruta por cada iteracion

		for (int i = 0; i < historialUsuario.length(); i++) {

			JSONObject historia = historialUsuario.getJSONObject(i);

			// se crea la vista para el titulo de la ruta
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent drops the layout's root parameters, so the view takes
			// default sizing from the column it is added to.
			vistaRuta = inflater.inflate(R.layout.vista_ruta_historial, null);

			RelativeLayout vistaHistoria = new RelativeLayout(mContext);

			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vistaHistoria.setLayoutParams(params);

			// se crea la imagen de fondo

			String fotoRuta = historia.getJSONObject("ruta").getString(
					"imagenRuta");
			ImageView fondo = new ImageView(mContext);
			fondo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (fotoRuta != null) {
				DatosExploraGC.imageLoader.displayImage(fotoRuta, fondo,
						DatosExploraGC.options);
			}
			int height;
			// Card height in dp is the header allowance 90 + 40 plus 101 per point. For example, 3
			// points give 90 + 40 + 303 = 433 dp, while a route without the key gets 130, the same
			// as zero points.
			if (historia.getJSONObject("ruta").has("puntos_interes")) {
				height = 90
						+ 40
						+ historia.getJSONObject("ruta")
								.getJSONArray("puntos_interes").length() * 101;

			} else {
				height = 130;
			}
			// Converts dp to pixels with rounding: 433 dp at density 2.0 gives (int)(866 + 0.5) =
			// 866 px.
			final float scale = mContext.getResources().getDisplayMetrics().density;
			int pixels = (int) (height * scale + 0.5f);
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, pixels);

			fondo.setLayoutParams(params);
			vistaHistoria.addView(fondo);

			LinearLayout vistaPuntosInteres = new LinearLayout(mContext);
			vistaPuntosInteres.setOrientation(LinearLayout.VERTICAL);
			// The background image and the content column share the same params object, so the
			// image covers exactly the computed card height.
			vistaPuntosInteres.setLayoutParams(params);
			// se rellna la vista de la ruta

			TextView nombreRuta = (TextView) vistaRuta
					.findViewById(R.id.nombreRutaHistorial);
			TextView datosRuta = (TextView) vistaRuta
					.findViewById(R.id.datosRutaHistorial);
			nombreRuta.setText(historia.getJSONObject("ruta").getString(
					"nombre"));
			datosRuta.setText(historia.getString("fecha")
					+ " · "
					+ historia.getJSONObject("ruta").getString("distancia")
					+ "km  · " + historia.getString("tiempo"));

			vistaPuntosInteres.addView(vistaRuta);

			// se rellena la vista con un pi por cada iteracion

			String fotoFondoPI = historia.getJSONObject("ruta").getString(
					"imagenRuta");

			if (historia.getJSONObject("ruta").has("puntos_interes")) {

				for (int j = 0; j < historia.getJSONObject("ruta")
						.getJSONArray("puntos_interes").length(); j++) {
					Log.e("DENTRO", "FOR");
					vistaPuntosInteres.addView(pintarPI(historia
							.getJSONObject("ruta").getJSONArray(
									"puntos_interes").getJSONObject(j),
							fotoFondoPI));

				}

			}

			// A 40 px spacer closes the column. This is raw pixels, unlike the card height, which
			// is scaled by density.
			RelativeLayout vistaVacia = new RelativeLayout(mContext);
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 40);
			vistaVacia.setLayoutParams(params);
			vistaVacia.setBackgroundColor(Color.TRANSPARENT);
			vistaPuntosInteres.addView(vistaVacia);
			vistaHistoria.addView(vistaPuntosInteres);

			// A 2 px divider in the verdeActionBar colour is added last, so it is drawn above both
			// the background and the column.
			View v = new View(mContext);
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 2);
			v.setBackgroundColor(mContext.getResources().getColor(
					R.color.verdeActionBar));
			v.setLayoutParams(params);
			vistaHistoria.addView(v);

			historial.addView(vistaHistoria);

		}

	}

	/**
	 * Builds one point-of-interest row from an object with "nombre" and "img". The row uses the
	 * caller's route image as its background and is wrapped in a new RelativeLayout that the
	 * caller adds to the card column.
	 */
	public RelativeLayout pintarPI(JSONObject pi, String fotoFondo)
			throws JSONException {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vistaPI = inflater.inflate(R.layout.vista_punto_interes_historial, null);

		// Row backgrounds are fixed at 200 px high and are not scaled by density.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 200);

		TextView nombrePI = (TextView) vistaPI.findViewById(R.id.nombrePI);
		nombrePI.setText(pi.getString("nombre"));
		nombrePI.setTypeface(DatosExploraGC.helvetica);

		ImageView fondoPI = (ImageView) vistaPI
				.findViewById(R.id.fondoPIHistorial);
		fondoPI.setLayoutParams(params);
		if (fotoFondo != null) {
			DatosExploraGC.imageLoader.displayImage(fotoFondo, fondoPI,
					DatosExploraGC.options);
		}
		ImageView fotoPI = (ImageView) vistaPI.findViewById(R.id.imagenPI);

		String foto = pi.getString("img");
		if (foto != null) {
			DatosExploraGC.imageLoader.displayImage(foto, fotoPI,
					DatosExploraGC.options);
		}

		ImageView favorito = (ImageView) vistaPI.findViewById(R.id.PIfavorito);
		// The shared point layout carries a favourite marker, and history rows always hide it.
		favorito.setVisibility(View.GONE);

		RelativeLayout historial_pi = new RelativeLayout(mContext);
		historial_pi.addView(vistaPI);

		return historial_pi;
	}

}
