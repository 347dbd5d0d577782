// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.specific;

import android.content.Context;

import java.util.ArrayList;

import org.glob3.mobile.generated.CachedDownloader;
import org.glob3.mobile.generated.CameraRenderer;
import org.glob3.mobile.generated.Color;
import org.glob3.mobile.generated.G3MContext;
import org.glob3.mobile.generated.G3MWidget;
import org.glob3.mobile.generated.ICameraConstrainer;
import org.glob3.mobile.generated.IDownloader;
import org.glob3.mobile.generated.IStorage;
import org.glob3.mobile.generated.Planet;
import org.glob3.mobile.generated.PlanetRendererBuilder;
import org.glob3.mobile.generated.Renderer;
import org.glob3.mobile.generated.TimeInterval;

/** Keeps what it is given; createWidget makes the widget that holds it all. */
public class G3MBuilder_Android {
	private final Context _context;
	private Planet _planet;
	private Color _backgroundColor;
	private final ArrayList<ICameraConstrainer> _cameraConstrainers = new ArrayList<ICameraConstrainer>();
	private final ArrayList<Renderer> _renderers = new ArrayList<Renderer>();
	private CameraRenderer _cameraRenderer;
	private final PlanetRendererBuilder _planetRendererBuilder = new PlanetRendererBuilder();
	private IStorage _storage;
	private IDownloader _downloader;

	public G3MBuilder_Android(Context context) {
		_context = context;
	}

	public void setPlanet(Planet planet) {
		_planet = planet;
	}

	public void setBackgroundColor(Color backgroundColor) {
		_backgroundColor = backgroundColor;
	}

	public void addCameraConstraint(ICameraConstrainer constrainer) {
		_cameraConstrainers.add(constrainer);
	}

	public void addRenderer(Renderer renderer) {
		_renderers.add(renderer);
	}

	public void setCameraRenderer(CameraRenderer cameraRenderer) {
		_cameraRenderer = cameraRenderer;
	}

	public PlanetRendererBuilder getPlanetRendererBuilder() {
		return _planetRendererBuilder;
	}

	public void setStorage(IStorage storage) {
		_storage = storage;
	}

	public void setDownloader(IDownloader downloader) {
		_downloader = downloader;
	}

	public G3MWidget_Android createWidget() {
		final IDownloader downloader = (_downloader != null) ? _downloader
				: new CachedDownloader(new Downloader_Android(8, TimeInterval.fromSeconds(10),
						TimeInterval.fromSeconds(20), _context), _storage, true);
		// With no planet set, this stub uses a flat Earth, whereas glob3's builder defaults to the
		// spherical Earth.
		final Planet planet = (_planet != null) ? _planet : Planet.createFlatEarth();
		final ThreadUtils_Android threadUtils = new ThreadUtils_Android();
		final G3MContext context = new G3MContext(threadUtils, downloader, planet);
		threadUtils.initialize(context);
		final G3MWidget widget = new G3MWidget(context, planet, _cameraConstrainers, _renderers,
				(_cameraRenderer != null) ? _cameraRenderer : new CameraRenderer(),
				_planetRendererBuilder.create(), (_backgroundColor != null) ? _backgroundColor : Color.black());
		return new G3MWidget_Android(_context, widget);
	}
}
