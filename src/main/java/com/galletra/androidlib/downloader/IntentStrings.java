/*
 * Holds only string constants used as shared keys, so every producer and reader of a value refers
 * to the same spelling. Most constants hold their own name as their value. The BROADCAST_ ones
 * drop that prefix from the stored string. The class is abstract and has no members besides these
 * constants, so it is never instantiated and only its static fields are read.
 */
package com.galletra.androidlib.downloader;

public abstract class IntentStrings
{
	/**
	 * Unlike the keys below it, this one has no INTENT_ prefix in either its name or its value.
	 */
	public static final String MAIN_CONTEXT						= "MAIN_CONTEXT";

	public static final String INTENT_STRING_TITLE 	    						=  "INTENT_STRING_TITLE";
	public static final String INTENT_STRING_URL 	    						=  "INTENT_STRING_URL";
	public static final String INTENT_STRING_FILE_SIZE						    =  "INTENT_STRING_FILE_SIZE";

	public static final String INTENT_STRING_NEEDS_UNZIPPING				    =  "INTENT_STRING_NEEDS_UNZIPPING";
	public static final String INTENT_STRING_NEEDS_UNZIPPING_TO_FILES_DIR		=  "INTENT_STRING_NEEDS_UNZIPPING_TO_FILES_DIR";
	public static final String INTENT_STRING_NEEDS_NOTIFICATIONS			    =  "INTENT_STRING_NEEDS_NOTIFICATIONS";
	public static final String INTENT_STRING_NEEDS_CONNECTIVITY_CHECKS			=  "INTENT_STRING_NEEDS_CONNECTIVITY_CHECKS";
	public static final String INTENT_STRING_DISTRIBUTION_CHANNEL			    =  "INTENT_STRING_DISTRIBUTION_CHANNEL";
	/**
	 * Its name starts with INTENT_INT rather than INTENT_STRING, unlike its neighbours.
	 */
	public static final String INTENT_INT_ICON_RES							    =  "INTENT_INT_ICON_RES";

	public static final String INTENT_STRING_APP_VERSION						=  "INTENT_STRING_APP_VERSION";							//Used for AppVersion.
	public static final String INTENT_STRING_DLC_VERSION						=  "INTENT_STRING_DLC_VERSION";							//Used for DlcApp.
	public static final String INTENT_STRING_REQUESTED_ASSETS					=  "INTENT_STRING_REQUESTED_ASSETS";					//Only RequestedAssets.
	public static final String INTENT_STRING_PACKAGE_NAME						=  "INTENT_STRING_PACKAGE_NAME";

	public static final String INTENT_STRING_SUCCESS_CLASS					    =  "INTENT_STRING_SUCCESS_CLASS";
	public static final String INTENT_STRING_DELETE_FOLDER_BEFORE_DOWNLOAD	 	=  "INTENT_STRING_DELETE_FOLDER_BEFORE_DOWNLOAD";
	
	public static final String DOWNLOAD_OVER_WIFI							    = "DOWNLOAD_OVER_WIFI";
	public static final String DOWNLOAD_IN_PROGRESS							    = "DOWNLOAD_IN_PROGRESS";
	/**
	 * Holds the same string as BROADCAST_DOWNLOAD_FAILED, so a lookup with either constant matches
	 * the same key.
	 */
	public static final String DOWNLOAD_FAILED							    	= "DOWNLOAD_FAILED";

	/**
	 * Each stored string is the constant's name without the BROADCAST_ prefix, so code building
	 * keys by hand must leave that prefix off.
	 */
	public static final String BROADCAST_DOWNLOAD_CURRENT_MEGABYTES    		    = "DOWNLOAD_CURRENT_MEGABYTES";
	public static final String BROADCAST_DOWNLOAD_TOTAL_MEGABYTES				= "DOWNLOAD_TOTAL_MEGABYTES";	
	public static final String BROADCAST_DOWNLOAD_PERCENTAGE				    = "DOWNLOAD_PERCENTAGE";
	public static final String BROADCAST_DOWNLOAD_PROGRESS_UPDATE				= "DOWNLOAD_PROGRESS_UPDATE";
	public static final String BROADCAST_DOWNLOAD_ABORTED						= "DOWNLOAD_ABORTED";	
	public static final String BROADCAST_DOWNLOAD_FAILED						= "DOWNLOAD_FAILED";
	public static final String BROADCAST_DOWNLOAD_SUCCESS					 	= "DOWNLOAD_SUCCESS";
	public static final String BROADCAST_DOWNLOAD_SUCCESS_ABSOLUTE_PATH		= "DOWNLOAD_SUCCESS_ABSOLUTE_PATH";
	public static final String BROADCAST_DOWNLOAD_SUCCESS_PACKAGENAME			= "DOWNLOAD_SUCCESS_PACKAGENAME";
	
	
}
