// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks every added provider that touches the requested sector and answers once all have answered;
 * a height comes from the first provider (in the order added) that has one there.
 */
public class CompositeElevationDataProvider extends ElevationDataProvider {
	private final ArrayList<ElevationDataProvider> _providers = new ArrayList<ElevationDataProvider>();

	public CompositeElevationDataProvider() {
	}

	public void addElevationDataProvider(ElevationDataProvider provider) {
		_providers.add(provider);
	}

	@Override
	public List<Sector> getSectors() {
		final ArrayList<Sector> sectors = new ArrayList<Sector>();
		for (final ElevationDataProvider provider : _providers) {
			sectors.addAll(provider.getSectors());
		}
		return sectors;
	}

	@Override
	public void initialize(G3MContext context) {
		for (final ElevationDataProvider provider : _providers) {
			provider.initialize(context);
		}
	}

	@Override
	public boolean isReadyToRender() {
		for (final ElevationDataProvider provider : _providers) {
			if (!provider.isReadyToRender()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void requestElevationData(final Sector sector, final Vector2I extent,
			final IElevationDataListener listener, final boolean autodelete) {
		final ArrayList<ElevationDataProvider> asked = new ArrayList<ElevationDataProvider>();
		for (final ElevationDataProvider provider : _providers) {
			for (final Sector s : provider.getSectors()) {
				if (s.touchesWith(sector)) {
					asked.add(provider);
					break;
				}
			}
		}
		if (asked.isEmpty()) {
			listener.onError(sector, extent);
			if (autodelete) {
				listener.dispose();
			}
			return;
		}
		final ElevationData[] answers = new ElevationData[asked.size()];
		final int[] missing = { asked.size() };
		final boolean[] cancelled = { false };
		for (int i = 0; i < asked.size(); i++) {
			final int index = i;
			asked.get(i).requestElevationData(sector, extent, new IElevationDataListener() {
				@Override
				public void onData(Sector s, Vector2I e, ElevationData elevationData) {
					answers[index] = elevationData;
					answered();
				}

				@Override
				public void onError(Sector s, Vector2I e) {
					answered();
				}

				@Override
				public void onCancel(Sector s, Vector2I e) {
					cancelled[0] = true;
					answered();
				}

				@Override
				public void dispose() {
				}

				private void answered() {
					missing[0]--;
					if (missing[0] > 0) {
						return;
					}
					final ArrayList<ElevationData> data = new ArrayList<ElevationData>();
					for (final ElevationData d : answers) {
						if (d != null) {
							data.add(d);
						}
					}
					if (!data.isEmpty()) {
						listener.onData(sector, extent, new CompositeElevationData(data));
					} else if (cancelled[0]) {
						listener.onCancel(sector, extent);
					} else {
						listener.onError(sector, extent);
					}
					if (autodelete) {
						listener.dispose();
					}
				}
			}, true);
		}
	}

	private static class CompositeElevationData extends ElevationData {
		private final List<ElevationData> _data;

		CompositeElevationData(List<ElevationData> data) {
			_data = data;
		}

		@Override
		public double getElevationAt(Geodetic2D position) {
			for (final ElevationData d : _data) {
				final double height = d.getElevationAt(position);
				if (!Double.isNaN(height)) {
					return height;
				}
			}
			return Double.NaN;
		}
	}
}
