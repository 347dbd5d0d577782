package com.garsano.exploragc;

import com.garsano.exploragc.dataModels.DatosExploraGC;

import org.json.JSONArray;

/**
 * List of the modelos 3D de DatosExploraGC.piDetalle by title. Tapping one opens FotoPanoramica, which downloads its zip,
 * unzips it and shows it in a web view.
 */
public class Fragment3D extends FragmentFotos360PI {
	
	public Fragment3D() {
	}
	
	@Override
	protected JSONArray elementos() {
		return DatosExploraGC.piDetalle.getModelos3D();
	}
}
