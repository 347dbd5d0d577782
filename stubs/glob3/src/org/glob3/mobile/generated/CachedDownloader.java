// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Answers images from the storage when stored (and not expired, or readExpired), otherwise downloads
 * them and stores their bytes once they are known to be images. file:// URLs and buffers are not
 * cached.
 */
public class CachedDownloader extends IDownloader {
	private final IDownloader _downloader;
	private final IStorage _storage;
	private final boolean _saveInBackground;
	private final ExecutorService _saver;

	public CachedDownloader(IDownloader downloader, IStorage storage, boolean saveInBackground) {
		_downloader = downloader;
		_storage = storage;
		_saveInBackground = saveInBackground;
		_saver = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				final Thread thread = new Thread(r, "CachedDownloader");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	@Override
	public void requestImage(final URL url, long priority, final TimeInterval timeToCache, boolean readExpired,
			final IImageDownloadListener listener, boolean deleteListener) {
		if (_storage == null || url.isFileProtocol()) {
			_downloader.requestImage(url, priority, timeToCache, readExpired, listener, deleteListener);
			return;
		}
		final IStorage.Entry entry = url._ignoreCache ? null : _storage.read(url);
		if (entry != null && (!entry._expired || readExpired)) {
			_downloader.requestImageFromBytes(url, entry._contents, entry._expired, listener);
			return;
		}
		_downloader.requestBuffer(url, priority, timeToCache, readExpired, new IBufferDownloadListener() {
			@Override
			public void onDownload(URL u, final byte[] buffer, boolean expired) {
				_downloader.requestImageFromBytes(url, buffer, false, new IImageDownloadListener() {
					@Override
					public void onDownload(URL u2, IImage image, boolean exp) {
						save(url, buffer, timeToCache);
						listener.onDownload(url, image, false);
					}

					@Override
					public void onError(URL u2) {
						listener.onError(url);
					}

					@Override
					public void onCancel(URL u2) {
						listener.onCancel(url);
					}

					@Override
					public void onCanceledDownload(URL u2, IImage image, boolean exp) {
					}
				});
			}

			@Override
			public void onError(URL u) {
				listener.onError(url);
			}

			@Override
			public void onCancel(URL u) {
				listener.onCancel(url);
			}
		}, true);
	}

	private void save(final URL url, final byte[] contents, final TimeInterval timeToCache) {
		if (!_saveInBackground) {
			_storage.save(url, contents, timeToCache);
			return;
		}
		_saver.execute(new Runnable() {
			@Override
			public void run() {
				_storage.save(url, contents, timeToCache);
			}
		});
	}

	@Override
	public void requestBuffer(URL url, long priority, TimeInterval timeToCache, boolean readExpired,
			IBufferDownloadListener listener, boolean deleteListener) {
		// Here buffers go straight to the wrapped downloader and never touch the storage. Glob3's
		// CachedDownloader also reads buffers from its storage and saves downloaded ones there.
		_downloader.requestBuffer(url, priority, timeToCache, readExpired, listener, deleteListener);
	}

	@Override
	public void requestImageFromBytes(URL url, byte[] contents, boolean expired, IImageDownloadListener listener) {
		_downloader.requestImageFromBytes(url, contents, expired, listener);
	}

	@Override
	public void stop() {
		_downloader.stop();
		if (_storage != null) {
			_saver.execute(new Runnable() {
				@Override
				public void run() {
					_storage.close();
				}
			});
		}
		_saver.shutdown();
	}
}
