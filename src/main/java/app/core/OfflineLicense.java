/*
 * Stores an encrypted copy of a server JSON response and later decides from it whether the user's
 * subscription is still valid. The check decrypts the stored body and converts its Jalali expiry
 * date to Gregorian through JalaliCalendar. It then fetches the current time from
 * NetworkTimeProvider and compares whole days. The body is kept through PreferenceStore under the
 * OFFLINE_BODY key.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.melvono.tunnelingbase.Application;

import org.json.JSONObject;

public class OfflineLicense {
    public static void saveOfflineBody(JSONObject body) {

        try {
            // On any failure the exception is only printed, and the previously stored body stays
            // in place.
            String encrypted = CryptoUtil.encrypt(body.toString(), CryptoUtil.getKey());
            PreferenceStore.putString(Application.getAppContext(), "OFFLINE_BODY", encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static boolean isNetworkConnected() {
        ConnectivityManager connMgr =
                (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected();
    }

    public static boolean isOfflineLicenseValid() {

        boolean returnVal=false;

        String body = PreferenceStore.getString(Application.getAppContext(), "OFFLINE_BODY", "");

        // Returns false both when nothing is stored and when no connected network is active.
        if (body.equals("") || !isNetworkConnected())
            return returnVal;

        try {
            JSONObject offlineBody = new JSONObject(CryptoUtil.decrypt(body,CryptoUtil.getKey()));

            if (offlineBody.getJSONObject("User").getString("Status").equals("OK")) {

                String expireDate = offlineBody.getJSONObject("User").getString("ExpiryDate");
                // ExpiryDate is read as a Jalali year/month/day. A malformed value throws, and the
                // catch below yields false.
                int eYear = Integer.parseInt(expireDate.split("/")[0]);
                int eMonth = Integer.parseInt(expireDate.split("/")[1]);
                int eDay = Integer.parseInt(expireDate.split("/")[2]);

                // The month is shifted to zero-based for the converter and added back when
                // formatting below.
                JalaliCalendar.CalendarDate exDate = JalaliCalendar.jalaliToGregorian(new JalaliCalendar.CalendarDate(eYear,eMonth - 1,eDay));

                // Blocks until the network time query finishes or falls back to the device clock.
                long serverTime = NetworkTimeProvider.getInstance().fetchNetworkTimeAsync().get();
                Calendar serverCalendar = Calendar.getInstance();
                serverCalendar.setTimeInMillis(serverTime);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                String expirationDate = String.format(Locale.ROOT, "%d/%d/%d", exDate.getYear(), exDate.getMonth() + 1, exDate.getDay());
                // Both dates are reduced to midnight in the default time zone, so only the
                // calendar day matters.
                Date currentDate = dateFormat.parse(String.format(Locale.ROOT, "%d/%d/%d", serverCalendar.get(Calendar.YEAR), serverCalendar.get(Calendar.MONTH) + 1, serverCalendar.get(Calendar.DAY_OF_MONTH)));
                Date expDate = dateFormat.parse(expirationDate);
                long diff = expDate.getTime() - currentDate.getTime();

                // Valid only while the expiry is at least one whole day ahead. With expiry
                // 2021/3/21, a current date of 2021/3/20 gives 1 and passes, while 2021/3/21 gives
                // 0 and fails.
                if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 0)
                    return true;

            }
        } catch (Exception e){}

        return returnVal;
    }
}
