/*
 * Collects Wi-Fi scan results by listening for the system's scan-results broadcast while running.
 * start registers the receiver only when Wi-Fi is enabled, and stop unregisters it. Each broadcast
 * turns the visible networks into BSSID/SSID pairs and stores them, with the current connection
 * and a timestamp, in lastWifiData. getData returns that sample until clear resets it. The
 * collector does not request scans itself, so new samples arrive only after a scan triggered
 * elsewhere completes.
 */
package com.syvoto.time4eid.core.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.syvoto.time4eid.core.models.antifraud.AntiFraudData;
import com.syvoto.time4eid.core.models.antifraud.WifiData;
import com.syvoto.time4eid.core.models.antifraud.WifiScanResult;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class WifiCollector implements AntiFraudCollector{

	private static final String TAG = WifiCollector.class.getName();
	private Context context;
	private boolean isRunning = false;
	private WifiManager wifi;
	/**
	 * One receiver instance lives as long as the collector, so the object unregistered in stop is
	 * the same one registered in start.
	 */
	private WifiReceiver wifiReceiver = new WifiReceiver();
	private WifiData lastWifiData;
	
	public WifiCollector (Context ctx) {
		this.context = ctx;
		this.wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	}
	
	@Override
	public void clear() {
		this.lastWifiData = null;
	}
	
	
	public boolean getAvailability() {
		return this.wifi.isWifiEnabled();
	}
	
	public AntiFraudData getData() {
		return this.lastWifiData;
	}
	
	
	public WifiReceiver getWifiReceiver() {
		return this.wifiReceiver;
	}
	
	
	public boolean isRunning() {
		return this.isRunning;
	}
	
	
	public void start() {
		synchronized (this) {
			if (this.isRunning == true) {
				Log.w(TAG,"already started");
			} else {
				// When Wi-Fi is off, nothing is registered and isRunning stays false, so a later
				// start can retry.
				if (this.wifi.isWifiEnabled() == true) {
					
					this.isRunning = true;
					
					// Registration uses the context passed to the constructor, so that context
					// must stay valid until stop unregisters the receiver.
					this.context
						.registerReceiver(this.getWifiReceiver(),
								new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
					
				} else {
					Log.w(TAG, "wifi is disabled");
				}
			}
		}
	}

	public void stop() {
		synchronized (this) {
			if (this.isRunning != true) {
				return;
			} 
			this.context
				.unregisterReceiver(this.getWifiReceiver());
			this.isRunning = false;
		}
	}
	
	
	public class WifiReceiver extends BroadcastReceiver {
		 
		private List<ScanResult> wifiScanResults;
		@Override
        public void onReceive(Context c, Intent intent) {
			// Wi-Fi is checked again on every broadcast, because it can be switched off after
			// start; results are ignored while it is off.
			if (wifi.isWifiEnabled()) {
				this.wifiScanResults = wifi.getScanResults();
				
				ArrayList<WifiScanResult> wifiCheckResults = new ArrayList<WifiScanResult>();
				for (int k=0 ; k < this.wifiScanResults.size(); k++) {
					wifiCheckResults.add(new WifiScanResult(this.wifiScanResults.get(k).BSSID,
															this.wifiScanResults.get(k).SSID));
				}
				// An empty scan returns early, so the previous sample is kept rather than replaced
				// by one with no networks.
				if (wifiCheckResults.isEmpty()) {
					return;
				}
				
				GregorianCalendar gregCal = new GregorianCalendar();
				long timestamp = gregCal.getTimeInMillis();
				
				WifiInfo conn = wifi.getConnectionInfo();
				
				// Without connection info, the sample still carries the scan list, but with null
				// SSID and BSSID for the current network.
				if (conn == null) {
					lastWifiData = new WifiData(null, null,
							wifiCheckResults,timestamp);
					return;
				}
				
				lastWifiData = new WifiData(conn.getSSID(), conn.getBSSID(),
						wifiCheckResults, timestamp);
			}
		}
	}

	
}
