/*
 * Downloads a zipped panorama from the URL in the "path" intent extra, unpacks it and shows its
 * HTML page in a WebView. onCreate derives the file and folder names from the URL's last segment,
 * then starts DownloadFileAsync. Its onPostExecute starts LongOperation, whose onPostExecute calls
 * load360, so each step begins only after the previous one ends. A null result from either task
 * goes to fallo, which shows a message and closes the screen. The download dialog is held in a
 * field, and the unzip dialog in the shared DatosExploraGC.pDialog.
 */
package com.garsano.exploragc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.exploragc.dataModels.DatosExploraGC;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FotoPanoramica extends Activity{
	private WebView web;
	private TextView cabecera;
	private String ruta;
	private String titulo;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private String folder;
	private android.app.ProgressDialog mProgressDialog;
	private String zipFile;
	private Context mContext;
	private String unzipLocation;
	private String INPUT_ZIP_FILE;
	private String OUTPUT_FOLDER;
	private String MAIN_PATH;
	private String htmlFile;
	private Button volver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.foto_panoramica);
	   web = (WebView)findViewById(R.id.webView);
	   mContext = this;
	   // Cabecera del título
	   cabecera = (TextView)findViewById(R.id.cabeceraWebView);
	   Intent intent = getIntent();
	   ruta = intent.getStringExtra("path");
	   titulo = intent.getStringExtra("titulo");
	   cabecera.setText(titulo);
	   volver = (Button)findViewById(R.id.botonVolverPanoramica3D);
	   volver.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	   });
	   // Example: for ".../res/12_vista.zip", zipFile is "12_vista.zip", folder is "12_vista" and
	   // htmlFile is "vista.html". A last segment with no '.' makes lastIndexOf return -1, and
	   // substring then throws.
	   int startIndex = ruta.lastIndexOf("/");
	   zipFile = ruta.substring(startIndex + 1);
	   folder = zipFile.substring(0, zipFile.lastIndexOf('.'));
	   unzipLocation = getApplicationContext().getExternalFilesDir("")+File.separator+folder;
	   // The unzip task reads INPUT_ZIP_FILE and writes OUTPUT_FOLDER, both under this
	   // external-storage path.
	   MAIN_PATH = Environment.getExternalStorageDirectory() + "/ExploraGC/resources/";
	   OUTPUT_FOLDER = MAIN_PATH + folder + File.separator;
	   INPUT_ZIP_FILE = MAIN_PATH + zipFile;
	   // With no '_', indexOf gives -1, so the whole name is kept. replace swaps every "zip" in
	   // the name, not only the extension.
	   htmlFile = zipFile.substring(zipFile.indexOf("_") + 1);
	   htmlFile = htmlFile.replace("zip", "html");
	   descargarZip(ruta);
	}
	private void descargarZip(String url) {
	    new DownloadFileAsync().execute(url);
	}
	private void descomprimirZip() {
		new LongOperation().execute(zipFile,unzipLocation);
	}
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mContext);
		    mProgressDialog.setMessage(mContext.getString(R.string.downloadingfile));
		    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    mProgressDialog.setProgress(0);
		    mProgressDialog.setCancelable(false);
		    mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.setProgress(100);
			mProgressDialog.dismiss();
			// The zip did not arrive: there is nothing to unzip or show.
			if (result == null) {
				fallo();
				return;
			}
			descomprimirZip();
		}

		@Override
		protected String doInBackground(String... aurl) {
		    int count;
		    String nombreFichero = null;

		    try {
			  URL url = new URL(aurl[0]);
			  int startIndex = url.toString().lastIndexOf("/");
			  nombreFichero = url.toString().substring(startIndex + 1);
			  // A zip already on disk skips the request entirely. Returning the non-null name is
			  // what onPostExecute takes as success.
			  File fichero = new File(DatosExploraGC.path, zipFile);
			  if(!fichero.exists()) {
				  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				  // The credentials are sent as an HTTP Basic header: "Basic " followed by the
				  // Base64 of "user:password".
				  String userCredentials = "USERNAME:PASSWORD";
				  // NO_WRAP: DEFAULT ends the value with a line break, which a header value may not hold.
				  String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes("US-ASCII"), Base64.NO_WRAP); 
				  conn.setRequestProperty ("Authorization", basicAuth);
				  conn.setDoOutput(false);
				  conn.setRequestMethod("GET");
				  conn.connect();
				  int lenghtOfFile = conn.getContentLength();
				  Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
				  InputStream input = conn.getInputStream();
				  FileOutputStream output = new FileOutputStream(fichero);
				  try {
					  byte data[] = new byte[1024];
					  int total = 0;
					  while ((count = input.read(data)) > 0) {
						output.write(data, 0, count);
						// Progress is reported for the bytes received before this chunk
						publishProgress(""+(total*100/lenghtOfFile));
						total += count;
					  }
					  output.flush();
				  } catch (IOException e) {
					  // A partial file would be taken as downloaded and never fetched again.
					  fichero.delete();
					  throw e;
				  } finally {
					  output.close();
					  input.close();
					  conn.disconnect();
				  }
			  }
			  return nombreFichero;
		    } catch (MalformedURLException e) {
			  e.printStackTrace();
		    } catch (FileNotFoundException e) {
			  e.printStackTrace();
		    } catch (IOException e) {
			  e.printStackTrace();
		    }
		    // Every caught failure ends here, and the null result leads onPostExecute to call
		    // fallo.
		    return null;
		}
		/**
		 * Runs on the UI thread. Each value is the percentage string built in doInBackground,
		 * parsed back to an int for the bar.
		 */
		protected void onProgressUpdate(String... progress) {
             Log.d("ANDRO_ASYNC",progress[0]);
             mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
	}
	
	private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            File f = new File(OUTPUT_FOLDER);
            try {
	            // An existing output folder counts as already unpacked, so a second visit shows
	            // the page without unzipping.
	            if(!f.exists())
	            	unzip(new File(INPUT_ZIP_FILE), new File(OUTPUT_FOLDER));
            	} catch (IOException e) {
				e.printStackTrace();
				// A broken zip and its partial folder would block any retry: both go, so the next
				// tap downloads and unzips again.
				borrar(f);
				new File(INPUT_ZIP_FILE).delete();
				return null;
			}
            return OUTPUT_FOLDER;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is dismissed before the result is checked, so it closes on both success
            // and failure.
            DatosExploraGC.pDialog.dismiss();
            if (result == null) {
            	fallo();
            	return;
            }
            load360();
        }

        @Override
        protected void onPreExecute() {
        	DatosExploraGC.pDialog = new ProgressDialog(mContext);
        	DatosExploraGC.pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
   		    DatosExploraGC.pDialog.setMessage(mContext.getString(R.string.descomprimiendo));
   		    DatosExploraGC.pDialog.setCanceledOnTouchOutside(false);
   		    DatosExploraGC.pDialog.setCancelable(false);
        	DatosExploraGC.pDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) { 
        }
    }
	/**
	 * Reads entries one by one from the archive stream. Each entry is resolved against location
	 * and checked by canonical path, its directory is created, and file contents are copied with
	 * an 8 KB buffer. The first bad entry throws IOException and leaves earlier entries already
	 * written.
	 */
	public static void unzip(File file, File location) throws IOException {
		  int size;
		  byte[] buffer = new byte[8192];

		  String canonicalLocation = location.getCanonicalPath();
		  
		  ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));

		  try {
		    ZipEntry zipEntry = null;
		    while ((zipEntry = zipInput.getNextEntry()) != null) {
		       File unzipFile = new File(location, zipEntry.getName());
		       // Reject entries that would be written outside the target directory
		       String canonicalEntry = unzipFile.getCanonicalPath();
		       // The separator suffix matters: with target "/a/b", a path of "/a/bc/f" passes a
		       // plain startsWith check but is rejected here. For example, an entry named "../x"
		       // resolves outside the target and throws.
		       if (!canonicalEntry.equals(canonicalLocation) && !canonicalEntry.startsWith(canonicalLocation + File.separator))
		           throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
		       // Files are often listed without their own directory entry, so the parent folder is
		       // created as each file is met.
		       File dir = zipEntry.isDirectory() ? unzipFile : unzipFile.getParentFile();
		           if (!dir.isDirectory() && !dir.mkdirs()) throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
		           if(!zipEntry.isDirectory()) {
			            FileOutputStream out = new FileOutputStream(unzipFile);
					       try {
					            // read returns -1 at the end of the current entry, not of the
					            // whole archive, so the loop copies exactly one file.
					            while ((size = zipInput.read(buffer)) != -1)
					               out.write(buffer, 0, size);
					       }
					       finally {
					            out.close();
					       }
		           }
		    }
		  } finally {
		    zipInput.close();
		  }
	}
	// Deletes a file, or a folder with all it holds.
	private static void borrar(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion so
		// that only delete runs.
		File[] hijos = f.listFiles();
		if (hijos != null)
			for (File hijo : hijos)
				borrar(hijo);
		f.delete();
	}
	// The page can't be shown: say so and go back to the list, where a new tap tries again.
	private void fallo() {
		Toast.makeText(mContext, getString(R.string.noConnection), Toast.LENGTH_LONG).show();
		finish();
	}
	private void load360(){
		  web.loadUrl("file://" + OUTPUT_FOLDER + htmlFile);
		  web.getSettings().setAllowFileAccess(true);
		  web.getSettings().setAllowFileAccessFromFileURLs(true);
		  web.getSettings().setBlockNetworkLoads(false);
		  web.getSettings().setBlockNetworkImage(false);
		  web.getSettings().setJavaScriptEnabled(true);
		  web.getSettings().setSaveFormData(true);
		  web.getSettings().setBuiltInZoomControls(true);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press, not just back, closes the screen. The event is still passed to the
		// superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			finish();
		return super.onKeyDown(keyCode, event);
	}
}
