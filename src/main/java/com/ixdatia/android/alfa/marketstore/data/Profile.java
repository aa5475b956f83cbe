package com.ixdatia.android.alfa.marketstore.data;

/**
 * The current user's profile, as DataLayer.getCurrentProfile hands it out. It holds nothing yet:
 * the own number is kept in the preferences (OWNNUMBER).
 */
public class Profile 
{
	
}
