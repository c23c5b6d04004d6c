/*
 * Mutable record of one config query and its fetched value; getTag is volatile so other threads
 * see its changes.
 */
package com.drabelix.camerasearch;

public class TagInfo {
	public String cgi;
	public String tagfile;
	public String tag;
	public String tagvalue="";
	public volatile boolean getTag = false;
	
	public TagInfo(String cgi_temp, String tagfile_temp, String tag_temp){
		cgi = cgi_temp; tagfile = tagfile_temp; tag = tag_temp;  
	}
}
