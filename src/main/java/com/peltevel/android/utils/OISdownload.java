/*
 * Downloads one URL on a background thread into the root of external storage, naming the file
 * after the last path segment. An optional progress dialog is shown before the transfer, fed
 * percentages during it and dismissed afterwards. Errors are only logged, and the task always
 * yields null.
 */
package com.peltevel.android.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class OISdownload extends AsyncTask<String, Integer, String> {

	ProgressDialog progressDialog;

	public OISdownload(ProgressDialog progressDialog){
		super();
		this.progressDialog = progressDialog;
		
	}
	
	@Override
	protected String doInBackground(String... params) {
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(params[0]);
			URLConnection connection = url.openConnection();
			connection.connect();
			int fileLength = connection.getContentLength();
			input = new BufferedInputStream(url.openStream());
            String fileName = params[0].substring(params[0].lastIndexOf("/") +1); 
            output = new FileOutputStream(Environment.getExternalStorageDirectory() +"/" + fileName);
            byte data[] = new byte[1024];
            // A long counter keeps total * 100 from overflowing int on files above about 21 MB.
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Progress is reported only when the server sent a length; e.g. 512 of 2048 bytes
                // gives 25.
                if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
		} catch (Exception e) {
			OISlog.e(e.getLocalizedMessage());
		} finally {
			// Repeats the closes so the streams are released when the loop throws; close errors
			// are ignored.
			try { if (output != null) output.close(); } catch (IOException ignored) { }
			try { if (input != null) input.close(); } catch (IOException ignored) { }
		}
		return null;
	}
	 
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog!=null) progressDialog.show();
    }
	
	@Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (progressDialog!=null) progressDialog.setProgress(progress[0]);
	}
	
	@Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (progressDialog!=null) progressDialog.dismiss();
	}
}
