// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class Camera {
	private Geodetic3D _position = new Geodetic3D(Angle.fromDegrees(0), Angle.fromDegrees(0), 10000000);
	private Angle _heading = Angle.fromDegrees(0);
	private Angle _pitch = Angle.fromDegrees(-90);
	private int _width;
	private int _height;

	public Angle getPitch() {
		return _pitch;
	}

	public Angle getHeading() {
		return _heading;
	}

	public Geodetic3D getGeodeticPosition() {
		return _position;
	}

	public int getViewPortWidth() {
		return _width;
	}

	public int getViewPortHeight() {
		return _height;
	}

	public void copyFrom(Camera that) {
		_position = that._position;
		_heading = that._heading;
		_pitch = that._pitch;
		_width = that._width;
		_height = that._height;
	}

	public void setGeodeticPosition(Geodetic3D position) {
		_position = position;
	}

	public void setHeading(Angle heading) {
		_heading = heading;
	}

	public void setPitch(Angle pitch) {
		_pitch = pitch;
	}

	public void resizeViewport(int width, int height) {
		_width = width;
		_height = height;
	}
}
