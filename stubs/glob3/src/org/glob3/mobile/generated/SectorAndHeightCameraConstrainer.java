// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

/** Puts the previous camera back when the next one leaves the sector or goes above the height. */
public class SectorAndHeightCameraConstrainer implements ICameraConstrainer {
	private final Sector _sector;
	private final double _maxHeight;

	public SectorAndHeightCameraConstrainer(Sector sector, double maxHeight) {
		_sector = sector;
		_maxHeight = maxHeight;
	}

	@Override
	public boolean onCameraChange(Planet planet, Camera previousCamera, Camera nextCamera) {
		final Geodetic3D position = nextCamera.getGeodeticPosition();
		if (position._height > _maxHeight || !_sector.contains(position.asGeodetic2D())) {
			nextCamera.copyFrom(previousCamera);
		}
		return true;
	}

	@Override
	public void dispose() {
	}
}
