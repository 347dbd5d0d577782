// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads a .bil grid: extent._y rows of extent._x 16-bit signed little-endian heights in metres, row
 * by row from north to south, each row from west to east, covering the sector (corner samples on the
 * sector edges). The file is fetched through the widget's downloader once the widget exists.
 */
public class SingleBilElevationDataProvider extends ElevationDataProvider {
	private final URL _bilUrl;
	private final Sector _sector;
	private final Vector2I _extent;
	private G3MContext _context;
	private ShortBuffer _grid;
	/** The context whose downloader is reading the file, or null. */
	private G3MContext _loadingContext;
	private final ArrayList<Request> _pending = new ArrayList<Request>();

	private static class Request {
		final Sector _sector;
		final Vector2I _extent;
		final IElevationDataListener _listener;
		final boolean _autodelete;

		Request(Sector sector, Vector2I extent, IElevationDataListener listener, boolean autodelete) {
			_sector = sector;
			_extent = extent;
			_listener = listener;
			_autodelete = autodelete;
		}
	}

	public SingleBilElevationDataProvider(URL bilUrl, Sector sector, Vector2I extent) {
		_bilUrl = bilUrl;
		_sector = sector;
		_extent = extent;
	}

	@Override
	public List<Sector> getSectors() {
		return Collections.singletonList(_sector);
	}

	@Override
	public void initialize(G3MContext context) {
		_context = context;
		load();
	}

	@Override
	public boolean isReadyToRender() {
		return _grid != null;
	}

	@Override
	public void requestElevationData(Sector sector, Vector2I extent, IElevationDataListener listener,
			boolean autodelete) {
		final Request request = new Request(sector, extent, listener, autodelete);
		if (_grid != null) {
			_context.getThreadUtils().invokeInRendererThread(new GTask() {
				@Override
				public void run(G3MContext context) {
					answer(request);
				}
			}, true);
		} else {
			_pending.add(request);
			load();
		}
	}

	/** A new context (a new widget) starts a new read even if an older one never answered. */
	private void load() {
		if (_grid != null || _context == null || _loadingContext == _context) {
			return;
		}
		final G3MContext loadingContext = _context;
		_loadingContext = loadingContext;
		loadingContext.getDownloader().requestBuffer(_bilUrl, 1000000, TimeInterval.fromDays(30), true,
				new IBufferDownloadListener() {
					@Override
					public void onDownload(URL url, byte[] buffer, boolean expired) {
						final boolean current = loaded(loadingContext);
						if (_grid != null) {
							return;
						}
						if (buffer.length < 2L * _extent._x * _extent._y) {
							if (!current) {
								return;
							}
							ILogger.instance().logInfo("BIL " + url + ": " + buffer.length + " bytes, less than "
									+ _extent._x + "x" + _extent._y + " heights");
							endPending(false);
							return;
						}
						_grid = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
						for (final Request request : takePending()) {
							answer(request);
						}
					}

					@Override
					public void onError(URL url) {
						if (loaded(loadingContext)) {
							endPending(false);
						}
					}

					@Override
					public void onCancel(URL url) {
						if (loaded(loadingContext)) {
							endPending(true);
						}
					}
				}, true);
	}

	/** Ends the read; false when a newer read has taken its place. */
	private boolean loaded(G3MContext loadingContext) {
		if (_loadingContext != loadingContext) {
			return false;
		}
		_loadingContext = null;
		return true;
	}

	private ArrayList<Request> takePending() {
		final ArrayList<Request> requests = new ArrayList<Request>(_pending);
		_pending.clear();
		return requests;
	}

	private void endPending(boolean cancelled) {
		for (final Request request : takePending()) {
			if (cancelled) {
				request._listener.onCancel(request._sector, request._extent);
			} else {
				request._listener.onError(request._sector, request._extent);
			}
			if (request._autodelete) {
				request._listener.dispose();
			}
		}
	}

	private void answer(Request request) {
		request._listener.onData(request._sector, request._extent, new BilElevationData(request._sector));
		if (request._autodelete) {
			request._listener.dispose();
		}
	}

	/** The grid seen through the requested sector, bilinearly interpolated. */
	private class BilElevationData extends ElevationData {
		private final Sector _requested;

		BilElevationData(Sector requested) {
			_requested = requested;
		}

		@Override
		public double getElevationAt(Geodetic2D position) {
			if (!_requested.contains(position) || !_sector.contains(position)) {
				return Double.NaN;
			}
			final int width = _extent._x;
			final int height = _extent._y;
			final double u = (position._longitude._degrees - _sector._lower._longitude._degrees)
					/ _sector.deltaLongitudeDegrees() * (width - 1);
			final double v = (_sector._upper._latitude._degrees - position._latitude._degrees)
					/ _sector.deltaLatitudeDegrees() * (height - 1);
			final int x0 = (int) Math.floor(u);
			final int y0 = (int) Math.floor(v);
			final int x1 = Math.min(x0 + 1, width - 1);
			final int y1 = Math.min(y0 + 1, height - 1);
			final double fx = u - x0;
			final double fy = v - y0;
			final double top = _grid.get(y0 * width + x0) * (1 - fx) + _grid.get(y0 * width + x1) * fx;
			final double bottom = _grid.get(y1 * width + x0) * (1 - fx) + _grid.get(y1 * width + x1) * fx;
			return top * (1 - fy) + bottom * fy;
		}
	}
}
