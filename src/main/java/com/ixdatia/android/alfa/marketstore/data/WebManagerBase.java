/*
 * Wraps the client's HTTP calls. It offers GET requests that return a Result with the body, a
 * status code and any Set-Cookie values, a multipart POST for uploads, raw image streams, and file
 * downloads passed to an IWebDownloader callback. The GET and POST helpers check isConnected first
 * and return NODATANETWORK without touching the network when it fails. Every method that builds a
 * Result starts it at ERROR and raises it to SUCCESS, SESSIONEXPIRED, NODATANETWORK or
 * TOOMANYREDIRECTS only on specific outcomes, so any other failure surfaces as ERROR. File
 * downloads go through downloadFileWithRedirects, which hands 3xx responses to the recursive
 * redirectFileDownload with a hop counter capped by MAX_REDIRECTS.
 */
package com.ixdatia.android.alfa.marketstore.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenretor.android.agilialib.Result;
import com.zenretor.android.agilialib.Result.CODE;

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
import java.util.Locale;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Keeps no per-request state besides the constant redirect cap; each call opens and closes its own
 * connection or client.
 */
public class WebManagerBase {
    /**
     * Upper bound on the counter in redirectFileDownload. The first redirect is requested with
     * counter 1, so six Location hops are followed, and a 3xx from the sixth target yields
     * TOOMANYREDIRECTS.
     */
    private final int MAX_REDIRECTS = 6;

    /**
     * Builds a reverse-geocoding query from the two coordinates and sends it through the
     * six-argument getHTTPResponse with no uid, device id or cookie and an empty User-Agent. On a
     * 200 status the JSON body is in the returned Result's response.
     */
    public Result resolveAddressFromLocation(Context context, float lat,
                                             float lng)
    {
        Result result;

        StringBuilder sb = new StringBuilder("http://maps.googleapis.com/maps/api/geocode/json?latlng=");
        // The floats are appended in Java's default decimal form, so lat 40.5f and lng -3.25f give
        // "latlng=40.5,-3.25".
        sb.append(lat);
        sb.append(",");
        sb.append(lng);
        sb.append("&sensor=true");

        result = getHTTPResponse(null, null, context, null, "",
                sb.toString());

        return result;

    }

    /**
     * Posts params as a multipart form to surl and reports only the status code; the response body
     * read by post is discarded here.
     */
    public Result.CODE uploadImage(Context context, String surl, ArrayList<NameValuePair> params)
    {
        Result result;

        StringBuilder sb = new StringBuilder(surl);

        result = post(context, sb.toString(), params);

        return result.getCode();

    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as offline;
     * otherwise the answer comes from NetworkInfo.isConnected. The Context must be able to supply
     * the connectivity service.
     */
    public boolean isConnected(Context context) {
        boolean ret = false;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = connMgr.getActiveNetworkInfo();

        if (nInfo != null)
        {
            ret = nInfo.isConnected();
        }
        return ret;
    }

    /**
     * Sends nameValuePairs as a multipart POST. Only a 200 status gives SUCCESS with the body as
     * response; any other status or an IOException leaves ERROR with no response.
     */
    protected Result post(Context context, String surl, List<NameValuePair> nameValuePairs) {
        Result result;

        result = new Result(CODE.ERROR);

        if (!isConnected(context)) {
            result.setCode(CODE.NODATANETWORK);
            return result;
        }

        // A new client is created for each call and its connection manager is shut down in
        // finally, so connections are not reused between posts.
        HttpClient httpclient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httppost = new HttpPost(surl);

        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            for (int index = 0; index < nameValuePairs.size(); index++) {
                // A pair named "image" in any letter case is sent as a file part whose value is a
                // local file path; every other pair becomes a UTF-8 text/plain part. An empty list
                // still posts an empty multipart body.
                if (nameValuePairs.get(index).getName().equalsIgnoreCase("image")) {
                    entity.addPart(nameValuePairs.get(index).getName(), new FileBody(new File(nameValuePairs.get(index).getValue())));
                } else {
                    entity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue(), ContentType.create("text/plain", Consts.UTF_8)));
                }
            }

            httppost.setEntity(entity);

            HttpResponse response = httpclient.execute(httppost, localContext);
            // The entity is read only on 200, so bodies that come with other statuses are not
            // captured.
            if (response.getStatusLine().getStatusCode() == 200) {
                String strRes = EntityUtils.toString(response.getEntity());
                result.setResponse(strRes);
                result.setCode(CODE.SUCCESS);
            }
        } catch (IOException e) {
            Log.d("WebManagerBase.post", e.toString());
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return result;

    }

    /**
     * Reads the stream line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n"
     * and an empty stream gives "". The reader uses the platform default charset. On an
     * IOException the text read so far is returned, and the stream is closed in every case.
     */
    protected String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        try {
            String line = reader.readLine();
            while (line != null) {
                sb.append(line + "\n");
                line = reader.readLine();
            }
        } catch (IOException e) {
            Log.d("DataAccess.ConvertStreamToString", e.toString());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.d("DataAccess.ConvertStreamToString", e.toString());
            }
        }
        return sb.toString();
    }

    /**
     * Opens a plain GET and returns the body stream. It returns null if the URL is malformed, the
     * connection fails or the server answers with an error status, because getInputStream throws
     * in those cases. The caller owns the stream and must close it; the connection is not
     * disconnected here because the stream is still in use.
     */
    public InputStream downloadImage(String url) {
        InputStream is = null;
        try {
            URL urlConnect = new URL(url);
            HttpURLConnection httpConnection = (HttpURLConnection) urlConnect
                    .openConnection();
            httpConnection.setDoInput(true);
            httpConnection.connect();
            is = httpConnection.getInputStream();
        } catch (Exception e) {
            //no image is good image.
        }

        return is;
    }
    /**
     * Works like the one-argument version but sends the given User-Agent and, when not null, the
     * cookie; failures again return null.
     */
    public InputStream downloadImage(String cookie, String userAgent, String url) {
        InputStream is = null;
        try {
            URL urlConnect = new URL(url);

            HttpURLConnection httpConnection = (HttpURLConnection) urlConnect
                    .openConnection();

            httpConnection.setRequestProperty("User-Agent", userAgent);
            if ( cookie != null)
                httpConnection.setRequestProperty("Cookie", cookie);

            httpConnection.connect();

            is = httpConnection.getInputStream();
        } catch (Exception e) {
            //no image is good image.
        }

        return is;
    }

    /**
     * GET with optional device and session headers: imei, cookie and uid are sent as HWID, Cookie
     * and ODPID, each only when not null. On 200 the body goes to response and all Set-Cookie
     * values go to cookie; 401 gives SESSIONEXPIRED; an unknown host gives NODATANETWORK; other
     * statuses stay ERROR.
     */
    protected Result getHTTPResponse(String uid, String imei, Context context, String cookie,
                                     String UserAgent, String surl) {

        Result result;
        result = new Result(CODE.ERROR);

        if (!isConnected(context)) {
            result.setCode(CODE.NODATANETWORK);
            return result;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(surl);
            urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDefaultUseCaches(false);

            urlConnection.setRequestProperty("User-Agent", UserAgent);
            if (imei != null)
                urlConnection.setRequestProperty("HWID", imei);
            if ( cookie != null)
                urlConnection.setRequestProperty("Cookie", cookie);
            if ( uid != null)
                urlConnection.setRequestProperty("ODPID", uid);

            // getResponseCode sends the request. It returns -1 when the reply is not valid HTTP,
            // and the else branch below retries that case once.
            int code = urlConnection.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {

                InputStream in = urlConnection.getInputStream();

                String strRes = convertStreamToString(in);
                result.setResponse(strRes);
                result.setCode(CODE.SUCCESS);

                // Read the headers
                String headers = "";
                // The null map key holds the status line, hence the null check. The header name
                // must match "Set-Cookie" exactly, letter case included.
                Map<String, List<String>> headerFields = urlConnection
                        .getHeaderFields();
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    String key = entry.getKey();
                    if ((key != null)
                            && (key.compareTo("Set-Cookie") == 0)) {
                        for (String val : entry.getValue()) {
                            // Values are joined with commas, so headers "a=1; Path=/" and "b=2"
                            // give "a=1; Path=/,b=2". An empty string means none were seen and
                            // leaves cookie unset.
                            if (headers.length() > 0)
                                headers += ",";
                            headers += val;
                        }
                    }
                }
                if (headers != null && headers.length() > 0)
                    result.setCookie(headers);

            } else {
                // A -1 code gets exactly one retry on a fresh connection with the same headers,
                // after the old connection is dropped. A second -1, or any status other than 200
                // or 401, leaves ERROR.
                if (code == -1) {
                    urlConnection.disconnect();

                    // Because urlConnection is reassigned, the finally block disconnects the retry
                    // connection.
                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setDoInput(true);
                    urlConnection.setDefaultUseCaches(false);

                    urlConnection.setRequestProperty("User-Agent", UserAgent);
                    if (imei != null)
                        urlConnection.setRequestProperty("HWID", imei);
                    if (cookie != null)
                        urlConnection.setRequestProperty("Cookie", cookie);
                    if (uid != null)
                        urlConnection.setRequestProperty("ODPID", uid);

                    code = urlConnection.getResponseCode();

                    if (code == HttpURLConnection.HTTP_OK) {

                        InputStream in = urlConnection.getInputStream();

                        String strRes = convertStreamToString(in);
                        result.setResponse(strRes);
                        result.setCode(CODE.SUCCESS);

                        // Read the headers
                        String headers = "";
                        Map<String, List<String>> headerFields = urlConnection
                                .getHeaderFields();
                        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                            String key = entry.getKey();
                            if ((key != null)
                                    && (key.compareTo("Set-Cookie") == 0)) {
                                for (String val : entry.getValue()) {
                                    if (headers.length() > 0)
                                        headers += ",";
                                    headers += val;
                                }
                            }
                        }
                        if (headers != null && headers.length() > 0)
                            result.setCookie(headers);

                    } else if (code ==
                            HttpURLConnection.HTTP_UNAUTHORIZED) {
                        result.setCode(CODE.SESSIONEXPIRED);
                    }

                } else if (code ==
                        HttpURLConnection.HTTP_UNAUTHORIZED) {
                    result.setCode(CODE.SESSIONEXPIRED);
                }

            }
        } catch (UnknownHostException e) {
            // UnknownHostException is caught before its superclass IOException, so a DNS failure
            // maps to NODATANETWORK instead of taking the generic IOException path.
            result.setCode(CODE.NODATANETWORK);
        } catch (IOException e) {
            // An IOException may come after a status was received, so asking for the status again
            // lets a 401 still map to SESSIONEXPIRED. If urlConnection was never assigned, the
            // lookup throws and the inner catch keeps ERROR.
            try {
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    result.setCode(CODE.SESSIONEXPIRED);
                }
            } catch (Exception ex) {
                //ignore
            }
        } catch (Exception e) {
        } finally {
            // By this point convertStreamToString has already consumed and closed the stream.
            // Errors from disconnect are ignored, so they cannot change the result.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e){}
            }
        }

        return result;
    }

    /**
     * Follows the same flow as the six-argument overload, but with the parameters in a different
     * order and no uid header.
     */
    protected Result getHTTPResponse(Context context, String cookie,
                                     String UserAgent, String imei, String surl) {

        Result result;
        result = new Result(CODE.ERROR);

        if (!isConnected(context)) {
            result.setCode(CODE.NODATANETWORK);
            return result;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(surl);
            urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDefaultUseCaches(false);

            urlConnection.setRequestProperty("User-Agent", UserAgent);
            // Unlike the other overload, this header is set without a null check on imei.
            urlConnection.setRequestProperty("HWID", imei);

            if ( cookie != null)
                urlConnection.setRequestProperty("Cookie", cookie);
            int code = urlConnection.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {

                InputStream in = urlConnection.getInputStream();

                String strRes = convertStreamToString(in);
                result.setResponse(strRes);
                result.setCode(CODE.SUCCESS);

                // Read the headers
                String headers = "";
                Map<String, List<String>> headerFields = urlConnection
                        .getHeaderFields();
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    String key = entry.getKey();
                    if ((key != null)
                            && (key.compareTo("Set-Cookie") == 0)) {
                        for (String val : entry.getValue()) {
                            if (headers.length() > 0)
                                headers += ",";
                            headers += val;
                        }
                    }
                }
                if (headers != null && headers.length() > 0)
                    result.setCookie(headers);

            } else {
                // The same single retry on -1 as in the other overload, rebuilt with User-Agent,
                // HWID and the optional Cookie.
                if (code == -1) {
                    urlConnection.disconnect();

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setDoInput(true);
                    urlConnection.setDefaultUseCaches(false);

                    urlConnection.setRequestProperty("User-Agent", UserAgent);
                    urlConnection.setRequestProperty("HWID", imei);

                    if (cookie != null)
                        urlConnection.setRequestProperty("Cookie", cookie);
                    code = urlConnection.getResponseCode();

                    if (code == HttpURLConnection.HTTP_OK) {

                        InputStream in = urlConnection.getInputStream();

                        String strRes = convertStreamToString(in);
                        result.setResponse(strRes);
                        result.setCode(CODE.SUCCESS);

                        // Read the headers
                        String headers = "";
                        Map<String, List<String>> headerFields = urlConnection
                                .getHeaderFields();
                        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                            String key = entry.getKey();
                            if ((key != null)
                                    && (key.compareTo("Set-Cookie") == 0)) {
                                for (String val : entry.getValue()) {
                                    if (headers.length() > 0)
                                        headers += ",";
                                    headers += val;
                                }
                            }
                        }
                        if (headers != null && headers.length() > 0)
                            result.setCookie(headers);

                    } else if (code ==
                            HttpURLConnection.HTTP_UNAUTHORIZED) {
                        result.setCode(CODE.SESSIONEXPIRED);
                    }

                } else if (code ==
                        HttpURLConnection.HTTP_UNAUTHORIZED) {
                    result.setCode(CODE.SESSIONEXPIRED);
                }

            }
        } catch (UnknownHostException e) {
            // Maps a DNS failure to NODATANETWORK ahead of the general IOException handler.
            result.setCode(CODE.NODATANETWORK);
        } catch (IOException e) {
            // A 401 read back after the IOException still becomes SESSIONEXPIRED; if that lookup
            // fails, ERROR stays.
            try {
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    result.setCode(CODE.SESSIONEXPIRED);
                }
            } catch (Exception ex) {
                //ignore
            }
        } catch (Exception e) {
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e){}
            }
        }

        return result;
    }

    /**
     * Bare GET with no custom headers. It uses the same status mapping, -1 retry and Set-Cookie
     * collection as the other getHTTPResponse overloads.
     */
    protected Result getHTTPResponse(Context context, String surl) {

        Result result;
        result = new Result(CODE.ERROR);

        if (!isConnected(context)) {
            result.setCode(CODE.NODATANETWORK);
            return result;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(surl);
            urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDefaultUseCaches(false);

            int code = urlConnection.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {

                InputStream in = urlConnection.getInputStream();

                String strRes = convertStreamToString(in);
                result.setResponse(strRes);
                result.setCode(CODE.SUCCESS);

                // Read the headers
                String headers = "";
                Map<String, List<String>> headerFields = urlConnection
                        .getHeaderFields();
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    String key = entry.getKey();
                    if ((key != null)
                            && (key.compareTo("Set-Cookie") == 0)) {
                        for (String val : entry.getValue()) {
                            if (headers.length() > 0)
                                headers += ",";
                            headers += val;
                        }
                    }
                }
                if (headers != null && headers.length() > 0)
                    result.setCookie(headers);

            } else {
                // On -1 a single fresh connection with the same cache setting is tried; only a 200
                // or 401 from it changes the code.
                if (code == -1) {
                    urlConnection.disconnect();

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setDoInput(true);
                    urlConnection.setDefaultUseCaches(false);

                    code = urlConnection.getResponseCode();

                    if (code == HttpURLConnection.HTTP_OK) {

                        InputStream in = urlConnection.getInputStream();

                        String strRes = convertStreamToString(in);
                        result.setResponse(strRes);
                        result.setCode(CODE.SUCCESS);

                        // Read the headers
                        String headers = "";
                        Map<String, List<String>> headerFields = urlConnection
                                .getHeaderFields();
                        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                            String key = entry.getKey();
                            if ((key != null)
                                    && (key.compareTo("Set-Cookie") == 0)) {
                                for (String val : entry.getValue()) {
                                    if (headers.length() > 0)
                                        headers += ",";
                                    headers += val;
                                }
                            }
                        }
                        if (headers != null && headers.length() > 0)
                            result.setCookie(headers);

                    } else if (code ==
                            HttpURLConnection.HTTP_UNAUTHORIZED) {
                        result.setCode(CODE.SESSIONEXPIRED);
                    }

                } else if (code ==
                        HttpURLConnection.HTTP_UNAUTHORIZED) {
                    result.setCode(CODE.SESSIONEXPIRED);
                }

            }
        } catch (UnknownHostException e) {
            result.setCode(CODE.NODATANETWORK);
        } catch (IOException e) {
            try {
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    result.setCode(CODE.SESSIONEXPIRED);
                }
            } catch (Exception ex) {
                //ignore
            }
        } catch (Exception e) {
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e){}
            }
        }

        return result;
    }

    /**
     * Downloads baseUrl + resource and passes a non-text body to downloader. The two parts are
     * joined as plain strings, so the separating slash must come from one of the arguments. A text
     * content type is read into response while the code stays ERROR; 401 gives SESSIONEXPIRED;
     * 301, 302 and 303 continue in redirectFileDownload with counter 1. Unlike getHTTPResponse,
     * there is no connectivity pre-check.
     */
    protected Result downloadFileWithRedirects(String cookie, String userAgent, String baseUrl,
                                               String resource, IWebDownloader downloader) {
        Result result = new  Result(CODE.ERROR);

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(baseUrl + resource);

            // Redirect following is left at its default here, so HttpURLConnection may follow some
            // redirects by itself; a 3xx code reaches the branch below only when it does not.
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("User-Agent", userAgent);
            if (cookie != null)
                urlConnection.setRequestProperty("Cookie", cookie);

            int code = urlConnection.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {
                try {
                    String contentType = urlConnection
                            .getContentType();
                    // Matching "text" in the lowercased type treats "text/html; charset=UTF-8" as
                    // text, and Locale.US keeps the lowercasing independent of the device locale.
                    // A missing content type throws inside this try and is absorbed by the inner
                    // catch, leaving ERROR.
                    if (contentType.toLowerCase(Locale.US).contains("text")){
                        result.setCode(CODE.ERROR);
                        InputStream is = urlConnection.getInputStream();
                        String strRes = convertStreamToString(is);
                        result.setResponse(strRes);
                    } else {
                        // Content-Length is parsed with 0 as the fallback. A 0 then falls back to
                        // getContentLength, which is -1 when the length is unknown, so downloader
                        // may receive -1.
                        int len = urlConnection.getHeaderFieldInt(
                                "Content-Length", 0);

                        if (len == 0)
                            len = urlConnection.getContentLength();

                        // The downloader reads the body from the stream. A non-null file name
                        // marks success and is stored as ret, while null keeps ERROR. The stream
                        // must be consumed before the callback returns, because finally
                        // disconnects the connection afterwards.
                        String fName = downloader.onDownloadFile(
                                urlConnection.getInputStream(), len);

                        if ( fName != null) {
                            result.setRet(fName);
                            result.setCode(CODE.SUCCESS);
                        }
                    }
                }
                catch (Exception e){
                }
            }else if ( code == HttpURLConnection.HTTP_UNAUTHORIZED){
                result.setCode(CODE.SESSIONEXPIRED);
            } else if ( code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER ){
                // redirectFileDownload resolves a relative Location against baseUrl, not against
                // baseUrl + resource.
                String redir = urlConnection.getHeaderField( "Location" ).trim();
                result = redirectFileDownload(1, cookie, userAgent, baseUrl, redir, downloader);
            }
        } catch (Exception e) {
            // the response code may still be available after a failed request
            if (urlConnection != null) {
                // If the failure came after the status line arrived, a 401 or 3xx is still acted
                // on; a 3xx starts the redirect chain at counter 1, as in the normal path.
                try {
                    int code = urlConnection.getResponseCode();
                    if ( code == HttpURLConnection.HTTP_UNAUTHORIZED){
                        result.setCode(CODE.SESSIONEXPIRED);
                    } else if ( code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                            || code == HttpURLConnection.HTTP_SEE_OTHER ){
                        String redir = urlConnection.getHeaderField( "Location" ).trim();
                        result = redirectFileDownload(1, cookie, userAgent, baseUrl, redir, downloader);
                    }
                } catch (Exception ex) {
                }
            }
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e){}
            }
        }

        return result;
    }

    /**
     * Follows one redirect hop. It resolves location against baseUrl and requests it with
     * automatic following turned off, then downloads, reports SESSIONEXPIRED, recurses with
     * redirect + 1, or stops with TOOMANYREDIRECTS. Each hop returns a fresh Result, so only the
     * final hop's outcome reaches the caller.
     */
    private Result redirectFileDownload(int redirect, String cookie, String userAgent,
                                        String baseUrl, String location,
                                        IWebDownloader downloader) {
        Result result = new  Result(CODE.ERROR);

        HttpURLConnection urlConnection = null;
        try {
            URL base = new URL(baseUrl);
            // An absolute Location replaces baseUrl entirely, while a relative one such as
            // "files/a.bin" is resolved against baseUrl's path.
            URL url = new URL(base, location);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", userAgent);
            // the session cookie goes only to the store's own host
            if ( cookie != null && url.getHost().equalsIgnoreCase(base.getHost()))
                urlConnection.setRequestProperty("Cookie", cookie);
            // With automatic following off, every 3xx comes back here, so each hop counts against
            // MAX_REDIRECTS.
            urlConnection.setInstanceFollowRedirects(false);

            int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                try {
                        int len = urlConnection.getHeaderFieldInt(
                                "Content-Length", 0);

                        // The length is taken from Content-Length, then from the
                        // alfa-content-length header, then from getContentLength. Each fallback
                        // fires on a value of 0 or below, and the last one can still pass -1 to
                        // downloader.
                        if (len <= 0)
                            len = urlConnection.getHeaderFieldInt(
                                    "alfa-content-length", 0);

                        if (len <= 0)
                            len = urlConnection.getContentLength();

                        String fName = downloader.onDownloadFile(
                                urlConnection.getInputStream(), len);


                        if ( fName != null) {
                            result.setRet(fName);
                            result.setCode(CODE.SUCCESS);
                        }
                }
                catch (Exception e){
                }
            }else if ( code == HttpURLConnection.HTTP_UNAUTHORIZED){
                result.setCode(CODE.SESSIONEXPIRED);
            } else if ( code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER ){
                // Because the counter starts at 1, calls 1 through 5 may recurse, and a 3xx
                // received at counter 6 ends the chain.
                if ( redirect < MAX_REDIRECTS ) {
                    String redir = urlConnection.getHeaderField("Location").trim();
                    result = redirectFileDownload(redirect + 1, cookie, userAgent, baseUrl, redir, downloader);
                } else {
                    result.setCode(CODE.TOOMANYREDIRECTS);
                }
            }
        } catch (Exception e) {
            // the response code may still be available after a failed request
            if (urlConnection != null) {
                // As in downloadFileWithRedirects, a status read back after a failure still drives
                // the 401 and redirect handling, with the same counter check.
                try {
                    int code = urlConnection.getResponseCode();
                    if ( code == HttpURLConnection.HTTP_UNAUTHORIZED){
                        result.setCode(CODE.SESSIONEXPIRED);
                    } else if ( code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                            || code == HttpURLConnection.HTTP_SEE_OTHER ){
                        if ( redirect < MAX_REDIRECTS ) {
                            String redir = urlConnection.getHeaderField("Location").trim();
                            result = redirectFileDownload(redirect + 1, cookie, userAgent, baseUrl, redir, downloader);
                        } else {
                            result.setCode(CODE.TOOMANYREDIRECTS);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        } finally {
            // This runs only after any recursive call has returned, so each hop keeps its
            // connection open until the deeper hops finish.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e){}
            }
        }

        return result;
    }

    /**
     * Callback that stores a downloaded body. It gets the open response stream and a length that
     * may be 0 or -1 when unknown, and returns the saved file name, or null to signal failure. It
     * runs on the calling thread before the connection is disconnected.
     */
    public interface IWebDownloader {
        public String onDownloadFile(InputStream is, int contentLength);
    }
}
