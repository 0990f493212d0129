/*
 * Sends one image upload as a multipart/form-data body and reads the reply as a string through
 * StringRequest. getBodyContentType and getBody must use the same BOUNDARY, because the header
 * tells the server which delimiter splits the body. getBody writes one text part per entry of
 * mParams, then the file part holding mData, then the closing delimiter. Strings are encoded as
 * UTF-8 and the image bytes are copied in unchanged.
 */
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Uploads one image as multipart/form-data: each param is a text part, and the image is the part
 * named "file" with the given file name (content type image/jpeg). The answer is read as a string.
 */
public class ImageUploadRequest extends StringRequest {

	/**
	 * Fixed delimiter that starts every part and closes the body. It is also sent in the
	 * Content-Type header.
	 */
	private static final String BOUNDARY = "----FMImageUploadBoundary7MA4YWxkTrZu0gW";

	private final Map<String, String> mParams;
	private final String mFileName;
	private final byte[] mData;

	public ImageUploadRequest(int method, String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener, Map<String, String> params, String fileName,
			byte[] data) {
		super(method, url, listener, errorListener);
		mParams = params;
		mFileName = fileName;
		mData = data;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : mParams.entrySet()) {
			// Each text part follows the pattern --BOUNDARY, a CRLF, the disposition header, a
			// blank line, then the value and a CRLF. For example, the entry a=1 becomes the header
			// line with name="a", then an empty line, then 1.
			write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
					+ e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n");
		}
		write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ mFileName + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
		// The raw image bytes are written directly after the blank line that ends the file part's
		// headers, with no encoding.
		out.write(mData, 0, mData.length);
		// The leading CRLF ends the image data. The two trailing dashes after the boundary mark
		// the end of the whole body.
		write(out, "\r\n--" + BOUNDARY + "--\r\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
	}
}
