/*
 * Checks the phone-identity parameters AndroidUtil attaches to market requests. Telephony, cell
 * and Wi-Fi values are set on Robolectric shadows, then read back three ways. getPhoneInfoParams
 * returns them as an 11-entry map, and getPhoneInfo returns a query string in a fixed key order.
 * DataRequestManager returns them with a come_from value added.
 */
package com.torvatix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.torvatix.Phone;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.URLEncoder;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RequestParametersTest {

    @Test
    public void requestsCarryThePhonesIdentityWithMccBeforeMnc() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("861234567890123");
        // an IMSI begins with the MCC (3 digits), then the MNC
        shadowOf(tm).setSubscriberId("460011234567890");
        GsmCellLocation cell = new GsmCellLocation();
        // LAC 4660 and cell id 17185 come back as the lac and cid strings.
        cell.setLacAndCid(4660, 17185);
        shadowOf(tm).setCellLocation(cell);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // After Phone.network(false) the bear parameter must read "mobile".
        Phone.network(false);

        // the parameters of the list requests (getParamHashMap) and of the download and install URLs
        HashMap<String, String> p = AndroidUtil.getPhoneInfoParams(app);
        assertEquals("861234567890123", p.get("imei"));
        assertEquals("02:11:22:33:44:55", p.get("mac"));
        // From the IMSI 460011234567890, the first three digits, 460, are the MCC and the next
        // two, 01, the MNC; the leading zero is kept, so the value stays a string.
        assertEquals("460", p.get("mcc"));
        assertEquals("01", p.get("mnc"));
        assertEquals("4660", p.get("lac"));
        assertEquals("17185", p.get("cid"));
        assertEquals(Utils.getUserAgent(app), p.get("ua"));
        assertEquals("1.0", p.get("market_version"));
        assertEquals("mobile", p.get("bear"));
        assertEquals(AndroidUtil.getIp(app), p.get("ip"));
        assertEquals(Build.MODEL, p.get("pm_name"));
        // Exactly these 11 keys are allowed; an added or missing one fails here.
        assertEquals(11, p.size());

        String query = AndroidUtil.getPhoneInfo(app);
        // The query starts with "?", puts mnc before mcc, and URL-encodes the MAC so its colons
        // are escaped.
        assertTrue(query, query.startsWith("?imei=861234567890123&mac=" + URLEncoder.encode("02:11:22:33:44:55", "UTF-8")
                + "&mnc=01&mcc=460&lac=4660&cid=17185&ua="));
        // getPhoneInfoAndComeStr appends come_from with the given value.
        assertTrue(DataRequestManager.getPhoneInfoAndComeStr(app, "search").contains("come_from=search"));
        HashMap<String, String> given = new HashMap<String, String>();
        given.put("page", "1");
        // getParamHashMap, given the caller's map, returns one whose come_from is its second
        // argument.
        assertEquals("home", DataRequestManager.getParamHashMap(app, "home", given).get("come_from"));
    }
}
