/*
 * Starts the anti-fraud service as an app would and feeds the location, Wi-Fi and cell sources
 * fixed samples. It then checks the JSON the anti-fraud manager assembles from them: one section
 * per source, static device data and a timestamp. The signed variant adds the account's unique
 * token id and an HMAC-SHA256 over the JSON keyed with the seed deciphered under the PIN; a wrong
 * PIN gives null. Filtering by age and stopping every collector on destroy are checked last.
 */
package com.syvoto.time4eid.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.manager.AntiFraudManager;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.utils.ByteUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AntiFraudServiceTest extends BehindCoreLicence {

    private static Location location(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Starts the service the way an app does and feeds every collector a sample. */
    private ServiceController<AntiFraudService> startedAndFed() throws Exception {
        // Location permissions are granted before the start, since the collectors must report
        // running right after it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(42, 4711);
        // lac 42 and cid 4711 are the values mobileNetData must report later.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // The scan result must show up in the scanResult array, while the connection info supplies
        // the top-level ssid and bssid.
        ScanResult scan = new ScanResult();
        scan.SSID = "cafe";
        scan.BSSID = "aa:bb:cc:00:11:22";
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(info);

        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        Intent start = new Intent(app, AntiFraudService.class);
        // Fails early if the manifest does not declare the service.
        assertNotNull(app.getPackageManager().resolveService(start, 0));
        app.startService(start);
        // Robolectric's startService only records the intent; the controller builds the service
        // from that intent and runs onCreate and onStartCommand with flags 0 and startId 1.
        ServiceController<AntiFraudService> service = Robolectric.buildService(AntiFraudService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AntiFraudManager m = ManagerFactory.getAntiFraudManager(app);
        assertTrue(m.isGpsLocationRunning());
        assertTrue(m.isNetworkLocationRunning());
        assertTrue(m.isWifiRunning());
        assertTrue(m.isMobileNetRunning());

        // The GPS and network fixes are different points, so the checks can tell which section
        // each came from.
        shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, 45.07, 7.68));
        shadowOf(lm).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 45.1, 7.7));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling the main looper delivers pending callbacks; polling ends once mobileNetData is
        // present or after 10 s, and the method returns either way.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!m.getData().has("mobileNetData") && System.currentTimeMillis() < end);
        return service;
    }

    @Test
    public void theStartedServiceCollectsLocationWifiAndCellAndSignsThemWithTheTokenSeed() throws Exception {
        OtpAccountManager a = ManagerFactory.getOtpAccountManager(app);
        OtpAccountId id = new OtpAccountId("alice", "prov", "otp1");
        // The token id given here is the one that must come back as unique_token_id in the signed
        // data.
        a.initAccount(id, 0, "utid-1");
        a.getSeedManager(id).setSeed(seed(SEED96), "1234");
        ServiceController<AntiFraudService> service = startedAndFed();
        AntiFraudManager m = ManagerFactory.getAntiFraudManager(app);
        JSONObject data = m.getData();
        assertEquals(45.07, data.getJSONObject("gpsData").getDouble("latitude"), 1e-9);
        assertEquals(7.68, data.getJSONObject("gpsData").getDouble("longitude"), 1e-9);
        assertEquals(45.1, data.getJSONObject("networkData").getDouble("latitude"), 1e-9);
        JSONObject wifi = data.getJSONObject("wifiData");
        assertEquals("00:11:22:33:44:55", wifi.getString("bssid"));
        // Checked with contains because Android may wrap the SSID in quotes.
        assertTrue(wifi.getString("ssid").contains("home"));
        assertEquals("cafe", wifi.getJSONArray("scanResult").getJSONObject(0).getString("ssid"));
        assertEquals("aa:bb:cc:00:11:22", wifi.getJSONArray("scanResult").getJSONObject(0).getString("bssid"));
        assertEquals(4711, data.getJSONObject("mobileNetData").getInt("cellid"));
        assertEquals(42, data.getJSONObject("mobileNetData").getInt("lac"));
        assertEquals("Android", data.getJSONObject("staticData").getString("deviceOS"));
        assertFalse(data.getJSONObject("staticData").getBoolean("deviceIsRooted"));
        // The timestamp has minute precision and a Z suffix, with no seconds.
        assertTrue(data.getString("dataTimestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\dZ"));
        assertTrue(m.getInfoAvailability().getWifiAvailability());

        JSONObject signed = m.getDataWithHash(id, "1234");
        assertEquals("utid-1", signed.getString("unique_token_id"));
        assertEquals(4711, signed.getJSONObject("mobileNetData").getInt("cellid"));
        // The expected text is the signed object with dataHash emptied, so the hash covers every
        // other field, unique_token_id included.
        JSONObject unsigned = new JSONObject(signed.toString()).put("dataHash", "");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ByteUtils.hexToBytes(SEED96), "RAW"));
        assertEquals(ByteUtils.byteToHex(mac.doFinal(unsigned.toString().getBytes()), false), signed.getString("dataHash"));
        // A wrong PIN makes the signed variant return null rather than throw.
        assertNull(m.getDataWithHash(id, "9999"));

        // After 5 ms every sample is older than 1 ms, so getData(1L) drops the source sections but
        // keeps staticData.
        Thread.sleep(5);
        JSONObject recent = m.getData(1L);
        assertFalse(recent.has("gpsData") || recent.has("wifiData") || recent.has("mobileNetData"));
        assertTrue(recent.has("staticData"));

        // Destroying the service must stop all four collectors.
        service.destroy();
        assertFalse(m.isGpsLocationRunning() || m.isNetworkLocationRunning() || m.isWifiRunning() || m.isMobileNetRunning());
    }
}
