/*
 * Runs HTTP GET and form POST requests, file downloads and file-size queries, and reports each
 * result through a listener with an error code from HttpNetworkListener. The shared singleton's
 * urlCache holds a URL while its request is in flight. getExecute, postExecute and getFileSize
 * reject a second call on the same URL with ERROR_DUPLICATION_URL until the first is released;
 * getFileDownload and postNoneThread skip this check. Asynchronous work runs in AsyncTask, whose
 * onPostExecute delivers the callback on the main thread, while postNoneThread blocks its caller
 * and calls the listener directly. Response bodies are read line by line through
 * convertStreamToString.
 */
package com.fennevo.library;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.params.HttpConnectionParams;

public class HttpNetworkManager
{
	/**
	 * Charset for query and form encoding and for URL-decoding response bodies.
	 */
	public static String ENCODING = "UTF-8";
	/**
	 * Milliseconds; used as the connect timeout, as the socket read timeout for the POST methods,
	 * and as the delay before postExecute and getFileSize release their URL.
	 */
	public static int CONNECTION_TIMEOUT = 10000;
	
	public interface HttpNetworkListener {
		/**
		 * The initial errorCode of each task, so a task that catches nothing reports success.
		 */
		int ERROR_NONE = -1;
		/**
		 * Codes passed to onError: a caught SocketTimeoutException reports ERROR_TIMEOUT and any
		 * other caught exception ERROR_EXCEPTION.
		 */
		int ERROR_TIMEOUT = 1;
		int ERROR_DUPLICATION_URL = 2; 
		int ERROR_EXCEPTION = 3; 
		
		void onComplete(String response);
		void onError(int code);
	}
	
	/**
	 * onProgress receives 0 to 100 only when the content length is known, and onComplete always
	 * receives "0".
	 */
	public interface HttpFileDownLoadListener {
		void onComplete(String response);
		void onError(int code);
		void onProgress(int percent);
	}
	
	/**
	 * volatile lets the double-checked locking in getInstance hand other threads a fully built
	 * instance.
	 */
	private static volatile HttpNetworkManager uniqueInstance;
	/**
	 * Maps each in-flight URL to its listener, though only the presence of the key is checked. It
	 * is touched from the calling thread, from onPostExecute on the main thread and from the
	 * delayed Handler runnables.
	 */
	public HashMap<String, HttpNetworkListener> urlCache = new HashMap<String, HttpNetworkListener>();
	
	public static HttpNetworkManager getInstance() {
		if (uniqueInstance == null) {
			synchronized (HttpNetworkManager.class) {
				if (uniqueInstance == null)
					uniqueInstance = new HttpNetworkManager();
			}
		}
		return uniqueInstance;
	}
	
	/**
	 * @param url
	 * @param nameValuePairs
	 * @param listener
	 */
	public static void getExecute(final String url, final List<NameValuePair> nameValuePairs, final HttpNetworkListener listener) {
		final HttpNetworkManager manager = HttpNetworkManager.getInstance();
		
		// The check and insert run on the caller's thread; for GET the key is removed only in
		// onPostExecute, so the URL stays locked until the task finishes.
		if (manager.urlCache.get(url) == null) {
			manager.urlCache.put(url, listener);

			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				
				int errorCode = HttpNetworkListener.ERROR_NONE;

				@Override
				protected String doInBackground(Void... params) {
					String responseBody = "";
					// A new client per request; it is closed after the try whether or not the
					// request failed.
					AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
					// Only the connect timeout is set here; GET applies no socket read timeout.
					HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECTION_TIMEOUT);

					try {						
						String query = URLEncodedUtils.format(nameValuePairs, ENCODING);
						// For pairs a=1 and b="x y", the URL gets "?a=1&b=x+y" appended; an empty
						// list still appends "?".
						String getUrl = url + "?" + query;
						
						HttpGet httpGet = new HttpGet(getUrl);
						HttpResponse response = client.execute(httpGet);
						HttpEntity entity = response.getEntity();

						if (entity != null)	{
							InputStream is = entity.getContent();
							responseBody = convertStreamToString(is);
							// Decoding turns '+' into a space and %XX escapes into characters; a
							// malformed escape throws and is reported as ERROR_EXCEPTION.
							responseBody = URLDecoder.decode(responseBody, ENCODING);
							is.close();
						}
					} catch (SocketTimeoutException e) {
						errorCode = HttpNetworkListener.ERROR_TIMEOUT;
					} catch (Exception e) {
						errorCode = HttpNetworkListener.ERROR_EXCEPTION;
					}
					client.close();
					return responseBody;
				}

				@Override
				protected void onPostExecute(String result) {
					manager.urlCache.remove(url);
					// errorCode stays ERROR_NONE unless a catch block ran, so an empty body with
					// no exception still counts as success.
					if (errorCode == HttpNetworkListener.ERROR_NONE) {
						listener.onComplete(result);
					} else {
						listener.onError(errorCode);
					}
				}
			};
			
			// From Honeycomb on, the thread pool lets several requests run in parallel; older
			// versions fall back to execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} else {
			listener.onError(HttpNetworkListener.ERROR_DUPLICATION_URL);
		}
	}

	/**
	 * request post through async task
	 * @param url
	 * @param nameValuePairs
	 * @param listener
	 */
	public static void postExecute(final String url, final List<NameValuePair> nameValuePairs, final HttpNetworkListener listener ) {
		final HttpNetworkManager manager = HttpNetworkManager.getInstance();
		
		if (manager.urlCache.get(url) == null) {
			manager.urlCache.put(url, listener);

			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				
				int errorCode = HttpNetworkListener.ERROR_NONE;

				@Override
				protected String doInBackground(Void... params) {
					String responseBody = "";
					AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
					HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(client.getParams(), CONNECTION_TIMEOUT);
					
					try {	
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, ENCODING);
						HttpPost httpPost = new HttpPost(url);
						httpPost.setEntity(entity);
						// Asks the server to close the connection after this response.
						httpPost.setHeader("Connection", "close");
						
						HttpResponse response = client.execute(httpPost);
						HttpEntity responseEntity = response.getEntity();

						if (responseEntity != null)	{
							InputStream is = responseEntity.getContent();
							// Unlike getExecute and postNoneThread, the POST body is returned
							// without URL-decoding.
							responseBody = convertStreamToString(is);
							is.close();
						}
					} catch (SocketTimeoutException e) {
						errorCode = HttpNetworkListener.ERROR_TIMEOUT;
					} catch (Exception e) {
						errorCode = HttpNetworkListener.ERROR_EXCEPTION;
					}
					client.close();
					return responseBody;
				}

				@Override
				protected void onPostExecute(String result) {
					manager.urlCache.remove(url);
					if (errorCode == HttpNetworkListener.ERROR_NONE) {
						listener.onComplete(result);
					} else {
						listener.onError(errorCode);
					}
				}
			};
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
			
			// Frees the URL after CONNECTION_TIMEOUT ms even if the task is still running, so a
			// new call can start alongside it. new Handler() binds to the caller's Looper, so this
			// method needs a thread that has one.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					manager.urlCache.remove(url);
				}
			}, CONNECTION_TIMEOUT);
		} else {
			listener.onError(HttpNetworkListener.ERROR_DUPLICATION_URL);
		}
	}

	/**
	 * request post without async task
	 * @param url
	 * @param nameValuePairs
	 * @param listener
	 */
	public static void postNoneThread(final String url, final List<NameValuePair> nameValuePairs, final HttpNetworkListener listener ) {
		String responseBody = "";
		// Starts as ERROR_EXCEPTION and becomes ERROR_NONE only once the whole try block
		// completes.
		int errorCode = HttpNetworkListener.ERROR_EXCEPTION;
		
		// Both the request and the listener call run on the caller's thread, which is blocked
		// until the request ends.
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), CONNECTION_TIMEOUT);
		
		try {	
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, ENCODING);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(entity);
			httpPost.setHeader("Connection", "close");
			
			HttpResponse response = client.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();

			if (responseEntity != null)	{
				InputStream is = responseEntity.getContent();
				responseBody = convertStreamToString(is);
				responseBody = URLDecoder.decode(responseBody, ENCODING);
				is.close();
			}
			errorCode = HttpNetworkListener.ERROR_NONE;
		} catch (SocketTimeoutException e) {
			errorCode = HttpNetworkListener.ERROR_TIMEOUT;
		} catch (Exception e) {
			errorCode = HttpNetworkListener.ERROR_EXCEPTION;
		}
		client.close();
		
		if (errorCode == HttpNetworkListener.ERROR_NONE) {
			listener.onComplete(responseBody);
		} else {
			listener.onError(errorCode);
		}
	}
	
	public static void getFileDownload(final String url, final String filePath, final HttpFileDownLoadListener listener) {
		// There is no urlCache check here, so concurrent downloads of the same URL or to the same
		// path are not rejected.
		AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
			
			int errorCode = HttpNetworkListener.ERROR_NONE;

			@Override
			protected String doInBackground(Void... params) {
				InputStream input = null;
				OutputStream output = null;
				
				try {
					URL _url = new URL(url);
					// This connection only supplies the content length; the data is read from a
					// second connection that openStream opens below.
					URLConnection connection = _url.openConnection();
					connection.connect();

					// Example: with length 2048, the first 1024-byte read reports 50. An unknown
					// length (-1) reports no progress.
					int fileLength = connection.getContentLength();

					input = new BufferedInputStream(_url.openStream());
					output = new FileOutputStream(filePath);

					byte data[] = new byte[1024];
					long total = 0;
					int count = 0;
					while ((count = input.read(data)) != -1) {
						total += count;
						if (fileLength > 0)
							publishProgress((int) (total * 100 / fileLength));
						output.write(data, 0, count);
					}
					
					output.flush();
					output.close();
					input.close();
				
				} catch (IOException e) {
					errorCode = HttpNetworkListener.ERROR_EXCEPTION;
					e.printStackTrace();
				} catch (Exception e) {
					errorCode = HttpNetworkListener.ERROR_EXCEPTION;
					e.printStackTrace();
				} finally {
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// The result is always "0"; success or failure is signalled only through
				// errorCode.
				return "0";
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Runs on the main thread with the percent published in doInBackground.
				listener.onProgress(values[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				if (errorCode == HttpNetworkListener.ERROR_NONE) {
					listener.onComplete(result);
				} else {
					listener.onError(errorCode);
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	/**
	 * @param url
	 * @param listener : unit - mb
	 */
	public static void getFileSize(final String url, final HttpNetworkListener listener ) {
		final HttpNetworkManager manager = HttpNetworkManager.getInstance();
		
		if (manager.urlCache.get(url) == null) {
			manager.urlCache.put(url, listener);

			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				
				int errorCode = HttpNetworkListener.ERROR_NONE;

				@Override
				protected String doInBackground(Void... params) {
					String fileSize = "0";

					try {
						URL _url = new URL(url);
						URLConnection connection = _url.openConnection();
						connection.connect();
						// Integer division truncates to whole megabytes: 5,500,000 bytes gives
						// 5371, then 5. An unknown length of -1 gives 0.
						int bytes = connection.getContentLength() / 1024 / 1024;
						fileSize = String.valueOf(bytes);
					} catch (IOException e) {
						errorCode = HttpNetworkListener.ERROR_EXCEPTION;
						e.printStackTrace();
					} catch (Exception e) {
						errorCode = HttpNetworkListener.ERROR_EXCEPTION;
						e.printStackTrace();
					}
					
					return fileSize;
				}

				@Override
				protected void onPostExecute(String result) {
					manager.urlCache.remove(url);
					if (errorCode == HttpNetworkListener.ERROR_NONE) {
						listener.onComplete(result);
					} else {
						listener.onError(errorCode);
					}
				}
			};
			
			// Plain execute() is used here; on Honeycomb and later it runs on AsyncTask's serial
			// executor, one task at a time.
			task.execute();
			
			// As in postExecute, the URL is freed after CONNECTION_TIMEOUT ms whether or not the
			// size query has returned.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					manager.urlCache.remove(url);
				}
			}, CONNECTION_TIMEOUT);
		} else {
			listener.onError(HttpNetworkListener.ERROR_DUPLICATION_URL);
		}
	}
	
	/**
	 * Reads with the platform default charset and rebuilds the text with "\n" after every line, so
	 * "a\r\nb" becomes "a\nb\n". It closes the stream itself; on a read error the trace is printed
	 * and whatever was read so far is returned.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader re = new BufferedReader(new InputStreamReader(is));
		StringBuilder total = new StringBuilder();
		String line;
		try {
			while ((line = re.readLine()) != null) {
				total.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return total.toString();
	}
}
