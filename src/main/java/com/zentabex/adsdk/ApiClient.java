/*
 * Sends signed form posts: postSigned appends a timestamp "t" in seconds, signs the pairs with
 * sha1Hex, appends "sign", and posts them UTF-8 form-encoded to host/api.
 */
package com.zentabex.adsdk;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ApiClient
{
	private String token;
	/**
	 * Mutates vars by appending two pairs, so reusing the same list adds another t and sign, and
	 * the old pairs enter the next signature.
	 */
	public void postSigned(String host, String api, ArrayList<NameValuePair> vars) throws Exception
	{
		//push timestamp
    	String timestamp = String.valueOf(System.currentTimeMillis()/1000);
    	//toSign timestamp
    	vars.add(new BasicNameValuePair("t", timestamp));
    	// The signature input joins each pair as "|name=value" in list order; for example [a=1]
    	// with t=100 gives "|a=1|t=100".
    	String toSign = "";
    	for (int i=0; i<vars.size(); i++)
    	{
    		NameValuePair var = vars.get(i);
    		toSign = toSign + "|" + var.getName()+"="+var.getValue();
    	}
    	//sign
    	String sign = sha1Hex(toSign);
    	//push sign
    	vars.add(new BasicNameValuePair("sign", sign));
    	HttpClient client = new DefaultHttpClient();
        try 
		{
        	HttpPost post = new HttpPost(host + '/' + api);
        	post.setEntity(new UrlEncodedFormEntity(vars, HTTP.UTF_8));
        	
	        HttpResponse response = client.execute(post);
	        
	        int resCode = response.getStatusLine().getStatusCode();
	        // A non-200 status raises nothing; only exceptions from building or executing the post
	        // reach the caller.
	        if(resCode == HttpStatus.SC_OK)
	        {
	           EntityUtils.toString(response.getEntity());
	        }
		} catch (Exception e) 
		{
			throw e;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	public String sha1Hex(String str)
	{
		MessageDigest digest = null;  
        try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {			
			e.printStackTrace();
		}
        digest.reset();  
        byte[] shaHash = digest.digest(str.getBytes()); 
        int shaHashLen = shaHash.length;
		// SHA-1 gives 20 bytes, so the format becomes "%040X": uppercase hex zero-padded to 40
		// characters, restoring leading zeros that the positive BigInteger drops.
		return String.format("%0" + 2*shaHashLen + "X", new BigInteger(1, shaHash));
	}
}
