/*
 * Builds one HTTP request from an endpoint appended to Api.api and an ordered parameter map, runs
 * it on a single shared background thread and reports the result to a Callback on the main thread.
 * Parameters go out as a URL query for GET, as a URL-encoded body for the plain POST type, or as
 * multipart form data for the file type, where File values become file parts. request does the
 * network work and answer moves the outcome to the main looper; upload skips the executor and runs
 * on the caller's thread.
 */
package com.telvefen.manager.network;

import android.os.Handler;
import android.os.Looper;

import com.telvefen.manager.config.Api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 访问后台接口: 请求在后台线程执行, 回调在主线程
 */
public class Rest {

	/**
	 * One thread serves every Rest instance, so all requests run one at a time in submission order
	 * and a slow request delays the ones behind it.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
	/**
	 * Fixed once when the class loads and shared by every multipart request; it must not occur
	 * inside any part's content, or the server would split the body there.
	 */
	private static final String BOUNDARY = "----telvefen" + System.currentTimeMillis();
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;
	private static final int ERROR = 2;

	private final String mUrl;
	/**
	 * LinkedHashMap sends parameters in the order added; adding an existing key again replaces its
	 * value but keeps its first position.
	 */
	private final Map<String, Object> mParams = new LinkedHashMap<String, Object>();

	public Rest(String endpoint) {
		// The endpoint is appended with no separator, so it must carry any slash needed between it
		// and Api.api.
		mUrl = Api.api + endpoint;
	}

	public void addParam(String key, Object value) {
		mParams.put(key, value);
	}

	/**
	 * Returns at once; the worker reads mParams when the task runs, not at this call.
	 */
	public void get(final Callback callback) {
		EXECUTOR.execute(new Runnable() {
			public void run() {
				request("GET", callback);
			}
		});
	}

	/**
	 * Sends the parameters URL-encoded in the body with Content-Type set to Api.MINE_TYPE_POST.
	 */
	public void post(final Callback callback) {
		EXECUTOR.execute(new Runnable() {
			public void run() {
				request(Api.MINE_TYPE_POST, callback);
			}
		});
	}

	/**
	 * Sends each parameter as a multipart part: File values are uploaded as file content, any
	 * other value as its String.valueOf text.
	 */
	public void postFile(final Callback callback) {
		EXECUTOR.execute(new Runnable() {
			public void run() {
				request(Api.MINE_TYPE_FILE, callback);
			}
		});
	}

	/** 在调用者的工作线程上传文件 */
	public void upload(String path, Callback callback) {
		// Blocks the calling thread for the whole request, so it must not run on the main thread,
		// where Android forbids network access; the callback still runs on the main thread. A
		// second call on the same Rest replaces the earlier file under the same field name.
		addParam("uppic", new File(path));
		request(Api.MINE_TYPE_FILE, callback);
	}

	/**
	 * Any IOException, including a malformed URL, an unreachable host or a non-JSON success reply,
	 * becomes an ERROR answer instead of reaching the caller.
	 */
	private void request(String type, Callback callback) {
		try {
			HttpURLConnection conn;
			// Only the literal GET is treated as a method; any other type is written as a body
			// with doOutput, which makes HttpURLConnection send a POST.
			if ("GET".equals(type)) {
				String query = encode();
				// With no parameters the bare URL is used, so no trailing question mark appears;
				// e.g. a=1 and b="x y" give mUrl?a=1&b=x+y.
				conn = (HttpURLConnection) new URL(query.isEmpty() ? mUrl : mUrl + "?" + query).openConnection();
			} else {
				conn = (HttpURLConnection) new URL(mUrl).openConnection();
				conn.setDoOutput(true);
				OutputStream out;
				if (Api.MINE_TYPE_FILE.equals(type)) {
					// The boundary goes in the header so the server can split the parts that
					// writeMultipart separates with the same constant.
					conn.setRequestProperty("Content-Type", type + "; boundary=" + BOUNDARY);
					out = conn.getOutputStream();
					writeMultipart(out);
				} else {
					conn.setRequestProperty("Content-Type", type);
					out = conn.getOutputStream();
					out.write(encode().getBytes("UTF-8"));
				}
				out.close();
			}
			// getResponseCode completes the exchange; a 2xx code reads the normal stream, any
			// other code reads getErrorStream, which may be null and then reads as an empty body.
			int code = conn.getResponseCode();
			boolean ok = code >= 200 && code < 300;
			String body = read(ok ? conn.getInputStream() : conn.getErrorStream());
			JSONObject json;
			// A 2xx body that is not JSON is thrown as an IOException and ends in onError; a
			// non-2xx body that is not JSON, such as an HTML error page or an empty body, becomes
			// an empty object so onFailure still fires.
			try {
				json = new JSONObject(body);
			} catch (JSONException e) {
				if (ok) {
					throw new IOException("not a JSON reply: " + body);
				}
				json = new JSONObject();
			}
			// state is the HTTP status and msg is the reply's Desc field, else the HTTP reason
			// phrase; e.g. a 404 with an empty body gives state 404, an empty json and the
			// server's phrase such as Not Found.
			answer(callback, ok ? SUCCESS : FAILURE, json, code, json.optString("Desc", conn.getResponseMessage()));
		} catch (IOException e) {
			e.printStackTrace();
			// Errors carry no json, state 0 and no message; the callback only gets onError().
			answer(callback, ERROR, null, 0, null);
		}
	}

	private void answer(final Callback callback, final int kind, final JSONObject json, final int state,
			final String msg) {
		// Posting to the main looper puts every callback on the UI thread, even for upload called
		// from a worker, and runs it after request has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (kind == SUCCESS) {
					callback.onSuccess(json, state, msg);
				} else if (kind == FAILURE) {
					callback.onFailure(json, state, msg);
				} else {
					callback.onError();
				}
			}
		});
	}

	/**
	 * Joins key=value pairs with & in map order, form-encoding both sides as UTF-8; a null value
	 * is sent as the text null.
	 */
	private String encode() throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, Object> param : mParams.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		return query.toString();
	}

	/**
	 * Each part opens with --BOUNDARY and a Content-Disposition line naming the field, and the
	 * body ends with the closing --BOUNDARY-- line.
	 */
	private void writeMultipart(OutputStream out) throws IOException {
		for (Map.Entry<String, Object> param : mParams.entrySet()) {
			StringBuilder head = new StringBuilder("--").append(BOUNDARY).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(param.getKey()).append('"');
			// File parts add a filename and a generic binary content type; the whole file is read
			// into memory before it is written.
			if (param.getValue() instanceof File) {
				File file = (File) param.getValue();
				head.append("; filename=\"").append(file.getName()).append("\"\r\n")
						.append("Content-Type: application/octet-stream\r\n\r\n");
				out.write(head.toString().getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				out.write(readBytes(in));
			} else {
				// Text parts have no Content-Type line; the blank line separates the header from
				// the value.
				head.append("\r\n\r\n").append(param.getValue());
				out.write(head.toString().getBytes("UTF-8"));
			}
			// Ends the part's content so the next boundary starts on its own line.
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
	}

	private static String read(InputStream in) throws IOException {
		// A null stream, which getErrorStream gives when the reply has no body, reads as an empty
		// string.
		return in == null ? "" : new String(readBytes(in), "UTF-8");
	}

	/**
	 * Reads to end of stream in 4096-byte chunks and closes the stream itself, so callers must not
	 * use it afterwards.
	 */
	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toByteArray();
	}
}
