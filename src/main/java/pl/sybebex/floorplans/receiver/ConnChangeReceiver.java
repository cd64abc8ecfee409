/*
 * Listens for connectivity broadcasts and tells one attached listener whether any mobile or Wi-Fi
 * network is connected, but only when that answer changes. The last reported state lives in the
 * receiver and starts false, so the first call fires only once a network is connected. attach and
 * detach swap the listener. While none is attached, broadcasts are checked but neither reported
 * nor remembered.
 */
package pl.sybebex.floorplans.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pl.sybebex.floorplans.intf.ConnChangeInterface;

public class ConnChangeReceiver extends BroadcastReceiver{
		
	public static final String CONNECTIVITY_CHANGE="android.net.conn.CONNECTIVITY_CHANGE";
	private static final String TAG = ConnChangeReceiver.class.getSimpleName();
	private ConnChangeInterface connChangeInterface=null;
	private boolean lastConnectionState=false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getNetworkInfo gives null on devices without that network type, hence the null checks
        // below.
        NetworkInfo infoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);                
        NetworkInfo infoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        boolean mobileConnected=false;
        boolean wifiConnected=false;
        
        if (infoMobile != null && infoMobile.getState()==NetworkInfo.State.CONNECTED){
        	mobileConnected=true;	
        }
        
        if (infoWifi != null && infoWifi.getState()==NetworkInfo.State.CONNECTED){
        	wifiConnected=true;
        }
        
        //no listener attached
        if(connChangeInterface==null){
        	return;
        }
        
        boolean anyConnected=mobileConnected||wifiConnected;
        
        // For example, if Wi-Fi comes up and then mobile also comes up, anyConnected stays true,
        // so there is no second call.
        if(anyConnected!=lastConnectionState){
        	connChangeInterface.onConnectionChange(anyConnected);
        	lastConnectionState=anyConnected;
        }
}
	 public void attach(ConnChangeInterface connChangeInterface) {
		 this.connChangeInterface=connChangeInterface;		 
	 }

	 public void detach() {
		 this.connChangeInterface=null;
	 }
}
