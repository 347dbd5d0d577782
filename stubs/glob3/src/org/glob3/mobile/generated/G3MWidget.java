// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what the builder was given. Every camera change, and every frame, calls the camera
 * constrainers with (current camera, next camera) and then makes the next camera current.
 */
public class G3MWidget {
	private final G3MContext _context;
	private final Planet _planet;
	private final ArrayList<ICameraConstrainer> _cameraConstrainers;
	private final ArrayList<Renderer> _renderers;
	private final CameraRenderer _cameraRenderer;
	private final PlanetRenderer _planetRenderer;
	private final Color _backgroundColor;
	private final Camera _currentCamera = new Camera();
	private final Camera _nextCamera = new Camera();
	private boolean _destroyed;

	public G3MWidget(G3MContext context, Planet planet, List<ICameraConstrainer> cameraConstrainers,
			List<Renderer> renderers, CameraRenderer cameraRenderer, PlanetRenderer planetRenderer,
			Color backgroundColor) {
		_context = context;
		_planet = planet;
		_cameraConstrainers = new ArrayList<ICameraConstrainer>(cameraConstrainers);
		_renderers = new ArrayList<Renderer>(renderers);
		_cameraRenderer = cameraRenderer;
		_planetRenderer = planetRenderer;
		_backgroundColor = backgroundColor;
		_planetRenderer.initialize(context);
	}

	public G3MContext getG3MContext() {
		return _context;
	}

	public PlanetRenderer getPlanetRenderer() {
		return _planetRenderer;
	}

	public List<Renderer> getRenderers() {
		return _renderers;
	}

	public Color getBackgroundColor() {
		return _backgroundColor;
	}

	public Camera getCurrentCamera() {
		return _currentCamera;
	}

	public Camera getNextCamera() {
		return _nextCamera;
	}

	public void setCameraPosition(Geodetic3D position) {
		_nextCamera.setGeodeticPosition(position);
		applyCameraConstrainers();
	}

	public void setCameraHeading(Angle heading) {
		_nextCamera.setHeading(heading);
		applyCameraConstrainers();
	}

	public void setCameraPitch(Angle pitch) {
		_nextCamera.setPitch(pitch);
		applyCameraConstrainers();
	}

	/** Nothing is drawn, so the camera takes the final values at once. */
	public void setAnimatedCameraPosition(TimeInterval interval, Geodetic3D position, Angle heading, Angle pitch) {
		_nextCamera.setGeodeticPosition(position);
		_nextCamera.setHeading(heading);
		_nextCamera.setPitch(pitch);
		applyCameraConstrainers();
	}

	/** One frame of the given viewport size. */
	public void onFrame(int viewportWidth, int viewportHeight) {
		if (_destroyed) {
			return;
		}
		_currentCamera.resizeViewport(viewportWidth, viewportHeight);
		_nextCamera.resizeViewport(viewportWidth, viewportHeight);
		_planetRenderer.render(viewportWidth, viewportHeight);
		applyCameraConstrainers();
	}

	private void applyCameraConstrainers() {
		for (final ICameraConstrainer constrainer : new ArrayList<ICameraConstrainer>(_cameraConstrainers)) {
			constrainer.onCameraChange(_planet, _currentCamera, _nextCamera);
		}
		_currentCamera.copyFrom(_nextCamera);
	}

	public boolean isDestroyed() {
		return _destroyed;
	}

	/** Stops the frames and the downloader (pending downloads end in onCancel). */
	public void onDestroy() {
		if (_destroyed) {
			return;
		}
		_destroyed = true;
		_context.getDownloader().stop();
	}
}
