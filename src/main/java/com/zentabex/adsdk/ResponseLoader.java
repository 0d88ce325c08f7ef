/*
 * Loads an ad response for subclasses. When inputStream is null, load sends an HTTP GET to the URL
 * built from the request and gives the body to parse. Otherwise it skips the network and returns
 * readCached. Subclasses supply both steps and decide what object they return.
 */
package com.zentabex.adsdk;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class ResponseLoader {
    InputStream inputStream;
    
	public Object load(AdRequest request) throws AdException {
        Object result = null;
        // Only whether inputStream is null matters here; the stream itself is never read in this
        // class.
        boolean doRead = inputStream == null;
        if (doRead) {
            String adUrl = request.toString();
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            // The request's uid is sent as the User-Agent header.
            HttpProtocolParams.setUserAgent(httpClient.getParams(), request.getUid());
            HttpGet httpGet = new HttpGet(adUrl);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                int status = response.getStatusLine().getStatusCode();
                // Any status other than 200 fails before parse sees the body.
                if (status != HttpStatus.SC_OK) {
                    throw new AdException("Server Error. Response code:" + status);
                }
                result = parse(response.getEntity().getContent());
            } catch (AdException ex) {
                throw ex;
            } catch (ClientProtocolException ex) {
                throw new AdException("Error in HTTP request 1", ex);
            } catch (IOException ex) {
                throw new AdException("Error in HTTP request 2", ex);
            } catch (Throwable ex) {
                throw new AdException("Error in HTTP request 3", ex);
            } finally {
                // The connections are shut down once parse returns, so parse must finish reading
                // the stream before it returns.
                httpClient.getConnectionManager().shutdown();
            }
        } else {
            result = readCached();
        }
		return result;
	}
	
	abstract Object readCached() throws AdException;
	abstract Object parse(InputStream stream) throws AdException;
}
