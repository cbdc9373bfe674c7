/*
 * Wraps gallery endpoints of the 2.0 API in two styles: blocking calls that post through the
 * shared HttpURLConnectionClient and check the reply for error fields in executeMethod, and Volley
 * requests placed on a static RequestQueue. Both styles turn Object[][] name/value pairs into a
 * JSON body with buildParameters and derive the URL from the API key in getEndPoint. initialize
 * must run before any asynchronous method, because addRequest refuses to queue while requestQueue
 * is null. ListResponse is a Volley request that turns the reply's "data" array into model
 * objects.
 */
package com.meltetec.api;

import android.content.Context;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.meltetec.api.model.JsonConverter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for calling all of the 
 * MailChimp Gallery API methods in the
 * v2.0+ MailChimp API.
 */
public class Gallery {

	private static final String API_ENDPOINT_V2_0 = "https://%s.api.meltetec.com/2.0/";
	
	/**
	 * Shared by every asynchronous call and set only by initialize; calling initialize again
	 * replaces it with a new queue.
	 */
	private static RequestQueue requestQueue;
	
	private static HttpURLConnectionClient client = new HttpURLConnectionClient();
	
	public static void initialize(Context context) {
		requestQueue = Volley.newRequestQueue(context);
	}
	
	// ***** gallery/uploadItem *****
	
	public static JSONObject uploadImage(String apikey, String name, byte[] image) throws MailChimpApiException, IOException, JSONException {
		// The encoded image is sent as the "data" field.
		Object[][] params = new Object[][]{
				{"apikey", apikey},
				{"name", name},
				{"data", Base64.encodeToString(image, Base64.DEFAULT)}
		};
		return new JSONObject(executeMethod(apikey, "gallery/uploadItem", params));
	}
	
	/**
	 * Builds the same body as the blocking overload but queues it and returns the request at once,
	 * so the caller holds a handle to it; the reply goes to listener or error.
	 */
	public static JsonObjectRequest uploadImage(String apikey, String name, byte[] image, Response.Listener<JSONObject> listener, Response.ErrorListener error) {
		Object[][] params = new Object[][]{
				{"apikey", apikey},
				{"name", name},
				{"data", Base64.encodeToString(image, Base64.DEFAULT)}
		};
		
		JsonObjectRequest request = new JsonObjectRequest(getEndPoint(apikey, "gallery/uploadItem"), buildParameters(params), listener, error);
		addRequest(request);
		return request;
	}
	
	public static JSONObject listGalleryImages(String apikey, JSONObject options) throws MailChimpApiException, IOException, JSONException {
		Object[][] params = new Object[][] { 
				{ "apikey", apikey },
				{ "opts", options }
		};
		return new JSONObject(executeMethod(apikey, "gallery/list", params));
	}
	
	/**
	 * Unlike the asynchronous uploadImage, this returns nothing. With null options,
	 * buildParameters drops the "opts" pair, so only the key is sent.
	 */
	public static void listGalleryImagesAsync(final String apikey, final JSONObject options, final Response.Listener<JSONObject> listener, final Response.ErrorListener error) {
		Object[][] params = new Object[][] { 
				{ "apikey", apikey },
				{ "opts", options }
		};
		
		addRequest(new JsonObjectRequest(getEndPoint(apikey, "gallery/list"), buildParameters(params), listener, error));
	}
	
	
	
	/**
	 * Throws IllegalStateException when initialize has not run. Each request gets a 10000 ms
	 * initial timeout and up to 2 retries with Volley's default backoff multiplier before it is
	 * queued.
	 */
	private static void addRequest(Request<?> request) {
		if (requestQueue == null) {
			throw new IllegalStateException("Volley request queue not initialized. Run Gallery.initialize() first.");
		}
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	private static String executeMethod(String apikey, String methodName, Object[][] params) throws JSONException, IOException, MailChimpApiException {
		return executeMethod(apikey, methodName, buildParameters(params));
	}

	/**
	 * The raw reply body is returned unless it parses as a JSON object that reports an error:
	 * either "status" equal to "error", giving the message "name: error", or any "error" key.
	 * Replies that are not JSON objects, such as arrays, make the JSONObject constructor throw,
	 * and that exception is swallowed so the body is still returned. A MailChimpApiException
	 * thrown inside the try passes out, since only JSONException is caught.
	 */
	public static String executeMethod(String apikey, String methodName, JSONObject params) throws JSONException, IOException, MailChimpApiException {
		String url = getEndPoint(apikey, methodName);
		String post = client.postJSON(url, params);
		
		try {
			// check if result is error
			JSONObject errorCheck = new JSONObject(post);
			if (errorCheck.has("status") && errorCheck.getString("status").equals("error")) {
				throw new MailChimpApiException(errorCheck.optString("name") + ": " + errorCheck.optString("error"), errorCheck.getInt("code"));
			}
			else if (errorCheck.has("error")) {
				throw new MailChimpApiException(errorCheck.getString("error"), errorCheck.getInt("code"));
			}
		}
		catch (JSONException e){
			// not error, do nothing
		}
		return post;
	}
	
	/**
	 * The data center is the text after the last dash of the key: for "abc-us5" dash is 3 and
	 * "us5" is passed to String.format before methodName, which is followed by ".json". A null key
	 * throws IllegalArgumentException, as does a key with no dash or whose only dash is its first
	 * character (dash -1 or 0).
	 */
	public static String getEndPoint(String apikey, String methodName) {
		if (apikey == null) {
			throw new IllegalArgumentException("Null API key!");
		}
		int dash = apikey.lastIndexOf('-');
		if (dash > 0) {
			String dataCenter = apikey.substring(dash + 1);
			return String.format(Constants.endpoint(API_ENDPOINT_V2_0)+"%s.json", dataCenter, methodName);
		}
		throw new IllegalArgumentException("Could not figure out the data center from API key. Are you sure this is a valid API key?");
	}

	/**
	 * Pairs whose value is null are skipped, so optional arguments are omitted rather than sent as
	 * JSON null. JSONException is rethrown unchecked so that the Volley methods, which declare no
	 * checked exceptions, can call this.
	 */
	private static JSONObject buildParameters(Object[][] params) {
		try {
			JSONObject parameters = new JSONObject();

			for (Object[] pair : params) {
				if (pair[1] != null) {
					parameters.put((String) pair[0], pair[1]);
				}
			}

			return parameters;
		}
		catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A Volley request whose parsed result is a list of model objects built from the reply.
	 */
	public static class ListResponse<T extends JsonConverter> extends JsonRequest<List<T>> {

		private Class<T> clazz;
		private Response.Listener<List<T>> listener;

		public ListResponse(String url, JSONObject jsonRequest, Class<T> clazz, Response.Listener<List<T>> listener, Response.ErrorListener error) {
			// With a jsonRequest this is a POST whose body is the object's JSON text; with null it
			// is a GET with no body.
			super(jsonRequest==null ? Method.GET : Method.POST, url, jsonRequest==null ? null : jsonRequest.toString(), listener, error);
			this.clazz = clazz;
			this.listener = listener;
		}

		@Override
		protected Response<List<T>> parseNetworkResponse(NetworkResponse response) {
			Response<List<T>> result;
			try {
				List<T> list = new ArrayList<T>();
				
				// Decodes the body with the charset named in the response headers; a missing
				// "data" array or a non-object element raises JSONException, reported as
				// ParseError.
				JSONArray data = new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers))).getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject json = data.getJSONObject(i);
					// Each element gets a fresh T made through its no-argument constructor and
					// filled by loadFromJson; a class that cannot be instantiated this way fails
					// the whole request with a VolleyError. For a three-element "data" array the
					// list holds three instances in array order.
					T instance = clazz.newInstance();
					instance.loadFromJson(json);
					list.add(instance);
				}
				
				result = Response.success(list, HttpHeaderParser.parseCacheHeaders(response));
			}
			catch (JSONException e) {
				result = Response.error(new ParseError(e));
			}
			catch (UnsupportedEncodingException e) {
				result = Response.error(new ParseError(e));
			}
			catch (InstantiationException e) {
				result = Response.error(new VolleyError(e));
			}
			catch (IllegalAccessException e) {
				result = Response.error(new VolleyError(e));
			}
			return result;
		}

		@Override
		protected void deliverResponse(List<T> response) {
			listener.onResponse(response);
		}
	}
}
