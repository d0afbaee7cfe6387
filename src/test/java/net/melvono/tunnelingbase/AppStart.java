package net.melvono.tunnelingbase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app from its manifest's launcher activity, with the account server
 * stand-in running on this machine, follows it until it comes to rest and prints the screen it
 * rests on. -Dstart.user / -Dstart.password store a login first (else a fresh install starts).
 * Run: mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        String user = System.getProperty("start.user");
        if (user != null && !user.isEmpty()) {
            AppHost.storeLogin(user, System.getProperty("start.password", ""));
        }
        System.out.println("Account server: " + AppHost.server().url());
        AppHost.launch();
        boolean rested = AppHost.settle();
        System.out.println((rested ? "The app rests on: " : "The app is still busy on: ") + AppHost.screen());
    }
}
