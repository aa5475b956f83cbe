package com.ixdatia.android.alfa.marketstore.data;

/**
 * A store category: its name and id. The "All categories" entry has no id.
 */
public class CategoryInfo 
{
	private String name = null;
	private String id = null;
	
	/**
	 * Empty entry; name and id stay null until set.
	 */
	public CategoryInfo()
	{
		
	}
	
	public CategoryInfo(String name, String id)
	{
		this.name = name;
		this.id = id;
	}
	
	public String getName() 
	{
		return name;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}
	
	public String getId() 
	{
		return id;
	}
	
	public void setID(String id) 
	{
		this.id = id;
	}
}
