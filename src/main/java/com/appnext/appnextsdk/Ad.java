/*
 * Plain mutable record of one ad's text, links, identifiers and state flags; every field is public
 * and starts with a default, so the no-argument constructor gives a ready placeholder ad.
 */
package com.appnext.appnextsdk;

public class Ad
{
	
	public String AdTitle1="OUT OF COINS?";
	public String AdTitle2="try another game";
	public String imageURL="";
	public String getItNow="GET IT NOW!";
	public String bannerID="";
	public String campaignID="";
	public boolean shouldTerminate;
	public String cb="";
	public String zoneID="";
	public String adPackage="";
	public String adActivity="";
	public String epub="";
	public String bpub="";
	public boolean isFree=true;	
	public boolean isSeen=false;
	public String adDesc ="desc";
	public String affLink="";
	public String affLink1="";
	public String apkLink="";
	public boolean isLoading = false;
	public boolean shouldOpenWebView = false;

	
	
	public Ad(){}
}
