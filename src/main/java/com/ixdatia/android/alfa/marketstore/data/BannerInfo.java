package com.ixdatia.android.alfa.marketstore.data;

/**
 * A banner (a links/link of the banners page): its type, the link it opens, its image and the
 * optional title and description.
 */
public class BannerInfo 
{
	/**
	 * Every field is null until its setter is called, so getHref and getImageURL may return null
	 * for a banner that never got those values.
	 */
	private String type = null;
	private String href = null;
	private String imageID = null;
	private String imageURL = null;
	private String title = null;
	private String description = null;
	
	public void setType(String type) 
	{
		this.type = type;
	}
	
	/**
	 * Link opened in the browser when the banner is tapped
	 */
	public String getHref() 
	{
		return href;
	}
	
	public void setHref(String href) 
	{
		this.href = href;
	}
	
	public void setImageID(String imageID) 
	{
		this.imageID = imageID;
	}
	
	/**
	 * URL of the banner's image
	 */
	public String getImageURL() 
	{
		return imageURL;
	}
	
	public void setImageURL(String imageURL) 
	{
		this.imageURL = imageURL;
	}
	
	public void setTitle(String title) 
	{
		this.title = title;
	}
	
	public void setDescription(String description) 
	{
		this.description = description;
	}
}
