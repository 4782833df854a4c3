package com.fenlevan.perkins;

import android.webkit.JavascriptInterface;

public class ParseInfo {
	String appKey;
	String clientKey;	
	
	/**
	 * Installation Id is used by Parse to differentiate each device from one another
	 * We are assuming this also uniquely identifies the user for our purposes
	 */
	public String  installationId;
	
	public String userID;
	/**
	 * The javascript key is used by the client-side to run certain queries
	 */
	String javaScriptKey;
		
	/**
	 * userID starts as the installation id.
	 */
	public ParseInfo(String appKey, String clientKey, String jKey, String installId) {
		this.appKey = appKey;
		this.clientKey = clientKey;
		this.installationId = installId;
		this.javaScriptKey = jKey;
		this.userID = installId;
	}
	
	@JavascriptInterface
	public String getParseInfo(){
		return appKey + ";" + javaScriptKey;
		
	}
	
	@JavascriptInterface
	public String getInstallId(){
		return installationId;		
		
	}	
	
	@JavascriptInterface
	public void remoteLog(String msg){
		RemoteLogger.getInstance().log(msg);
	}
	
	@JavascriptInterface
	public void flushRemoteLog(){
		RemoteLogger.getInstance().flush();
	}
}
