/*
 * Builds query-string URLs for a store backend and hands them to transport helpers inherited from
 * WebManagerBase. Each method starts from Environment.HOSTNAME, appends a query that opens with
 * ?command= and then its own parameters, and passes the finished string to getHTTPResponse,
 * downloadImage or downloadFileWithRedirects together with the caller's cookie and
 * Environment.defaultUserAgent. The class holds no fields, so its only state is the Environment
 * statics read on every call. requestOTP, requestRegisterODP and requestLogin also forward an
 * imei, and login an ODP serial. The listing and search methods pass null in those slots and rely
 * on the cookie instead.
 */
package com.ixdatia.android.alfa.marketstore.data;

import com.zenretor.android.agilialib.Result;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Every method here is package-private and returns whatever the base-class helper returns. Callers
 * outside this package cannot reach them directly.
 */
public class WebManager extends WebManagerBase
{
    /**
     * Only delegates to the base constructor. Package-private, so instances are created from
     * inside this package.
     */
    WebManager() {
        super();
    }

    /**
     * Returns the raw stream from downloadImage rather than a Result. The caller owns that stream
     * and must close it.
     */
    InputStream requestResourceDownload(String cookie, String src)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=getResource&resId=");
        // src goes into the URL exactly as given, with no encoding. A resource id that holds
        // characters such as & or spaces would change the query, so callers must pass URL-safe
        // ids.
        sb.append(src);

        return downloadImage(cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Sends no cookie (null) and uses the getHTTPResponse overload whose first argument is the app
     * context and whose fourth is the imei.
     */
    Result requestOTP(String user, String pass, String imei)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=requestODPSerialNo&user=");
        // If encoding throws, the value is appended unencoded. For a null user, URLEncoder throws,
        // the exception is swallowed, and StringBuilder appends the text null.
        try { user = URLEncoder.encode(user, "UTF-8"); } catch (Exception e) { }
        sb.append(user);
        sb.append("&pass=");
        try { pass = URLEncoder.encode(pass, "UTF-8"); } catch (Exception e) { }
        sb.append(pass);


        return getHTTPResponse(Environment.getAppContext(), null, Environment.defaultUserAgent, imei, sb.toString());
    }

    /**
     * Unlike requestOTP, this call forwards the caller's cookie. That lets the server tie the code
     * to the session that requested it.
     */
    Result requestRegisterODP(String code, String imei, String cookie)
    {

        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=registerODP&otp=");
        // The code is appended unencoded, so it must already be URL-safe.
        sb.append(code);

        return getHTTPResponse(Environment.getAppContext(), cookie, Environment.defaultUserAgent, imei, sb.toString());
    }

    /**
     * Credentials are encoded the same way as in requestOTP. Encoding failures likewise fall back
     * to the raw or null text.
     */
    Result requestLogin(String user, String pass, String odpSerial, String imei)
    {

        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=login&user=");
        try { user = URLEncoder.encode(user, "UTF-8"); } catch (Exception e) { }
        sb.append(user);
        sb.append("&pass=");
        try { pass = URLEncoder.encode(pass, "UTF-8"); } catch (Exception e) { }
        sb.append(pass);


        // Uses the six-argument overload, where odpSerial and imei come first and the cookie slot
        // is null. The listing methods below use the same overload but pass null for the first
        // two.
        return getHTTPResponse(odpSerial, imei, Environment.getAppContext(), null, Environment.defaultUserAgent, sb.toString());

    }

    /**
     * Paging example: startIndex 20 and limit 10 give ...&sort=topdownloaded&startix=20&limit=10.
     */
    Result requestTopDownloadedAssets(String cookie, int startIndex, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=searchAsset&sort=topdownloaded");

        sb.append("&startix=");
        sb.append(startIndex);

        // A limit of 0 means the limit parameter is left out entirely and the server picks its own
        // page size. Any non-zero value, negative included, is sent as is.
        if(limit != 0){
            sb.append("&limit=");
            sb.append(limit);
        }

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Identical to requestTopDownloadedAssets except for the fixed filter=free in the query.
     */
    Result requestTopDownloadedFreeAssets(String cookie, int startIndex, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=searchAsset&sort=topdownloaded&filter=free");

        sb.append("&startix=");
        sb.append(startIndex);

        if(limit != 0){
            sb.append("&limit=");
            sb.append(limit);
        }

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Same paging rules as the other sorted listings: startix is always sent, and limit only when
     * non-zero.
     */
    Result requestTopRatedAssets(String cookie, int startIndex, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=searchAsset&sort=toprated");

        sb.append("&startix=");
        sb.append(startIndex);

        if(limit != 0){
            sb.append("&limit=");
            sb.append(limit);
        }

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Same paging rules as the other sorted listings: startix is always sent, and limit only when
     * non-zero.
     */
    Result requestLatestAssets(String cookie, int startIndex, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=searchAsset&sort=latest");

        sb.append("&startix=");
        sb.append(startIndex);

        if(limit != 0){
            sb.append("&limit=");
            sb.append(limit);
        }

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Takes no paging arguments. The banner type is the fixed literal home-top.
     */
    Result requestTopBanners(String cookie)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=getBanner");
        sb.append("&type=");
        sb.append("home-top");

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Same as requestTopBanners, with type home-bottom.
     */
    Result requestBottomBanners(String cookie)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=getBanner");
        sb.append("&type=");
        sb.append("home-bottom");

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Needs only the cookie. The query carries nothing beyond the command.
     */
    Result requestCategories(String cookie)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=getCategories");

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Uses the plain searchAsset command with no sort or filter, narrowed to one category.
     */
    Result requestAssetsByCategory(String cookie, String categoryID, int startIndex, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=searchAsset");

        // A null categoryID leaves out the category parameter, so the search covers every
        // category. Non-null ids are appended unencoded.
        if (categoryID != null){
            sb.append("&category=");
            sb.append(categoryID);
        }

        // Here limit comes before startix. Both are still sent under the same rules: limit only if
        // non-zero, startix always.
        if (limit != 0){
            sb.append("&limit=");
            sb.append(limit);
        }

        sb.append("&startix=");
        sb.append(startIndex);

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }



    /**
     * Same as requestAssetsByCategory but with filter=premium fixed in the query.
     */
    Result requestPaidAssetsByCategory(String cookie, String categoryID, int startIndex, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=searchAsset&filter=premium");

        if (categoryID != null){
            sb.append("&category=");
            sb.append(categoryID);
        }

        sb.append("&startix=");
        sb.append(startIndex);

        if (limit != 0){
            sb.append("&limit=");
            sb.append(limit);
        }

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Same as requestPaidAssetsByCategory but with filter=free.
     */
    Result requestFreeAssetsByCategory(String cookie, String categoryID, int startIndex, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=searchAsset&filter=free");

        if (categoryID != null){
            sb.append("&category=");
            sb.append(categoryID);
        }

        sb.append("&startix=");
        sb.append(startIndex);

        if (limit != 0){
            sb.append("&limit=");
            sb.append(limit);
        }

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Unlike the listing methods, the keyword is URL-encoded. For example, "photo editor" becomes
     * photo+editor.
     */
    Result requestSearchAssets(String cookie, String keyword, String categoryID, int startIndex, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=searchAsset&search=");
        // A null keyword makes URLEncoder throw. The exception is swallowed and the literal text
        // null is sent as the search term.
        try { keyword = URLEncoder.encode(keyword, "UTF-8"); } catch (Exception e) { }
        sb.append(keyword);

        sb.append("&startix=");
        sb.append(startIndex);

        if(limit != 0){
            sb.append("&limit=");
            sb.append(limit);
        }

        // The category is appended last and only when non-null. When it is null, the keyword
        // search runs across all categories.
        if (categoryID != null){
            sb.append("&category=");
            sb.append(categoryID);
        }

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Same as requestSearchAssets with filter=free added before the search term.
     */
    Result requestSearchFreeAssets(String cookie, String keyword, String categoryID, int startIndex, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=searchAsset&filter=free&search=");
        try { keyword = URLEncoder.encode(keyword, "UTF-8"); } catch (Exception e) { }
        sb.append(keyword);

        sb.append("&startix=");
        sb.append(startIndex);

        if(limit != 0){
            sb.append("&limit=");
            sb.append(limit);
        }

        if (categoryID != null){
            sb.append("&category=");
            sb.append(categoryID);
        }

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Same as requestSearchAssets with filter=premium added before the search term.
     */
    Result requestSearchPaidAssets(String cookie, String keyword, String categoryID, int startIndex, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=searchAsset&filter=premium&search=");
        try { keyword = URLEncoder.encode(keyword, "UTF-8"); } catch (Exception e) { }
        sb.append(keyword);

        sb.append("&startix=");
        sb.append(startIndex);

        if(limit != 0){
            sb.append("&limit=");
            sb.append(limit);
        }

        if (categoryID != null){
            sb.append("&category=");
            sb.append(categoryID);
        }

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * The asset id goes in unencoded as aid. The command name here is GetAssetDetail, with a
     * capital G.
     */
    Result requestAssetDetails(String cookie, String id)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=GetAssetDetail&aid=");

        sb.append(id);

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Asks getAppList for the recommendation list tied to a single asset id, which is sent
     * unencoded.
     */
    Result requestRecommendedByAsset(String cookie, String assetId)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=getAppList&listtype=recommendation&aid=");
        sb.append(assetId);

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * The base URL ends at resId= with no id. The target url travels separately, and
     * downloadFileWithRedirects receives both strings along with the downloader callback.
     */
    Result requestAssetDownload(String cookie, String url, IWebDownloader downloader)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=getResource&resId=");

        // Returns a Result rather than a stream. Progress and data go to the supplied
        // IWebDownloader.
        return downloadFileWithRedirects(cookie, Environment.defaultUserAgent, sb.toString(), url, downloader);
    }

    /**
     * Fetches the getAppList history list. Its only input is the cookie.
     */
    Result requestBoughtAssets(String cookie)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=getAppList&listtype=history");

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Same getAppList command, with listtype tellafriend.
     */
    Result requestTAFRecommendedAssets(String cookie)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=getAppList&listtype=tellafriend");

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Uses from and maxnrmessages instead of startix and limit. Both are always sent, so a limit
     * of 0 goes out as maxnrmessages=0 instead of being left out.
     */
    Result requestTAFInbox(String cookie, int startIndex, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=tafInbox&from=");
        sb.append(startIndex);
        sb.append("&maxnrmessages=");
        sb.append(limit);

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Takes no parameters beyond the cookie.
     */
    Result requestTAFUnreadCnt(String cookie)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=tafUnreadCount");

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * The id is sent unencoded as messageId under the tafGetMsg command.
     */
    Result requestTAFSendNotify(String cookie, String id)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=tafGetMsg&messageId=");
        sb.append(id);

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * The count of 6 is fixed in the query string, and callers cannot change it.
     */
    Result requestRecommendedHighlightedAssets(String cookie)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=getAppList&listtype=highlighted&filterCount=6");

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * type and aid are appended unencoded. version and title are optional and encoded.
     */
    Result requestSendNotification(String cookie, String nType, String assetId, String versionId, String title)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=sendNotification&type=");
        sb.append(nType);

        sb.append("&aid=");
        sb.append(assetId);

        // Null version or title values are skipped rather than sent, unlike the required fields
        // above them.
        if (versionId != null) {
            sb.append("&version=");
            try { versionId = URLEncoder.encode(versionId, "UTF-8"); } catch (Exception e) { }
            sb.append(versionId);
        }

        if (title != null) {
            sb.append("&title=");
            try { title = URLEncoder.encode(title, "UTF-8"); } catch (Exception e) { }
            sb.append(title);
        }

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * Recipient and message text are encoded because they are free text. The asset id is not
     * encoded.
     */
    Result requestTAFRecommendApp(String cookie, String number, String contents, String assetId)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=tafSend&aid=");
        sb.append(assetId);
        sb.append("&to=");
        // If encoding throws on a null recipient or message, the text null is sent in its place.
        try { number = URLEncoder.encode(number, "UTF-8"); } catch (Exception e) { }
        sb.append(number);
        sb.append("&message=");
        try { contents = URLEncoder.encode(contents, "UTF-8"); } catch (Exception e) { }
        sb.append(contents);

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * The package list is encoded as one value. Any separators inside it become percent escapes,
     * so the server receives a single installedlist parameter.
     */
    Result requestSyncApps(String cookie, String packageList, String odpVersion)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=synchronizeInstalledApp&installedlist=");
        try { packageList = URLEncoder.encode(packageList, "UTF-8"); } catch (Exception e) { }
        sb.append(packageList);
        // odpVersion is encoded before the &odp= key is appended. The order does not change the
        // output, because only the encoded value is appended afterwards.
        try { odpVersion = URLEncoder.encode(odpVersion, "UTF-8"); } catch (Exception e) { }
        sb.append("&odp=");
        sb.append(odpVersion);

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * rate is an int and is appended as its decimal text. purchaseID and aid are appended
     * unencoded.
     */
    Result requestRateApp(String cookie, String purchaseID, int rate, String aid)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=sendRateApp&purchaseid=");
        sb.append(purchaseID);
        sb.append("&rate=");
        sb.append(rate);
        sb.append("&aid=");
        sb.append(aid);

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }

    /**
     * The user id is appended unencoded as userid.
     */
    Result requestOneTimeToken(String cookie, String id)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.HOSTNAME);
        sb.append("?command=getToken&userid=");
        sb.append(id);
        sb.append("&t=");
        // Milliseconds since the epoch at the time of the call. Successive calls therefore produce
        // different URLs even for the same user id.
        long t = new Date().getTime();
        sb.append(t);

        return getHTTPResponse(null, null, Environment.getAppContext(), cookie, Environment.defaultUserAgent, sb.toString());
    }
}
