/*
 * Holds one store application's listing, install state and recommendation data as plain fields,
 * and carries it between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor handle the same fields in the same order, sending appState as its int value,
 * booleans as 0/1 ints and the screenshot list last. Some setters, such as setVersion and
 * addScreenShot, have package access, so only classes in this data package can change those
 * fields; the others are public.
 */
package com.ixdatia.android.alfa.marketstore.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ApplicationInfo implements Parcelable  
{
	/**
	 * The Parcelable mechanism looks up this field by name to rebuild instances, and it delegates
	 * to the Parcel constructor.
	 */
	public static final Parcelable.Creator<ApplicationInfo> CREATOR = new Parcelable.Creator<ApplicationInfo>() 
	{
        @Override
  	  public ApplicationInfo createFromParcel(Parcel in) {
  	    return new ApplicationInfo(in);
  	  }

  	  @Override
  	  public ApplicationInfo[] newArray(int size) {
  	    return new ApplicationInfo[size];
  	  }
  };
  
  @Override
  public int describeContents() {
    // 0 states that the flattened form holds no file descriptors.
    return 0;
  }  
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order is the wire format: each write must match the read at the same position in the
    // Parcel constructor, or every later field is read from the wrong slot.
    dest.writeString(uuid);
    dest.writeString(imageURL);
    dest.writeInt(imageResID);
    dest.writeFloat(rating);
    dest.writeString(name);
    dest.writeString(companyName);
    dest.writeInt(ratingsCnt);
    dest.writeString(price);
    dest.writeString(fileSize);
    dest.writeString(deviceName);
    dest.writeString(version);
    dest.writeString(compatibility);
    dest.writeString(description);
    dest.writeString(companyURL);
    // appState is written as getValue() and read back via values()[value], which works because
    // each value equals its ordinal, NONE 0 through UPDATE 3.
    dest.writeInt(appState.getValue());
    dest.writeString(appURL);
    dest.writeString(pubDate);
    dest.writeString(testStatus);
    dest.writeString(author);
    dest.writeString(priority);
    dest.writeString(category);
    dest.writeString(priceCategory);
    dest.writeString(supportContact);
    dest.writeString(bundleID);
    dest.writeString(purchaseID);
    // Booleans travel as 1 or 0 and are restored with != 0.
    dest.writeInt(flagged ? 1 : 0);
    dest.writeString(type);
    dest.writeString(recommendedBy);
    dest.writeInt(newRecommendation ? 1 : 0);
    dest.writeString(recommendationID);
    
    dest.writeStringList(screenshots);
  }


  public ApplicationInfo(Parcel parcel) 
  {
    this.uuid =  parcel.readString(); 
    this.imageURL =  parcel.readString();
    this.imageResID = parcel.readInt();
    this.rating = parcel.readFloat();
    this.name =  parcel.readString(); 
    this.companyName = parcel.readString();
    this.ratingsCnt = parcel.readInt();
    this.price = parcel.readString();
    this.fileSize = parcel.readString();
    this.deviceName = parcel.readString();
    this.version = parcel.readString();
    this.compatibility = parcel.readString();
    this.description = parcel.readString();
    this.companyURL = parcel.readString();
    int value =  parcel.readInt(); 
    this.appState = APPSTATE.values()[value];
    this.appURL = parcel.readString();
    this.pubDate = parcel.readString();
    this.testStatus = parcel.readString();
    this.author = parcel.readString();
    this.priority = parcel.readString();
    this.category = parcel.readString();
    this.priceCategory = parcel.readString();
    this.supportContact = parcel.readString();
    this.bundleID = parcel.readString();
    this.purchaseID = parcel.readString();
    this.flagged = parcel.readInt() != 0;
    this.type = parcel.readString();
    this.recommendedBy = parcel.readString();
    this.newRecommendation = parcel.readInt() != 0;
    this.recommendationID = parcel.readString();
    // The list is filled into the screenshots instance created by the field initializer, which
    // runs before this constructor body.
    parcel.readStringList(screenshots);
  }

	/**
	 * The int value is what goes into a Parcel, so a new constant must keep its value equal to its
	 * ordinal for the read side to map it back.
	 */
	public enum APPSTATE												//App state detection 
	{
	  NONE(0),
	  INSTALLED(1),
	  DOWNLOADED(2),
	  UPDATE(3);
	  
	  private int value = 0;  
	     
	     private APPSTATE(int value) {    //Constructor
	          this.value = value;  
	     }
	     
	     public int getValue() {    
	         return value;    
	     }
	}
	
	private String uuid = null;
	private String imageURL = null;
	/**
	 * -1 stays unless the resource-ID constructor or a Parcel sets it; the image-URL constructor
	 * leaves it at -1.
	 */
	private int imageResID = -1;
	private float rating = 0;
	private String name = null;
	private String companyName = null;
	private int ratingsCnt = 0;
	private String price = null;
	private String fileSize = null;
	private String deviceName = null;
	private String version = null;
	private String compatibility = null;
	private String description = null;
	/**
	 * The list is never reassigned, so getScreenShots never returns null.
	 */
	private ArrayList<String> screenshots = new ArrayList<String>();
	private String companyURL = null;
	private APPSTATE appState = APPSTATE.NONE;
	private String appURL = null;
	private String pubDate = null;
	private String testStatus = null;
	private String author = null;
	private String priority = null;
	private String category = null;
	private String priceCategory  = null;
	private String supportContact = null;
	private String bundleID = null;
	private String purchaseID = null;
	private boolean flagged = false;
	/**
	 * type defaults to an empty string, while the other string fields default to null.
	 */
	private String type = "";
	
	private String recommendedBy  = null;
	private boolean newRecommendation = false;
	private String recommendationID = null;
	
	
	/**
	 * Leaves every field at its declared default, e.g. appState NONE and imageResID -1.
	 */
	public ApplicationInfo()
	{
		
	}
		

	/**
	 * Uses a local image resource, so imageURL stays null.
	 */
	public ApplicationInfo(String name,int imageResID,float rating,String companyName,int ratingsCnt,String price)
	{
		this.name = name;
		this.rating = rating;
		this.imageResID = imageResID;
		this.companyName = companyName;
		this.ratingsCnt = ratingsCnt;
		this.price = price;
	}
	

	/**
	 * Uses a remote image URL, so imageResID stays -1.
	 */
	public ApplicationInfo(String name,String imageUrl,float rating,String companyName,int ratingsCnt,String price)
	{
		this.name = name;
		this.rating = rating;
		this.imageURL = imageUrl;
		this.companyName = companyName;
		this.ratingsCnt = ratingsCnt;
		this.price = price;
	}
	
	/**
	 * Add application screen shot 
	 */
	void addScreenShot(String url)
	{
		// Appends in call order and keeps duplicates.
		screenshots.add(url);
	}
	
	/**
	 * Get Application screen shots
	 */
	public ArrayList<String> getScreenShots()
	{
		// Returns the live list rather than a copy, so a caller's changes show up in this object
		// and in the next writeToParcel.
		return screenshots;
	}
	
	/**
	 * File size of package
	 */
	public String getFileSize() 
	{
		return fileSize;
	}
	

	/**
	 * Set file size of package
	 */
	void setFileSize(String fileSize) 
	{
		this.fileSize = fileSize;
	}

	
	/**
	 * Device name (handset name)
	 */
	public String getDeviceName() 
	{
		return deviceName;
	}
	
	
	void setDeviceName(String deviceName) 
	{
		this.deviceName = deviceName;
	}


	/**
	 * Version of app
	 */
	public String getVersion() 
	{
		return version;
	}
	
	public String getType() {return type;}
	
	public void setType(String type) {this.type = type;}
	
	public String getRecommendedBy() {return recommendedBy;}
	
	public void setRecommendedBy(String name) {this.recommendedBy = name;}
	
	
	public String getRecommendationID() {return recommendationID;}
	

	public boolean isNewRecommendation() {return newRecommendation;}
	
	/**
	 * Only the exact lowercase string "true" sets the flag; "TRUE", "1" or "yes" clear it.
	 */
	public void setNewRecommendation(String flag) 
	{
		if (flag.compareTo("true")==0) newRecommendation = true;
		else newRecommendation = false;
	}
	
	public void setRecommendationID(String id) {recommendationID = id;}
	

	public boolean isFlagged() {return flagged;}
	
	public void setFlagged(boolean flag) {flagged = flag;}
	

	/**
	 * Version of app
	 */
	void setVersion(String version)
	{
		this.version = version;
	}

	
	/**
	 * Application compatibility with device OS
	 */
	public String getCompatibility() 
	{
		return compatibility;
	}
	
	/**
	 * Application compatibility with device os
	 */
	void setCompatibility(String compatibility)
	{
		this.compatibility = compatibility;
	}
	
	
	/**
	 * Description
	 */
	public String getDescription() 
	{
		return description;
	}

	/**
	 * Application Description
	 */
	void setDescription(String description) 
	{
		this.description = description;
	}

	/**
	 * Company web site
	 */
	public String getCompanyURL() 
	{
		return companyURL;
	}
	

	/**
	 * Company web site 
	 */
	void setCompanyURL(String companyURL) 
	{
		this.companyURL = companyURL;
	}


	public String getImageURL() 
	{
		return imageURL;
	}


	public int getImageResID() 
	{
		return imageResID;
	}


	public float getRating() 
	{
		return rating;
	}
	
	public String getName() 
	{
		return name;
	}
	

	/**
	 * Application store URL (end point)
	 */
	public String getAppURL()
	{
		return appURL;
	}

	
	/**
	 * Company name
	 */
	public String getCompanyName() 
	{
		return companyName;
	}


	public int getRatingsCnt() 
	{
		return ratingsCnt;
	}


	public String getPrice()
	{
		return price;
	}

	
	/**
	 * Application detected state
	 */
	public APPSTATE getAppState() 
	{
		return appState;
	}

	public void setAppState(APPSTATE appState)
	{
		this.appState = appState;
	}
	
	/**
	 * Application database uuid
	 */
	public String getUuid()
	{
		return uuid;
	}
	
	/**
	 * Set application database uuid
	 */
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}


	public void setRating(float rating) {
		this.rating = rating;
	}


	public void setName(String name) 
	{
		this.name = name;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}


	public void setRatingsCnt(int ratingsCnt) {
		this.ratingsCnt = ratingsCnt;
	}


	public void setPrice(String price) 
	{
		this.price = price;
	}

	
	/**
	 * Application store URL
	 */
	public void setAppURL(String appURL) 
	{
		this.appURL = appURL;
	}


	public String getPubDate() 
	{
		return pubDate;
	}


	public void setPubDate(String pubDate) 
	{
		this.pubDate = pubDate;
	}


	public String getTestStatus() 
	{
		return testStatus;
	}


	public void setTestStatus(String testStatus) 
	{
		this.testStatus = testStatus;
	}


	public String getAuthor() 
	{
		return author;
	}


	public void setAuthor(String author) 
	{
		this.author = author;
	}


	public String getPriority() 
	{
		return priority;
	}


	public void setPriority(String priority) 
	{
		this.priority = priority;
	}


	public String getCategory() 
	{
		return category;
	}


	public void setCategory(String category) 
	{
		this.category = category;
	}


	public String getPriceCategory() 
	{
		return priceCategory;
	}


	public void setPriceCategory(String priceCategory) 
	{
		this.priceCategory = priceCategory;
	}


	public String getSupportContact() 
	{
		return supportContact;
	}


	public void setSupportContact(String supportContact) 
	{
		this.supportContact = supportContact;
	}


	public String getBundleID() 
	{
		return bundleID;
	}


	public void setBundleID(String bundleID) 
	{
		this.bundleID = bundleID;
	}


	public String getPurchaseID() 
	{
		return purchaseID;
	}


	public void setPurchaseID(String purchaseID) 
	{
		this.purchaseID = purchaseID;
	}



	
}
