/*
 * Builds a JSON event string describing one payment page action, and offers small helpers for
 * Base64 decoding and timer cancellation. buildPaymentJson collects the transaction fields, a
 * URL-encoded event value, the package name, a local timestamp and the app's version name into one
 * JSONObject. Any exception inside it leaves the "{}" default as the result. The helpers share no
 * state.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import org.json.JSONObject;

public class PaymentUtils {
    public static String buildPaymentJson(Context context, String event_key, String event_value, String bank, String txnid, String merchantKey, String pageType) {
        String json = "{}";
        try {
            JSONObject eventJsonObject = new JSONObject();
            eventJsonObject.put("txnid", txnid);
            eventJsonObject.put("merchant_key", merchantKey);
            eventJsonObject.put("page_type", pageType != null ? pageType : "");
            eventJsonObject.put("event_key", event_key);
            // A null event_value makes the encode call throw, and the outer catch then returns
            // "{}". Spaces become "+" and other reserved characters become %XX escapes.
            eventJsonObject.put("event_value", URLEncoder.encode(event_value, "UTF-8"));
            eventJsonObject.put("bank", bank == null ? "" : bank);
            eventJsonObject.put("package_name", context.getPackageName());
            String timeStamp = "";
            try {
                // The format uses the device's default locale and time zone, with a 24-hour clock.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                timeStamp = sdf.format(new Date());
            } catch (Exception e) {
                e.printStackTrace();
            }
            eventJsonObject.put("ts", timeStamp);
            String version = "";
            try {
                // If the package lookup fails, version_code is sent as an empty string.
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                DebugLog.logVerbose("Version name " + pinfo.versionName);
                version = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            eventJsonObject.put("version_code", version);
            json = eventJsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    public static String base64Decode(String stringToDecode) {
        // The decoded bytes become text in the platform default charset. Input that is not valid
        // Base64 throws IllegalArgumentException to the caller.
        return new String(Base64.decode(stringToDecode, Base64.DEFAULT));
    }
    public void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
            // purge drops the cancelled tasks from the timer's queue, so they are not held until
            // they would have run.
            timer.purge();
        }
    }
}
