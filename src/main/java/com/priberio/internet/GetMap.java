/*
 * Downloads two static map images centred on a latitude/longitude pair with a red marker, off the
 * UI thread, and hands both bitmaps to a TransSuccess callback. doInBackground fills photoBitmap
 * and then uploadBm, and onPostExecute passes them on from the UI thread. Once the receiver no
 * longer needs the images, releaseSrc recycles them.
 */
package com.priberio.internet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.priberio.api.TransSuccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GetMap extends AsyncTask<Integer, Integer, Integer>{
	/**
	 * Public and static, so every GetMap instance builds its request URLs from whatever base this
	 * field holds when the task runs.
	 */
	public static String mapUrl = "http://maps.google.com/";
	/**
	 * photoBitmap is the image at the caller's size and uploadBm the fixed 300x98 one; either
	 * stays null when its request fails.
	 */
	private Bitmap photoBitmap, uploadBm;
	private double dLat, dLng;
	private TransSuccess transSuccess;
	private int mapWidth, mapHeight;
	public GetMap(TransSuccess trans, double Lat, double Lng, int width, int height){
		
		this.transSuccess = trans;
		dLat = Lat;
		dLng = Lng;
		this.mapWidth = width;
		this.mapHeight = height;
	}
	
	/**
	 * Skips any bitmap that is null or already recycled, so calling this twice is harmless; the
	 * bitmaps must not be drawn after this.
	 */
	public void releaseSrc() {
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
        	
        	photoBitmap.recycle();
        	photoBitmap = null;
        }
        if (uploadBm != null && !uploadBm.isRecycled()) {
        	
        	uploadBm.recycle();
        	uploadBm = null;
        }
	}
		
	protected void onPostExecute(Integer result) {
		if (result != null) {
	        switch (result) {
				case 0:
					// The caller-sized bitmap comes first and the fixed-size one second; either
					// may be null.
					transSuccess.GetMap(photoBitmap, uploadBm);
					break;
				}
		}else
			Log.i("ErrorMessage", "GetMap---result == null");
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		
		try {
			// For width 600 and height 400 this asks for size=600x400 at zoom 15, with the marker
			// at the same point as the centre.
			URL url = new URL(mapUrl + "maps/api/staticmap?hl=zh-TW&"
					+ "center=" + dLat + "," + dLng + "&zoom=15&" + "size=" + mapWidth + "x" + mapHeight + "&markers=size:mid|color:red|" + dLat + "," + dLng + "&sensor=false&language=zh-TW");
			
			// Open a connection to that URL.
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = httpConn.getInputStream();				
				// Decoding yields null when the body is not an image, and a non-200 response skips
				// decoding, so in both cases the field keeps its previous value.
				photoBitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();

			}
		
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			Log.i("com.priberio.apppayment", e1.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("com.priberio.apppayment", e.getMessage());
		}
		
		// Runs even when the first request failed, because each request has its own try block.
		try {
			URL url = new URL(mapUrl + "maps/api/staticmap?hl=zh-TW&"
					+ "center=" + dLat + "," + dLng + "&zoom=14&" + "size=" + 300 + "x" + 98 + "&markers=size:mid|color:red|" + dLat + "," + dLng + "&sensor=false&language=zh-TW");
			
			// Open a connection to that URL.
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = httpConn.getInputStream();				
				uploadBm = BitmapFactory.decodeStream(inputStream);
				inputStream.close();

			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			Log.i("com.priberio.apppayment", e1.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("com.priberio.apppayment", e.getMessage());
		}

		// Always returns 0, so the callback fires after every run, however many images arrived.
		return 0;
	}
	
}
