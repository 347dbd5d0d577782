/*
 * Pre-fills a SQLite-backed image cache from a text file of URLs. createURLFile writes one path
 * per line to the internal and external files dirs. run later reads the external copy, builds a
 * cached downloader wrapped in a G3M widget, and requests every URL with one shared IDL listener.
 * IDL counts each finished request and, after the last one, destroys the widget and reports the
 * total and successful counts to the CacheFillerListener, if one was given.
 */
package com.garsano.exploragc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;

import org.glob3.mobile.generated.CachedDownloader;
import org.glob3.mobile.generated.IDownloader;
import org.glob3.mobile.generated.IImage;
import org.glob3.mobile.generated.IImageDownloadListener;
import org.glob3.mobile.generated.TimeInterval;
import org.glob3.mobile.generated.URL;
import org.glob3.mobile.specific.Downloader_Android;
import org.glob3.mobile.specific.G3MBuilder_Android;
import org.glob3.mobile.specific.G3MWidget_Android;
import org.glob3.mobile.specific.SQLiteStorage_Android;

public class CacheFiller{

	/**
	 * Tallies results for one run: onDownload counts a success, onError and onCancel count a
	 * finished failure, and onCanceledDownload counts nothing. For example, 3 URLs with 2
	 * downloads and 1 error reach _counter 3 and report done(3, 2).
	 */
	private class IDL
	extends
	IImageDownloadListener {

		private int                 _counter;
		private int                 _counterSucceded;
		private final int           _max;

		public IDL(final int nDownloads) {
			_counter = 0;
			_counterSucceded = 0;
			_max = nDownloads;
		}

		/**
		 * Used only with at least one URL; run reports an empty list as done(0, 0) itself.
		 */
		private void count() {
			_counter++;
			// Testing for equality rather than >= means the teardown fires at most once, when the
			// counted results reach _max.
			if (_max == _counter) {

				_widget.getG3MWidget().onDestroy();
				if (_listener != null){
					_listener.done(_max, _counterSucceded);
				}
			}
		}

		@Override
		public void onDownload(final URL url,
				final IImage image,
				final boolean expired) {
			System.out.println("YUHU " + url._path);
			_counterSucceded++;
			count();
		}

		@Override
		public void onError(final URL url) {
			count();
		}

		@Override
		public void onCancel(final URL url) {
			count();
		}

		@Override
		public void onCanceledDownload(final URL url,
				final IImage image,
				final boolean expired) {
		}

	}

	private final Context          _context;
	/**
	 * _widget and _cacheDownloader stay null until run finds at least one URL; _listener may be
	 * null and is checked before each call.
	 */
	CacheFillerListener            _listener;
	G3MWidget_Android              _widget;
	CachedDownloader               _cacheDownloader;

	public CacheFiller(final Context context,
			CacheFillerListener listener) {
		_context = context;
		_listener = listener;
	}

	public interface CacheFillerListener {
		public void done(int total,
				int succeded);
	}

	/**
	 * Reads the whole file from the external files dir and makes one URL per line. Returns null if
	 * the file is missing or unreadable, and run then reports done(0, 0), as for an empty file.
	 */
	private ArrayList<URL> readURLListFile(final String filename) {
		try{
			final ArrayList<URL> list = new ArrayList<URL>();
			File file = new File(_context.getApplicationContext().getExternalFilesDir("") + "/" + filename);
			InputStream in = new FileInputStream(file);
			System.out.println("URL FILE FIND " + in);
			final byte[] bytes = new byte[in.available()];
			in.read(bytes);
			in.close();
			final String urls = new String(bytes,"UTF-8");
			System.out.println("URL FILE TEXT = " + urls);
			final BufferedReader bufReader = new BufferedReader(new StringReader(urls));
			String line;
			// A file written by createURLFile as "p1\np2\n" yields two URLs, p1 and p2, because
			// readLine returns no empty line after the final newline.
			while ((line = bufReader.readLine()) != null){
				System.out.println(line);
				list.add(new URL(line));
			}
			return list;
		}catch(final FileNotFoundException e){
			System.out.println(e);
		}catch(final IOException e){
			System.out.println(e);
		}
		return null;
	}

	private void createCachedDownloader(final String cacheFile) {
		// The SQLite storage is opened with the cacheFile name, and the widget is built around the
		// cached downloader so that IDL can later destroy it through _widget.
		final SQLiteStorage_Android storage = new SQLiteStorage_Android(cacheFile, _context);
		final IDownloader downloader = new Downloader_Android(10, TimeInterval.fromSeconds(10), TimeInterval.fromSeconds(10), _context);
		_cacheDownloader = new CachedDownloader(downloader, storage, false);
		final G3MBuilder_Android builder = new G3MBuilder_Android(_context);
		builder.setDownloader(_cacheDownloader);
		_widget = builder.createWidget();
	}

	public void run(final String filename,
			final String cacheFile) {

		final ArrayList<URL> urls = readURLListFile(filename);
		if (urls != null && !urls.isEmpty())
			Log.e("URLS FICHEROS IMAGENES"," "+ urls.get(0)._path);
		if (urls != null && !urls.isEmpty()) {

			createCachedDownloader(cacheFile);

			// One IDL sized to the URL count is shared by every request, so done fires once as
			// many counted results as URLs have arrived.
			final IDL idl = new IDL(urls.size());
			for (final URL url : urls){
				System.out.println("URL " + url._path);
				_cacheDownloader.requestImage(url, 1000, TimeInterval.forever(), true, idl, false);
			}
		}else{ 
			if (_listener != null){
				_listener.done(0, 0); 
			} 
		}
	}

	/**
	 * Writes one path per line to both the internal files dir and the external files dir, where run
	 * reads it. A file that already exists is never overwritten, and write errors are only printed.
	 */
	public static void createURLFile(Context context,final String filename,final LinkedList<URL> urls){
		
		// The text is built before either write, so both files get the same content. An empty list
		// yields an empty file, which run treats like a missing one.
		String lines = "";
		for (final URL url : urls)
			lines += url._path + "\n";
		
		File file = new File(context.getFilesDir(), filename);  

        if(!file.exists()){                          
            try {
                FileOutputStream f = new FileOutputStream(file);
                f.write(lines.getBytes());
                f.close();
                System.out.println("URL FILE CREATED " + file.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        File externalFile = new File(context.getExternalFilesDir(""), filename);  

        if(!externalFile.exists()){                          
            try {
                FileOutputStream f = new FileOutputStream(externalFile);
                f.write(lines.getBytes());
                f.close();
                System.out.println("URL FILE CREATED " + externalFile.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}

}
