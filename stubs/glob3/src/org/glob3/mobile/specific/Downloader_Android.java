// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.specific;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.glob3.mobile.generated.IBufferDownloadListener;
import org.glob3.mobile.generated.IDownloader;
import org.glob3.mobile.generated.IImageDownloadListener;
import org.glob3.mobile.generated.TimeInterval;
import org.glob3.mobile.generated.URL;

/**
 * Fetches http(s) URLs and file:// URLs (an existing file by its absolute path, otherwise the asset of
 * that name) on up to maxConcurrent background threads. Each request ends in exactly one listener
 * call, posted to the main looper.
 */
public class Downloader_Android extends IDownloader {
	private final int _connectTimeout;
	private final int _readTimeout;
	private final Context _context;
	private final ExecutorService _executor;
	private final HashSet<Request> _pending = new HashSet<Request>();
	private boolean _stopped;

	private class Request {
		private final AtomicBoolean _ended = new AtomicBoolean(false);
		private final Runnable _onCancel;

		Request(Runnable onCancel) {
			_onCancel = onCancel;
		}

		void end(Runnable call) {
			if (_ended.compareAndSet(false, true)) {
				synchronized (_pending) {
					_pending.remove(this);
				}
				new Handler(Looper.getMainLooper()).post(call);
			}
		}

		void cancel() {
			end(_onCancel);
		}
	}

	public Downloader_Android(int maxConcurrentOperationCount, TimeInterval connectTimeout,
			TimeInterval readTimeout, Context context) {
		_connectTimeout = (int) Math.min(Integer.MAX_VALUE, connectTimeout.milliseconds());
		_readTimeout = (int) Math.min(Integer.MAX_VALUE, readTimeout.milliseconds());
		_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		_executor = Executors.newFixedThreadPool(Math.max(1, maxConcurrentOperationCount), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				final Thread thread = new Thread(r, "Downloader_Android");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/** Starts the work unless stopped; a stopped downloader cancels the request. */
	private void start(final Request request, final Runnable work) {
		synchronized (_pending) {
			if (!_stopped) {
				_pending.add(request);
				_executor.execute(work);
				return;
			}
		}
		request.cancel();
	}

	/**
	 * The priority, timeToCache, readExpired and deleteListener arguments of all three request
	 * methods are ignored, and jobs run in arrival order on the fixed pool, unlike glob3, whose
	 * downloader serves higher priorities first.
	 */
	@Override
	public void requestBuffer(final URL url, long priority, TimeInterval timeToCache, boolean readExpired,
			final IBufferDownloadListener listener, boolean deleteListener) {
		final Request request = new Request(new Runnable() {
			@Override
			public void run() {
				listener.onCancel(url);
			}
		});
		start(request, new Runnable() {
			@Override
			public void run() {
				try {
					final byte[] buffer = fetch(url);
					request.end(new Runnable() {
						@Override
						public void run() {
							listener.onDownload(url, buffer, false);
						}
					});
				} catch (IOException e) {
					Log.e("Downloader_Android", url + " " + e);
					request.end(new Runnable() {
						@Override
						public void run() {
							listener.onError(url);
						}
					});
				}
			}
		});
	}

	@Override
	public void requestImage(final URL url, long priority, TimeInterval timeToCache, boolean readExpired,
			final IImageDownloadListener listener, boolean deleteListener) {
		final Request request = imageRequest(url, listener);
		start(request, new Runnable() {
			@Override
			public void run() {
				byte[] contents = null;
				try {
					contents = fetch(url);
				} catch (IOException e) {
					Log.e("Downloader_Android", url + " " + e);
				}
				answerImage(request, url, contents, false, listener);
			}
		});
	}

	@Override
	public void requestImageFromBytes(final URL url, final byte[] contents, final boolean expired,
			final IImageDownloadListener listener) {
		final Request request = imageRequest(url, listener);
		start(request, new Runnable() {
			@Override
			public void run() {
				answerImage(request, url, contents, expired, listener);
			}
		});
	}

	private Request imageRequest(final URL url, final IImageDownloadListener listener) {
		return new Request(new Runnable() {
			@Override
			public void run() {
				listener.onCancel(url);
			}
		});
	}

	private void answerImage(Request request, final URL url, byte[] contents, final boolean expired,
			final IImageDownloadListener listener) {
		final Bitmap bitmap = (contents == null) ? null : BitmapFactory.decodeByteArray(contents, 0, contents.length);
		if (bitmap == null) {
			request.end(new Runnable() {
				@Override
				public void run() {
					listener.onError(url);
				}
			});
			return;
		}
		request.end(new Runnable() {
			@Override
			public void run() {
				listener.onDownload(url, new Image_Android(bitmap), expired);
			}
		});
	}

	private byte[] fetch(URL url) throws IOException {
		final String path = url._path;
		if (path == null) {
			throw new IOException("no URL");
		}
		if (path.startsWith("file://")) {
			final String name = path.substring("file://".length());
			final File file = new File(name);
			final InputStream in = file.isFile() ? new FileInputStream(file)
					: _context.getAssets().open(name.startsWith("/") ? name.substring(1) : name);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		}
		if (!path.startsWith("http://") && !path.startsWith("https://")) {
			throw new IOException("unsupported URL " + path);
		}
		final HttpURLConnection connection = (HttpURLConnection) new java.net.URL(path).openConnection();
		try {
			connection.setConnectTimeout(_connectTimeout);
			connection.setReadTimeout(_readTimeout);
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			final InputStream in = connection.getInputStream();
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) > 0) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}

	@Override
	public void stop() {
		final ArrayList<Request> pending;
		synchronized (_pending) {
			_stopped = true;
			pending = new ArrayList<Request>(_pending);
		}
		_executor.shutdownNow();
		for (final Request request : pending) {
			request.cancel();
		}
	}
}
