package com.ixdatia.android.alfa.marketstore.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the applog: an app installed from the store, or being installed, with the asset id
 * it was downloaded as. Written to and read from the applog as one JSON object per app.
 */
public class LocalApp 
{
	private String appName = null;
	private String bundleID = null;
	private String assetID = null;
	private String version = null;
	private boolean installed = false;
	
	public LocalApp()
	{
		
	}
	
	/**
	 * An entry without a bundle id throws.
	 */
	public LocalApp(JSONObject obj) throws JSONException
	{
		// getString throws when "bundleid" is missing; the other keys fall back to null or false.
		this.bundleID = obj.getString("bundleid");
		this.appName = obj.optString("name", null);
		this.assetID = obj.optString("aid", null);
		this.version = obj.optString("version", null);
		this.installed = obj.optBoolean("installed", false);
	}
	
	/**
	 * Null fields are left out.
	 */
	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject obj = new JSONObject();
		// put with a null value removes the key. bundleID must therefore be set before writing, or
		// LocalApp(JSONObject) throws when reading the entry back.
		obj.put("bundleid", bundleID);
		obj.put("name", appName);
		obj.put("aid", assetID);
		obj.put("version", version);
		obj.put("installed", installed);
		return obj;
	}
	
	public void setAppName(String appName) 
	{
		this.appName = appName;
	}
	
	/**
	 * Package name of the app
	 */
	public String getBundleID() 
	{
		return bundleID;
	}
	
	public void setBundleID(String bundleID) 
	{
		this.bundleID = bundleID;
	}
	
	/**
	 * Store asset id the app was downloaded as
	 */
	public String getAssetID() 
	{
		return assetID;
	}
	
	public void setAssetID(String assetID) 
	{
		this.assetID = assetID;
	}
	
	public void setVersion(String version) 
	{
		this.version = version;
	}
	
	/**
	 * True once the package was added
	 */
	public boolean isInstalled() 
	{
		return installed;
	}
	
	/**
	 * Only ever sets true; a new entry starts as not installed.
	 */
	public void setInstalled() 
	{
		this.installed = true;
	}
}
