package com.zenretor.android.agilialib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.zenretor.android.agilialib.Result.CODE;

/**
 * Base class for providing web, image downloads, and file uploads
 */
public class WebProviderBase {
	/**
	 * Upper bound on the redirect depth counted by redirectFileDownload; once the count reaches
	 * this value, a further 3xx gives TOOMANYREDIRECTS instead of another request.
	 */
	private final int MAX_REDIRECTS = 6;
	
	/**
	 * Callback that consumes the download body and returns the stored file path, or null when
	 * nothing was stored.
	 */
	public interface IWebDownloader {
    	public String onDownloadFile(InputStream is, int lengthOfFile);
    }
    /**
     * @param context message context
     * @param latitude   latitude
     * @param longitude longitude
     * @return Response Address based on latitude and longitude
     */
    public Result resolveAddressFromLocation(Context context, float latitude, float longitude) {
        // A null cookie skips the Cookie header, and the empty string is passed as the User-Agent
        // value.
        Result result = getHTTPResponse(context, null, "", "http://maps.googleapis.com/maps/api/geocode/json?" + "latlng=" + latitude + ","  + longitude +"&sensor=true");
        return result;
    }
    /**
     * Uploads image files to online server
     * @param context message context
     * @param strUrl relative url to upload server
     * @param nameValuePairs post data
     * @return Response from post
     */
	public CODE uploadImage(Context context, String strUrl, ArrayList<NameValuePair> nameValuePairs)
	{
		StringBuilder url = new StringBuilder(strUrl);
		Result result = post(context, url.toString(), nameValuePairs);
		return result.getCode();
	}
	/**
     * Determines whether or not there is a connection to the web
     * @param context The message context
     * @return boolean indicating if connected
     */
	public boolean isConnected(Context context)
	{
		boolean ret = false;
		// A null active network means no connection; otherwise the platform's connected flag is
		// used.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo != null) {
			ret = nInfo.isConnected();
		}
		return ret;
	}
	/**
	 * Generic Http Post
	 * @param context Message context
	 * @param url URL for the address to post to
	 * @param nameValuePairs name-value pairs
	 * @return Result of the post
	 */
	protected Result post(Context context, String url, List<NameValuePair> nameValuePairs)
	{
		// Starts as ERROR and becomes SUCCESS only on status 200; any other status or IOException
		// leaves ERROR.
		Result result = new Result(CODE.ERROR);
		if (!isConnected(context)) {
			result.setCode(CODE.NODATANETWORK);
		} else {
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);
			HttpResponse response;
			try {

				MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				for (int index = 0; index < nameValuePairs.size(); index++) {
					// Keys "image" and "picture", in any case, are treated as local file paths and
					// sent as file parts.
					if (nameValuePairs.get(index).getName().equalsIgnoreCase("image") || nameValuePairs.get(index).getName().equalsIgnoreCase("picture")) {
						// If the key equals to "image" or "picture", we use FileBody to
						// transfer the data
						try
						{
							// When the file part cannot be built, the field is dropped and the
							// post continues without it.
							mpEntity.addPart(nameValuePairs.get(index).getName(), new FileBody(new File(nameValuePairs.get(index).getValue())));
						}
						//It would be ok if image is not available or null image requested
						catch(Exception e)
						{
							
						}
					} else {
						// Normal string data
						if (nameValuePairs.get(index).getName() != null) {
							// A null value is sent as an empty string; a part with a null name is
							// skipped.
							mpEntity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue() != null ? nameValuePairs.get(index)
									.getValue() : ""));
						}
					}
				}

				httpPost.setEntity(mpEntity);
				
				// Execute post
				response = httpClient.execute(httpPost, localContext);
				
				if (response.getStatusLine().getStatusCode() == 200) {
					
					String responseString = EntityUtils.toString(response.getEntity());
					
					result.setResponse(responseString);
					result.setCode(CODE.SUCCESS);
				}

			} catch (IOException ex) {
			} finally
			{
				// Shutting down the connection manager releases this client's connections, because
				// a new client is made for every post.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}
	/**
	 * Converts an input stream to a string
	 * @param is InputStream to be converted
	 * @return String representation of input stream
	 */
	protected String convertStreamToString(InputStream is) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets "\n" appended, so the result always ends
				// with a newline when non-empty, and CRLF endings become LF.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.d("DataAccess.ConvertStreamToString", e.toString());
			// A body cut off mid-read is an error for the caller, not a shorter answer.
			throw e;
		} finally {
			try {
				// The caller's stream is always closed here, even after a read error.
				is.close();
			} catch (IOException e) {
				Log.d("DataAccess.ConvertStreamToString", e.toString());
			}
		}
		return sb.toString();
	}
	/**
	 * Downloads a image from a URL
	 * @param src URL to get the image from
	 * @return InputStream containing the image.
	 */
	public InputStream downloadImage(String src)
	{
		InputStream is = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			is = connection.getInputStream();
		} catch (Exception e) {
		}
		// Returns null on any failure; the caller owns closing the returned stream.
		return is;
	}
	public InputStream downloadImage(String strCookie, String userAgent, String src) {
		InputStream is = null;
		try {
			
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", userAgent);
			if (strCookie != null) {
				connection.setRequestProperty("Cookie", strCookie);
			}
			
			connection.connect();
			is = connection.getInputStream();
		} catch (Exception e) {
		}
		return is;
	}
	/**
	 * Gets the HTTP response from a URL
	 * @param ctx Message context
	 * @param url URL to get the response from
	 * @return Result containing the HTTP Response
	 */
	protected Result getHTTPResponse(Context ctx, String url)
	{
		Result res = new Result(CODE.ERROR);
		HttpURLConnection connection = null;
		if (isConnected(ctx)) {
			try {
				URL urlOBj = new URL(url);
				connection = (HttpURLConnection) urlOBj.openConnection();
				connection.setDoInput(true);
				connection.setDefaultUseCaches(false);
				// getResponseCode returns -1 when the response is not valid HTTP, which triggers
				// one retry on a new connection.
				int status = connection.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					String response = convertStreamToString(is);
					res.setResponse(response);
					res.setCode(CODE.SUCCESS);
					// Store cookie
					String cookie = connection.getHeaderField("set-cookie");
					if (cookie != null && cookie.length() > 0) {
						res.setCookie(cookie);
					}
				} else if (status == -1) {
					// At most one retry is made, and any status other than 200 or 401 leaves
					// ERROR.
					connection.disconnect();
					// Problems getting response.  Retry.
					connection = (HttpURLConnection) urlOBj.openConnection();
					connection.setDoInput(true);
					connection.setDefaultUseCaches(false);
					status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream is = connection.getInputStream();
						String response = convertStreamToString(is);
						res.setResponse(response);
						res.setCode(CODE.SUCCESS);
						// Store cookie
						String cookie = connection.getHeaderField("set-cookie");
						if (cookie != null && cookie.length() > 0){
							res.setCookie(cookie);
						}
					} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
						res.setCode(CODE.SESSIONEXPIRED);
					}
				} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
					res.setCode(CODE.SESSIONEXPIRED);
				}

			} catch (UnknownHostException uhe1) {
				res.setCode(CODE.NODATANETWORK);
			} catch (IOException i) {
				try {
					// connection is always set before any IOException can occur past URL parsing,
					// so the error status can be checked here for 401.
					int status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
						res.setCode(CODE.SESSIONEXPIRED);
					}
				} catch (Exception ie) {
				}
			} catch (Exception ex) {
				
			} finally {
				if (connection != null) {
					try {
						// Disconnecting after the body is fully read leaves no open connection
						// behind.
						connection.disconnect();
					} catch (Exception e) {

					}
				}
			}

		} else {
			res.setCode(CODE.NODATANETWORK);
		}
		return res;
	}
	/**
	 * Gets the HTTP response from a URL
	 * @param strCookie Current session cookies to be sent with request
	 * @param userAgent current user agent string
	 * @param url URL to get the response from
	 * @return Result containing the HTTP Response
	 */
	protected Result getHTTPResponse(Context ctx, String strCookie, String userAgent, String url)
	{
		Result res = new Result(CODE.ERROR);
		HttpURLConnection connection = null;
		if (isConnected(ctx)) {
			try {
				URL urlOBj = new URL(url);
				connection = (HttpURLConnection) urlOBj.openConnection();
				connection.setDoInput(true);
			    connection.setDefaultUseCaches(false);
		    	connection.setRequestProperty("User-Agent", userAgent);
		    	if (strCookie != null) {
		    		connection.setRequestProperty("Cookie", strCookie);
		    	}
				int status = connection.getResponseCode();
			    if (status == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					String response = convertStreamToString(is);
					res.setResponse(response);
					res.setCode(CODE.SUCCESS);
					// Store cookie
					String cookie = connection.getHeaderField("set-cookie");
					if (cookie != null && cookie.length() > 0) {
						res.setCookie(cookie);
					}
				} else if (status == -1) {
					connection.disconnect();
					// Problems getting response.  Retry.
					connection = (HttpURLConnection) urlOBj.openConnection();
					connection.setDoInput(true);
				    connection.setDefaultUseCaches(false);
			    	connection.setRequestProperty("User-Agent", userAgent);
			    	if (strCookie != null) {
			    		connection.setRequestProperty("Cookie", strCookie);
			    	}
					status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream is = connection.getInputStream();
						String response = convertStreamToString(is);
						res.setResponse(response);
						res.setCode(CODE.SUCCESS);
						// Store cookie
						String cookie = connection.getHeaderField("set-cookie");
						if (cookie != null && cookie.length() > 0){
							res.setCookie(cookie);
						}
					} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
						res.setCode(CODE.SESSIONEXPIRED);
					}
				} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
					res.setCode(CODE.SESSIONEXPIRED);
				}
			    
			}catch(UnknownHostException uhe1){
				res.setCode(CODE.NODATANETWORK);
			} 
			catch (IOException i) {
				try {
					int status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
						res.setCode(CODE.SESSIONEXPIRED);
					}
				} catch (Exception ie) {
				}
			} catch (Exception ex) {


			} finally {
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {

					}
				}
			}

		} else {
			res.setCode(CODE.NODATANETWORK);
		}
		return res;
	}
	/**
	 * Gets the HTTP response from a URL
	 * @param strCookie Current session cookies to be sent with request
	 * @param userAgent current user agent string
	 * @param imei hardwareID
	 * @param url URL to get the response from
	 * @return Result containing the HTTP Response
	 */
	protected Result getHTTPResponse(Context ctx, String strCookie, String userAgent, String imei, String url)
	{
		Result res = new Result(CODE.ERROR);
		HttpURLConnection connection = null;
		if (isConnected(ctx)) {
			try {
				URL urlOBj = new URL(url);
				connection = (HttpURLConnection) urlOBj.openConnection();
				connection.setDoInput(true);
			    connection.setDefaultUseCaches(false);
		    	connection.setRequestProperty("User-Agent", userAgent);
		    	// The device identifier is sent in the HWID header on both the first attempt and
		    	// the retry.
		    	connection.setRequestProperty("HWID",imei);
		    	if (strCookie != null) {
		    		connection.setRequestProperty("Cookie", strCookie);
		    	}
				int status = connection.getResponseCode();
			    if (status == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					String response = convertStreamToString(is);
					res.setResponse(response);
					res.setCode(CODE.SUCCESS);
					// Store cookie
					String cookie = connection.getHeaderField("set-cookie");
					if (cookie != null && cookie.length() > 0) {
						res.setCookie(cookie);
					}
				} else if (status == -1) {
					connection.disconnect();
					// Problems getting response.  Retry.
					connection = (HttpURLConnection) urlOBj.openConnection();
					connection.setDoInput(true);
				    connection.setDefaultUseCaches(false);
			    	connection.setRequestProperty("User-Agent", userAgent);
			    	connection.setRequestProperty("HWID",imei);
			    	if (strCookie != null) {
			    		connection.setRequestProperty("Cookie", strCookie);
			    	}
					status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream is = connection.getInputStream();
						String response = convertStreamToString(is);
						res.setResponse(response);
						res.setCode(CODE.SUCCESS);
						// Store cookie
						String cookie = connection.getHeaderField("set-cookie");
						if (cookie != null && cookie.length() > 0){
							res.setCookie(cookie);
						}
					} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
						res.setCode(CODE.SESSIONEXPIRED);
					}
				} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
					res.setCode(CODE.SESSIONEXPIRED);
				}
			    
			}catch(UnknownHostException uhe1){
				res.setCode(CODE.NODATANETWORK);
			} 
			catch (IOException i) {
				try {
					int status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
						res.setCode(CODE.SESSIONEXPIRED);
					}
				} catch (Exception ie) {
				}
			} catch (Exception ex) {


			} finally {
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {

					}
				}
			}

		} else {
			res.setCode(CODE.NODATANETWORK);
		}
		return res;
	}

    /**
	 * Downloads a file to the local device, handling redirects
	 * @param strCookie Current session cookies to be sent with request
	 * @param userAgent current user agent string
	 * @param src URL to get the file from
	 * @param params URL get parameters
	 * @param handler IWebDownloader-implementing interface to handle returned data
	 * @return Result containing the FileName that was used to store the file
	 */
	protected Result downloadFileWithRedirects(String strCookie, String userAgent, String src, String params, IWebDownloader handler)
    {
    	Result res = new Result(CODE.ERROR);
    	HttpURLConnection connection = null;
    
        try{
            URL url = new URL(src + params);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
        	if (strCookie != null) {
        		connection.setRequestProperty("Cookie", strCookie);
        	}
            // Redirects are handled by hand so that each hop keeps the Cookie and User-Agent
            // headers and counts toward MAX_REDIRECTS.
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            switch (status) {
            case HttpURLConnection.HTTP_OK:
            	try {
	                // A missing or unparsable Content-Length yields 0 here, so getContentLength is
	                // tried next; the handler may still receive 0 or -1 when the length is
	                // unknown.
	                int fileSize = connection.getHeaderFieldInt("Content-Length",0);
	                //Not valid int returned
	                if (fileSize == 0)
	                {
	                	fileSize = connection.getContentLength();
	                }
	                // The handler owns reading the stream; a null return means the download was
	                // not stored and the result stays ERROR.
	                String sdCardPath = handler.onDownloadFile(connection.getInputStream(), fileSize);
	                if (sdCardPath != null)
	                {
	                	res.setRet(sdCardPath);
	                	res.setCode(CODE.SUCCESS);
	                }
            	}
            	catch(Exception ex)
            	{
            		//Download failed
            	}
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            	res.setCode(CODE.SESSIONEXPIRED);
            	break;
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            // A relative Location is resolved against the URL just requested; an absolute Location
            // starting with "http" is not followed and the result stays ERROR.
            case HttpURLConnection.HTTP_SEE_OTHER:
            	params = connection.getHeaderField("Location").trim();
            	// Ignore any full addresses
                if (params.startsWith("http")) {
                } else {
                	// The first redirect is counted as 1, so together with MAX_REDIRECTS of 6 the
                	// chain follows at most six redirects before TOOMANYREDIRECTS.
                	res = redirectFileDownload(1, strCookie, userAgent, connection.getURL().toString(), params, handler);
                }
            }

        } catch (Exception e){
    		// getResponseCode can throw when the server answers with an error status, so the
    		// status is read again here to still report 401 or to follow a redirect.
    		if (connection != null)
    		{
        		try {
        			int status = connection.getResponseCode();
		        	switch (status) {
		            case HttpURLConnection.HTTP_UNAUTHORIZED:
		            	res.setCode(CODE.SESSIONEXPIRED);
		            	break;
		            case HttpURLConnection.HTTP_MOVED_PERM:
		            case HttpURLConnection.HTTP_MOVED_TEMP:
		            case HttpURLConnection.HTTP_SEE_OTHER:
		            	params = connection.getHeaderField("Location").trim();
		            	// Ignore any full addresses
		                if (params.startsWith("http")) {
		                } else {
		                	res = redirectFileDownload(1, strCookie, userAgent, connection.getURL().toString(), params, handler);
		                }
        		}
        		}
        		catch(Exception e1)
        		{
        			//Do not attempt to redirect
        		}
    		}
        } finally {
    		if (connection != null)
    		{
            	try{
            		connection.disconnect();
            	} catch (Exception e) {

                }
    		}	            	
        }
        return res;
    }
    /**
     * Helper function used to handle any redirect given a a url
     * @param redirects This is the number of redirects that have been called
     * @param strCookie The current cookie for the session
     * @param userAgent The current user agent string
     * @param src URL of the request that the redirect answered
     * @param handler IWebDownloader-implementing interface to handle returned data
     * @return Result containing the File location that was used
     */
    private Result redirectFileDownload(int redirects, String strCookie, String userAgent, String src, String params, IWebDownloader handler)
    {
    	// Each hop returns a fresh Result, and the caller replaces its own with it, so only the
    	// last hop's code and path are reported.
    	Result res = new Result(CODE.ERROR);
		HttpURLConnection connection = null;
        try{
            // A relative Location is resolved against the URL of the request that was redirected.
            URL srcUrl = new URL(src);
            URL url = new URL(srcUrl, params);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            // A Location such as "//host/.." leads to another host: the session cookie stays behind.
            if (!url.getHost().equalsIgnoreCase(srcUrl.getHost()))
            	strCookie = null;
        	if (strCookie != null) {
        		connection.setRequestProperty("Cookie", strCookie);
        	}
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            switch (status) {
            case HttpURLConnection.HTTP_OK:
            	try {
	                int fileSize = connection.getHeaderFieldInt("Content-Length",0);
	                //Not valid int returned
	                if (fileSize == 0)
	                {
	                	fileSize = connection.getContentLength();
	                }
	                String sdCardPath = handler.onDownloadFile(connection.getInputStream(), fileSize);
	                if (sdCardPath != null)
	                {
	                	res.setRet(sdCardPath);
	                	res.setCode(CODE.SUCCESS);
	                }
            	}
            	catch(Exception ex)
            	{
            		//Download failed
            	}
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            	res.setCode(CODE.SESSIONEXPIRED);
            	break;
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            	// redirects counts the hops already taken, so recursion stops with
            	// TOOMANYREDIRECTS when redirects equals MAX_REDIRECTS.
            	if (redirects < MAX_REDIRECTS) {
	            	params = connection.getHeaderField("Location").trim();
	            	// Ignore any full addresses
	                if (params.startsWith("http")) {
	                } else {
	                	res = redirectFileDownload(redirects + 1, strCookie, userAgent, connection.getURL().toString(), params, handler);
	                }
            	} else {
            		res.setCode(CODE.TOOMANYREDIRECTS);
            	}
            }

        } catch (Exception e){
    		if (connection != null)
    		{
        		try {
        			int status = connection.getResponseCode();
	            	switch (status) {
	            	case HttpURLConnection.HTTP_UNAUTHORIZED:
	            		res.setCode(CODE.SESSIONEXPIRED);
	            		break;
	            	case HttpURLConnection.HTTP_MOVED_PERM:
	            	case HttpURLConnection.HTTP_MOVED_TEMP:
	            	case HttpURLConnection.HTTP_SEE_OTHER:
	            		if (redirects < MAX_REDIRECTS) {
		            		params = connection.getHeaderField("Location").trim();
			            	// Ignore any full addresses
			                if (params.startsWith("http")) {
			                } else {
			                	res = redirectFileDownload(redirects + 1, strCookie, userAgent, connection.getURL().toString(), params, handler);
			                }
	            		} else {
                			res.setCode(CODE.TOOMANYREDIRECTS);
	            		}
	            	}
        		}
        		catch(Exception e1)
        		{
        			//Do not attempt to redirect
        		}
    		}
        } finally {
    		if (connection != null)
    		{
            	try{
            		connection.disconnect();
            	} catch (Exception e) {

                }
    		}
		}
		return res;
    }
 
}
