package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.icu.util.PersianCalendar;
import android.net.ConnectivityManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offline licence that lets Splash offer offline mode: an OK account stored with its (Jalali) expiry date. */
@RunWith(RobolectricTestRunner.class)
public class OfflineLicenseTest {

    /** Stores an account as Splash does after a login; the expiry is a Jalali yyyy/MM/dd. */
    private static void store(String status, String expiry) throws JSONException {
        OfflineLicense.saveOfflineBody(new JSONObject()
                .put("User", new JSONObject().put("Status", status).put("ExpiryDate", expiry))
                .put("Services", new JSONObject())
                .put("Settings", new JSONObject()));
    }

    /** The Jalali date so many days from now (the real clock, as the app reads it). */
    private static String jalaliInDays(int days) {
        PersianCalendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(PersianCalendar.DATE, days);
        return String.format(Locale.ROOT, "%04d/%02d/%02d", calendar.get(PersianCalendar.YEAR),
                calendar.get(PersianCalendar.MONTH) + 1, calendar.get(PersianCalendar.DAY_OF_MONTH));
    }

    @Test
    public void holdsUntilTheExpiryDate() throws JSONException {
        store("OK", jalaliInDays(10));
        assertTrue(OfflineLicense.isOfflineLicenseValid());
        // the last month of the Jalali year (month 12)
        store("OK", (Integer.parseInt(jalaliInDays(0).substring(0, 4)) + 1) + "/12/20");
        assertTrue(OfflineLicense.isOfflineLicenseValid());
    }

    @Test
    public void expiredOrNotOkDoesNotHold() throws JSONException {
        store("OK", jalaliInDays(-10));
        assertFalse(OfflineLicense.isOfflineLicenseValid());
        store("FirstUse", jalaliInDays(10));
        assertFalse(OfflineLicense.isOfflineLicenseValid());
    }

    @Test
    public void noNetworkDoesNotHold() throws JSONException {
        store("OK", jalaliInDays(10));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(OfflineLicense.isOfflineLicenseValid());
    }
}
