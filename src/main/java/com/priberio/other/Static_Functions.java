/*
 * Sends a JSON body in a blocking POST and reads the whole reply as UTF-8. Any exception is logged
 * and turned into null, so callers must check for null. Because it blocks, it has to run off the
 * main thread.
 */
package com.priberio.other;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Static_Functions {
	/**
	 * POSTs param as UTF-8 JSON to url and returns the response body, or null when the request
	 * fails.
	 */
	public static String getConnectNetData(String url, JSONObject param) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// The body is written and its stream closed before getInputStream, which sends the
			// request and waits for the reply.
			OutputStream out = conn.getOutputStream();
			out.write(param.toString().getBytes("UTF-8"));
			out.close();

			// For statuses of 400 and above this throws, so the catch returns null.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.i("com.priberio.apppayment", "getConnectNetData: " + e);
			return null;
		} finally {
			// This runs on both the success and failure paths and releases the connection.
			if (conn != null)
				conn.disconnect();
		}
	}
}
