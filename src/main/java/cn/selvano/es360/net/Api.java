/*
 * Sends an image and its page values to the upload address as a hand-built multipart/form-data
 * body over HttpURLConnection, and returns the response body as UTF-8 text. uploadFile writes the
 * parts in order: three text fields, then the file part labelled image/jpeg, then the closing
 * delimiter. field supplies each part's opening boundary line, write encodes text, and copy moves
 * the bytes. Any IOException, including a missing file or a refused connection, gives null.
 */
package cn.selvano.es360.net;

import cn.selvano.es360.Constants;
import cn.selvano.es360.widget.FileChooseDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Api {

	/**
	 * Every part opens with "--" plus this value, and the body ends with it followed by "--". It
	 * must match the boundary declared in the Content-Type header.
	 */
	private static final String BOUNDARY = "----SelvaNoEsBoundary";

	/** Posts the file with the meta as multipart/form-data; returns the site's answer, or null on failure. */
	public static String uploadFile(String path, FileChooseDialog.ImageMeta meta) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Constants.URL_UPLOAD_IMAGE).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			write(out, field("user_id") + "\r\n\r\n" + meta.user_id + "\r\n");
			write(out, field("image_id") + "\r\n\r\n" + meta.image_id + "\r\n");
			write(out, field("type") + "\r\n\r\n" + meta.type + "\r\n");
			File file = new File(path);
			write(out, field("file") + "; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
			copy(new FileInputStream(file), out);
			write(out, "\r\n--" + BOUNDARY + "--\r\n");
			// Closing the output ends the request body before the response is read.
			out.close();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			copy(conn.getInputStream(), answer);
			return answer.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String field(String name) {
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"";
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1. The input stream is closed either way;
			// the output is left open for the caller.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
