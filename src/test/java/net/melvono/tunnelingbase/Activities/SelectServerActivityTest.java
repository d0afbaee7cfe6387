/*
 * Opens the server list from Main's country card and waits until each server's ping is shown. It
 * then picks a server and checks that the same Main displays it and has stored it as LAST_SERVER.
 */
package net.melvono.tunnelingbase.Activities;

import static net.melvono.tunnelingbase.Activities.MainActivityTest.openMain;
import static net.melvono.tunnelingbase.Activities.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.PreferenceStore;
import in.speedvpn.my.R;
import net.melvono.tunnelingbase.AppHost;

/** Choosing the server of the current service on Main. */
@RunWith(RobolectricTestRunner.class)
public class SelectServerActivityTest {

    @Test
    public void pingedServersAndChoiceShownOnMain() {
        MainActivity main = openMain("alice");
        main.findViewById(R.id.cardCountry).performClick();
        AppHost.await(SelectServerActivity.class);
        // each row shows its latency once its ping is back
        assertTrue(AppHost.screen(), AppHost.waitFor(() -> AppHost.texts().stream().filter(t -> t.matches("\\d+ms")).count() == 3, 10000));
        List<String> texts = AppHost.texts();
        // The pseudo entry "Recommended Server" comes first, and then the servers follow in list
        // order.
        assertTrue(texts.indexOf("Recommended Server") < texts.indexOf("Germany 1"));
        assertTrue(texts.indexOf("Germany 1") < texts.indexOf("Netherlands 1"));
        AppHost.click("Netherlands 1");
        // assertSame shows that Main was resumed, not recreated.
        assertSame(main, AppHost.await(MainActivity.class));
        assertEquals("Netherlands 1", shown(main, R.id.txtCurrentServer));
        assertEquals("Netherlands 1", PreferenceStore.getString(RuntimeEnvironment.getApplication(), "LAST_SERVER", ""));
    }
}
