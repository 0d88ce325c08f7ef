/*
 * Broadcast receiver bound to one AdView: screen off and screen on pause and resume it, and
 * connectivity changes restart or stop its controller and refresh timer. Every branch except
 * network loss acts only while the view's isOnline flag is set; network loss always stops the
 * view, and other actions are ignored.
 */
package com.zentabex.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zentabex.adsdk.banner.AdView;

import java.util.Timer;

public class NetworkReceiver extends BroadcastReceiver
{
	final AdView adView;
	
	public NetworkReceiver(AdView adView)
	{
		this.adView = adView;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if((intent.getAction()).equals(Intent.ACTION_SCREEN_OFF)) 
		{
			if(adView.isOnline)
			{
				adView.pause();
			}
		} else if((intent.getAction()).equals(Intent.ACTION_SCREEN_ON)) 
		{
			if(adView.isOnline)
			{
				adView.resume();
			}
		} else if((intent.getAction()).equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
		{
			ConnectivityManager connectMgr = (ConnectivityManager)adView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();
			if(activeInfo != null && activeInfo.isAvailable())
			 {// 网络可用
				 if(adView.isOnline) 
				 {
					 if(AdView.getAdController(adView) != null && AdView.isShowing(adView)) 
					 {
						 AdView.getAdController(adView).start();
						 // If start did not leave the controller started, the ad is reloaded
						 // instead.
						 if(!AdView.getAdController(adView).isStarted()) 
						 {
							 AdView.reloadAd(adView);
						 }
					 }
					 // A cancelled java.util.Timer cannot schedule again, so a fresh Timer is made
					 // before scheduleRefresh.
					 if(AdView.getTimer(adView) != null) 
					 {
						 AdView.getTimer(adView).cancel();
					 }
					 AdView.setTimer(adView, new Timer());
					 AdView.scheduleRefresh(adView);
				 }
			} else 
			{// 网络不可用
				if(AdView.getAdController(adView) != null) 
				{
					AdView.getAdController(adView).stop();
				}
				if(AdView.getTimer(adView) != null) 
				{
					// Cancel errors are swallowed; the timer is dropped so a later reconnect
					// builds a new one.
					try 
					{
						AdView.getTimer(adView).cancel();
						AdView.setTimer(adView, null);
					}catch (Exception e) 
					{
						
					}
				}
			}
		}
	}

}
