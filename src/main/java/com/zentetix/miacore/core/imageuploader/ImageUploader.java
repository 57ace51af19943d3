package com.zentetix.miacore.core.imageuploader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one photo to the backend's storeimage.php as multipart/form-data: the fields platform,
 * userid, folder, name, uniqueid, type and token, and the image file as "image". The server
 * answers JSON; a "code" other than 200 (or an error status) is a refusal.
 */
public class ImageUploader {

	public interface ProgressListener {
		void onProgress(int percent);
	}

	private static final String BOUNDARY = "----miaimageupload";
	private static final String CRLF = "\r\n";

	private final String url;
	private final String contentType;
	private final String platform;
	private final String userId;
	private final String folder;
	private final String name;
	private final String uniqueId;
	private final String type;
	private final String token;

	/**
	 * @param url the storeimage.php address
	 * @param contentType multipart/form-data
	 * @param platform "android"
	 * @param userId the app id (R.string.user_id)
	 * @param folder where the server stores the photo ("usergallery")
	 * @param name the photo's name
	 * @param uniqueId the uniqueid of the item the photo belongs to
	 * @param type the kind of that item ("events", "services", "poi")
	 * @param token the user's session token
	 */
	public ImageUploader(String url, String contentType, String platform, String userId, String folder, String name,
			String uniqueId, String type, String token) {
		this.url = url;
		this.contentType = contentType;
		this.platform = platform;
		this.userId = userId;
		this.folder = folder;
		this.name = name;
		this.uniqueId = uniqueId;
		this.type = type;
		this.token = token;
	}

	/**
	 * Uploads image; true when the server accepted it.
	 *
	 * @throws IOException when it could not be sent
	 */
	public boolean upload(File image, ProgressListener progress) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("Content-Type", contentType + "; boundary=" + BOUNDARY);
			java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(head);
			field(out, "platform", platform);
			field(out, "userid", userId);
			field(out, "folder", folder);
			field(out, "name", name);
			field(out, "uniqueid", uniqueId);
			field(out, "type", type);
			field(out, "token", token);
			out.writeBytes("--" + BOUNDARY + CRLF);
			out.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"" + name + ".jpg\"" + CRLF);
			out.writeBytes("Content-Type: image/jpeg" + CRLF + CRLF);
			out.flush();
			String tail = CRLF + "--" + BOUNDARY + "--" + CRLF;
			connection.setFixedLengthStreamingMode(head.size() + image.length() + tail.length());
			out = new DataOutputStream(connection.getOutputStream());
			head.writeTo(out);
			copy(image, out, progress);
			out.writeBytes(tail);
			out.flush();
			out.close();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = connection.getInputStream();
			String body;
			try {
				body = new String(readAll(in), "UTF-8");
			} finally {
				in.close();
			}
			return accepted(body);
		} finally {
			connection.disconnect();
		}
	}

	/** A reply without an error: no "code", or code 200. */
	static boolean accepted(String body) {
		try {
			org.json.JSONObject json = new org.json.JSONObject(body);
			return !json.has("code") || json.optInt("code") == 200;
		} catch (Exception e) {
			return false;
		}
	}

	private static void field(DataOutputStream out, String key, String value) throws IOException {
		out.writeBytes("--" + BOUNDARY + CRLF);
		out.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + CRLF + CRLF);
		out.write((value == null ? "" : value).getBytes("UTF-8"));
		out.writeBytes(CRLF);
	}

	private static void copy(File file, OutputStream out, ProgressListener progress) throws IOException {
		long total = Math.max(1, file.length());
		long sent = 0;
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				sent += read;
				if (progress != null) {
					progress.onProgress((int) (sent * 100 / total));
				}
			}
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
