package com.garsano.exploragc;

import android.content.Context;

import org.glob3.mobile.generated.Angle;
import org.glob3.mobile.generated.Camera;
import org.glob3.mobile.generated.G3MContext;
import org.glob3.mobile.generated.Geodetic3D;

/**
 * A point of interest on the glob3 globe, with its icon, its name and the maximum camera height at
 * which it appears.
 */
public class Marker {
	//*************** ATRIBUTOS *********************//
	// Marker usados por la aplicacion.
	String icon;
	String name;
	Geodetic3D point;
	double markerMaxHeight; //Altura maxima para aparicion del marker
	public ImageUtils imageForMark;
		
	//***************** METODOS ********************//
	/**************************************************
	 * 
	 * Constructor de Marker.
	 * 
	 * @param lat Latitud. 	
	 * @param lon Longitud 
	 * @param nombre Nombre del punto.
	 * @param tipo Tipo del punto, determina el icono.
	 * 
	 **************************************************/
	Marker(double lat, double lon, String nombre, int tipo){
		name = nombre;
		// The point is placed at height 0.
		point = new Geodetic3D(Angle.fromDegrees(lat), Angle.fromDegrees(lon), 0);
		// tipo picks the icon: 1, 2, 3, 14, 15, 17, 18 and 19 have their own icon. Any other value
		// falls back to mark.png.
		switch(tipo){
			case 14:
				this.icon = "file:///marker_Flora.png";
				break;
			case 15:
				this.icon = "file:///marker_Fauna.png";
				break;
			case 3:
				this.icon = "file:///marker_Geologia.png";
				break;
			case 2:
				this.icon = "file:///marker_Etnografia.png";
				break;
			case 1:
				this.icon = "file:///marker_Arqueologia.png";				
				break;
			case 19:
				this.icon = "file:///marker_Cultura.png";				
				break;
			case 17:
				this.icon = "file:///marker_360.png";
				break;
			case 18:
				this.icon = "file:///marker_3D.png";
				break;
			default:
				this.icon = "file:///mark.png";
		}
		//Aumentamos la altura de aparicion del marker de Geologia
		if (this.icon.contains("marker_Geologia.png"))
			this.markerMaxHeight = 4500000;
		else
			this.markerMaxHeight = 2500;
		// No image exists until one of the createImage overloads is called.
		this.imageForMark = null;
	}
	
	/**************************************************
	 * 
	 * Obtenemos la imagen con el icono del Marker.
	 *
	 **************************************************/
	public void createImage(Context ctx, G3MContext context, int markWidth, int markHeight, boolean isSquareMarker){
		// Sizes the image from fixed width and height. Each call replaces the previous image.
		this.imageForMark = new ImageUtils(ctx, context, this.icon, markWidth, markHeight, this.name, isSquareMarker);
	}
	
	public void createImage(Context ctx, G3MContext context, Camera camera, double percent, boolean isSquareMarker){
		// Sizes the image from the camera and a percentage instead of fixed dimensions.
		this.imageForMark = new ImageUtils(ctx, context, this.icon, camera, percent, this.name, isSquareMarker);
	}
	
	/**************************************************
	 * 
	 * Establecer la prioridad del marker o maxima altura de la camara para que aparezca.
	 *
	 **************************************************/
	public void setPriority(double priority){
		// Geology markers ignore priority and always keep 4500000.
		if (this.icon.contains("marker_Geologia.png"))
			this.markerMaxHeight = 4500000;
		else
			this.markerMaxHeight = priority;
	}		
}
