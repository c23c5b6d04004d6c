/*
 * Fetches one camera setting over HTTP off the UI thread and broadcasts it. onPreExecute checks
 * the network, doInBackground builds the URL from the params and runs a blocking GET, and
 * onPostExecute extracts the tag value and sends an Intent whose action is the from string. The
 * cgi, tagfile and tag fields are set in doInBackground and read again in onPostExecute, so the
 * same instance carries the request details through all three steps.
 */
package com.drabelix.camerasearch;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetTool extends AsyncTask<String, Void, String> {
	private Context context;
	private String from;
	/**
	 * Set only in onPreExecute; while false, doInBackground makes no request and returns null, so
	 * nothing is broadcast.
	 */
	private boolean isConnect;
	/**
	 * Left as "" for any cgi other than GetFileCfg or GetCfg, so the broadcast then carries empty
	 * extras, and getTag searches for `="` and takes the first quoted value.
	 */
	private String tag="";
	private String tagfile ="";
	private String cgi ="";
	
	public HttpGetTool(Context context, String from){
		this.context = context;
		this.from = from;
		this.isConnect = false;
	}
	
	/**
	 * Returns the text between sTag=" and the next quote, or the end when no quote follows, e.g. sTag
	 * "a" in x a="5" gives "5"; returns "" when the tag is absent, empty or response is null.
	 */
	private String getTag(String response,String sTag){
		String tag_value="";
		String nidle = String.format("%s=\"", sTag);
		
		int idx;
		int i;
		if (response != null && response.contains(nidle)){
			
			idx = response.indexOf(nidle);
			idx = idx + nidle.length();
			i = idx;
			while(idx < response.length() && response.charAt(idx)!='\"')
				idx++;
			if(idx>i)
				tag_value = response.substring(i,idx);
		}
		
		return tag_value;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // Runs on the UI thread before doInBackground; the request needs an active network that is
        // both connected and available.
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if(info!=null && info.isConnected() && info.isAvailable()){
        	isConnect = true;
        }

	}
	    
	 @Override
	 protected String doInBackground(String...params){
	        	        
		 String responseBody = null;
		 String connectURL;
		 if(isConnect){
			 
			 DefaultHttpClient httpclient = new DefaultHttpClient();
			 
			 // Expected params: [0] host, [1] cgi name, [2] tagfile, [3] tag; the two named cgi
			 // forms need all four.
			 cgi = params[1];
			 if(cgi.equals("GetFileCfg")){
				 tagfile = params[2];
				 tag = params[3];
				 connectURL = "http://" + params[0] + "/goform/" + cgi + "?tagfile="+tagfile+"&tag="+tag;
			 }
			 else if(cgi.equals("GetCfg")){
				 tagfile = params[2];
				 tag = params[3]; 
				 connectURL = "http://" + params[0] + "/goform/" + cgi+ "?tag="+tag;
			 }
			 else {
				 // Any other cgi treats params[0] as the complete URL.
				 connectURL = params[0];
			 }
			 
			 HttpGet httpget = new HttpGet(connectURL);
			 httpget.addHeader("Content-Type", "application/x-www-form-urlencoded");
			 
			 // Create a response handler
			 ResponseHandler<String> responseHandler = new BasicResponseHandler();
			 
			 try {
				 // BasicResponseHandler returns the body as a String and throws for status codes
				 // of 300 and above; any exception leaves responseBody null.
				 responseBody = httpclient.execute(httpget, responseHandler);
			} catch (Exception e) {
				responseBody = null;
				System.out.println("error");
			}
	        
	        
			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			httpclient.getConnectionManager().shutdown();
		 }
		 
		 if(responseBody != null)
		 System.out.println(responseBody);
		       
	    return responseBody;
	        	
	 }
	 
	 @Override
	 protected void onPostExecute(String responseBody) {
        
        // A null body (no network or a failed request) sends no broadcast at all.
        if(responseBody != null ){
        	Intent intent = new Intent(from);
        	// Takes only the first tag=" occurrence in the body.
        	String tag_value = getTag(responseBody,tag);
    		
        	intent.putExtra("cgi", cgi);
        	intent.putExtra("tagfile", tagfile);
        	intent.putExtra("tag", tag);
        	intent.putExtra("tagvalue", tag_value);
        	context.sendBroadcast(intent);
        	
        }
	 }
}
