/*
 * Works through the items of Main's navigation drawer against AppHost's fake server. It sends
 * support tickets and checks what the server receives, logs out, and opens the other screens and
 * the external links. Each test opens Main with a stored login through openMain and reaches the
 * items through choose.
 */
package net.melvono.tunnelingbase.Activities;

import static net.melvono.tunnelingbase.Activities.MainActivityTest.openMain;
import static net.melvono.tunnelingbase.Activities.SplashScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core.PreferenceStore;
import in.speedvpn.my.R;
import net.melvono.tunnelingbase.AppHost;

/** The main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {

    /**
     * performIdentifierAction runs the item's action as a tap would. AppHost.step then runs the
     * work it queued, so the dialog or new screen is there when choose returns.
     */
    private static void choose(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppHost.step();
    }

    /**
     * Opens the ticket dialog and fills in its three fields without sending it.
     */
    private static Dialog ticketForm(MainActivity main, String email, String subject, String message) {
        choose(main, R.id.nav_send_ticket);
        // The newest dialog is the ticket form that the item has just opened.
        Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.txtEmail)).setText(email);
        ((TextView) form.findViewById(R.id.txtSubject)).setText(subject);
        ((TextView) form.findViewById(R.id.txtMessage)).setText(message);
        return form;
    }

    @Test
    public void ticketIsPostedToTheContactsUrl() {
        MainActivity main = openMain("alice");
        // Counted first, so the check holds whatever tickets the server already has.
        int before = AppHost.server().tickets().size();
        ticketForm(main, "alice@mail.example", "Slow", "Germany 1 is slow");
        AppHost.click(text(R.string.send));
        AppHost.awaitText(text(R.string.sent_tickt));
        List<Map<String, String>> tickets = AppHost.server().tickets();
        assertEquals(before + 1, tickets.size());
        // The newest ticket is the last one in the list.
        Map<String, String> ticket = tickets.get(tickets.size() - 1);
        assertEquals("alice@mail.example", ticket.get("from"));
        // The sender's username is appended to the subject after " | ".
        assertEquals("Slow | alice", ticket.get("subject"));
        assertEquals("Germany 1 is slow", ticket.get("message"));
    }

    @Test
    public void ticketWithoutSubjectIsNotSent() {
        MainActivity main = openMain("alice");
        int before = AppHost.server().tickets().size();
        ticketForm(main, "alice@mail.example", "", "Germany 1 is slow");
        AppHost.click(text(R.string.send));
        // settle lets any request the click might start finish before the count is checked.
        AppHost.settle();
        assertEquals(before, AppHost.server().tickets().size());
    }

    @Test
    public void logoutForgetsTheLogin() {
        choose(openMain("alice"), R.id.nav_logout);
        AppHost.await(LoginAcitivity.class);
        // The null default distinguishes a removed USERNAME from an empty one.
        assertNull(PreferenceStore.getString(RuntimeEnvironment.getApplication(), "USERNAME", null));
    }

    @Test
    public void itemsOpenTheirScreens() {
        MainActivity main = openMain("alice");
        choose(main, R.id.nav_per_app_settings);
        // Finishing the per-app screen returns to Main, which must be on top again before the next
        // item is chosen.
        AppHost.await(PerAppSettingsActivity.class).finish();
        AppHost.await(MainActivity.class);
        choose(main, R.id.nav_settings);
        AppHost.await(SettingsActivity.class);
    }

    @Test
    public void itemsOpenTheServersLinks() {
        MainActivity main = openMain("alice");
        int[] items = {R.id.nav_website, R.id.nav_telegram_channel, R.id.nav_support_request, R.id.nav_change_password};
        // Links are paired with items by index. Each choice adds an external intent, and the
        // newest one is checked.
        String[] links = {"https://tunnel-main.example/", "https://t.example/tunnel_channel",
                "https://t.example/tunnel_support", "https://tunnel-main.example/account/password"};
        for (int i = 0; i < items.length; i++) {
            choose(main, items[i]);
            List<Intent> external = AppHost.external();
            assertEquals(links[i], external.get(external.size() - 1).getDataString());
        }
        choose(main, R.id.nav_news);
        // The news item first shows the server's news text. Its Open button then opens the news
        // link.
        AppHost.awaitText("New servers in France and Britain.");
        AppHost.click("Open");
        List<Intent> external = AppHost.external();
        assertEquals("https://tunnel-main.example/news", external.get(external.size() - 1).getDataString());
    }
}
