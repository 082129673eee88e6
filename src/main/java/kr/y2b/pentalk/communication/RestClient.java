/*
 * Builds and sends one HTTP request. The caller adds headers, a body or image parts, then calls
 * Execute, and afterwards reads getResponse. Caller headers are applied before the Content-Type
 * that Execute sets itself, so Execute's value wins. Multipart bodies are measured in full before
 * any byte is sent, so the request can stream with a fixed Content-Length.
 */
package kr.y2b.pentalk.communication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * One HTTP request over HttpURLConnection. A POST sends either the JSON body or, when image parts
 * were added, a multipart/form-data body. Execute throws on any failure, including an HTTP status
 * of 400 or more.
 */
public class RestClient {
	/**
	 * Multipart framing requires CRLF line endings.
	 */
	private static final String LINE_END = "\r\n";

	private final String url;
	private final ArrayList<String[]> headers = new ArrayList<String[]>();
	/** Image parts as { file path, part name }. */
	private final ArrayList<String[]> parts = new ArrayList<String[]>();
	private String body = null;
	private String response = null;

	public RestClient(String url) {
		this.url = url;
	}

	public void AddHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void AddBody(String body) {
		this.body = body;
	}

	public void AddPartImage(String filePath, String partName) {
		parts.add(new String[] { filePath, partName });
	}

	public String getResponse() {
		return response;
	}

	public String getUrl() {
		return url;
	}

	public void Execute(CommunicationManager.RequestMethod method) throws Exception {
		// Cleared first, so a failed Execute leaves getResponse null instead of the previous
		// reply.
		response = null;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setUseCaches(false);
			for (String[] header : headers) {
				conn.setRequestProperty(header[0], header[1]);
			}

			if (method == CommunicationManager.RequestMethod.POST) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (!parts.isEmpty()) {
					writeMultipart(conn);
				} else {
					// A POST with no body sends zero bytes with a length of 0.
					byte[] data = (body == null) ? new byte[0] : body.getBytes("UTF-8");
					conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					conn.setFixedLengthStreamingMode(data.length);
					OutputStream os = conn.getOutputStream();
					try {
						os.write(data);
					} finally {
						os.close();
					}
				}
			} else {
				conn.setRequestMethod("GET");
			}

			// Reading the status also completes the request; error bodies are never read, only the
			// status is reported.
			int status = conn.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			response = readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private void writeMultipart(HttpURLConnection conn) throws IOException {
		// Combining the clock with a random value makes it unlikely that the boundary text appears
		// inside image bytes.
		String boundary = "----PartBoundary" + Long.toHexString(System.currentTimeMillis())
				+ Long.toHexString(Double.doubleToLongBits(Math.random()));

		// The part headers are built first so the whole length is known before sending.
		ArrayList<byte[]> partHeads = new ArrayList<byte[]>();
		long length = 0;
		for (String[] part : parts) {
			File file = new File(part[0]);
			// Files are checked before any output is opened, so a missing file fails before the
			// request starts.
			if (!file.isFile()) {
				throw new FileNotFoundException(part[0]);
			}
			byte[] head = ("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"" + part[1] + "\"; filename=\"" + file.getName() + "\"" + LINE_END
					+ "Content-Type: image/jpeg" + LINE_END
					+ LINE_END).getBytes("UTF-8");
			partHeads.add(head);
			// LINE_END is ASCII, so its char count equals its byte count. For example, a 150-byte
			// head, a 1000-byte file and the 2-byte CRLF add 1152 to the length.
			length += head.length + file.length() + LINE_END.length();
		}
		byte[] tail = ("--" + boundary + "--" + LINE_END).getBytes("UTF-8");
		length += tail.length;

		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// The files must not change size between counting and writing, because the stream is fixed
		// to exactly this length.
		conn.setFixedLengthStreamingMode((int) length);

		OutputStream os = conn.getOutputStream();
		try {
			byte[] buffer = new byte[8192];
			for (int i = 0; i < parts.size(); i++) {
				os.write(partHeads.get(i));
				InputStream in = new FileInputStream(parts.get(i)[0]);
				try {
					int read;
					while ((read = in.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
				} finally {
					in.close();
				}
				// This CRLF ends the file data before the next boundary and matches the LINE_END
				// counted for each part.
				os.write(LINE_END.getBytes("UTF-8"));
			}
			os.write(tail);
		} finally {
			os.close();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		// Decoding happens only after every byte is collected, so UTF-8 characters split across
		// buffer reads stay intact.
		return out.toString("UTF-8");
	}
}
