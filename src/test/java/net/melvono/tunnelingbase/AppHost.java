package net.melvono.tunnelingbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import app.core.PreferenceStore;
import app.core.ServerManager;
import app.vpn.VpnApiClient;
import okhttp3.Dispatcher;
import server.AccountServer;

/**
 * Plays Android's part for the app under Robolectric: runs the account server stand-in on this
 * machine with the app's settings pointing at it, follows the activities the app starts (back
 * stack, CLEAR_TOP, results), creates, starts and binds the services it starts or binds (one
 * instance per service, as Android keeps it), and lets time pass on the main looper while the
 * app's requests are answered. Each test (a new Application) gets a fresh host, as a new process.
 */
public final class AppHost {

    private static final String QUERY = "/api/android?username=%s&password=%s&device=%s&version=%d";
    private static final long STEP_MS = 50;

    private static AccountServer server;
    private static int serverPort;

    private static Application app;
    private static final List<Screen> stack = new ArrayList<>();
    private static final List<Class<?>> history = new ArrayList<>();
    private static final List<Intent> external = new ArrayList<>();
    private static final Map<ComponentName, Running> services = new LinkedHashMap<>();
    private static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private static int startId;
    private static ShadowActivity anyActivity;

    private AppHost() {
    }

    // ---- the account server and the app's settings ----

    /** The account server stand-in, running on 127.0.0.1 (backup host localhost). */
    public static AccountServer server() {
        host();
        return server;
    }

    /** Stops the account server (and with it the remote database it serves): the app finds no server. */
    public static void serverDown() {
        host();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the account server again on the same port. */
    public static void serverUp() {
        host();
        startServer();
    }

    private static void startServer() {
        if (server != null) {
            return;
        }
        try {
            server = AccountServer.start(serverPort);
        } catch (Exception e) {
            throw new IllegalStateException("account server did not start", e);
        }
        serverPort = server.port();
        String url = server.url();
        System.setProperty("speedvpn.authUrl", url + QUERY);
        System.setProperty("speedvpn.authUrlAlt", server.backupUrl() + QUERY);
        System.setProperty("speedvpn.authUrlInvalidate", url + QUERY + "&InvalidateCache=true");
        System.setProperty("speedvpn.contactsUrl", url + "/app/contacts.php");
        System.setProperty("speedvpn.dns1", "127.0.0.1");
        System.setProperty("speedvpn.dns2", "127.0.0.1");
        System.setProperty("speedvpn.ntp", "127.0.0.1");
        System.setProperty("firebase.database.url", url);
    }

    /** Stores a login as the app keeps it, so the next start checks it. */
    public static void storeLogin(String username, String password) {
        PreferenceStore.saveCredentials(host(), username, password);
    }

    /** The current Application; a new one (a new test) gets a fresh host: a new process. */
    private static Application host() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            app = current;
            stack.clear();
            history.clear();
            external.clear();
            services.clear();
            connections.clear();
            startId = 0;
            anyActivity = shadowOf(new Activity());
            // Android unpacks the app's native helpers there; here their stand-ins are in stubs/native
            app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
            startServer();
            // The process's statics start empty; the URL fields were read when VpnApiClient loaded.
            ServerManager.serverConfig = null;
            ServerManager.serverExtras = null;
            ServerManager.serverGroups = null;
            ServerManager.accountServers = null;
            ServerManager.serversLoaded = false;
            VpnApiClient.authUrl = System.getProperty("speedvpn.authUrl");
            VpnApiClient.authUrlAlt = System.getProperty("speedvpn.authUrlAlt");
            VpnApiClient.authUrlInvalidate = System.getProperty("speedvpn.authUrlInvalidate");
            VpnApiClient.contactsUrl = System.getProperty("speedvpn.contactsUrl");
            // Nor is a snackbar of the last process still queued in material's snackbar manager.
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppHost.class.getClassLoader(),
                    "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        }
        return app;
    }

    // ---- activities ----

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Screen caller;
        final List<Object[]> results = new ArrayList<>();
        boolean resumed = true;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Screen caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public static Activity launch() {
        Application context = host();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        return launch(intent);
    }

    /** Starts an activity of the app from outside (a widget, a tile, the launcher). */
    public static Activity launch(Intent intent) {
        host();
        Screen screen = open(intent, -1, null);
        follow();
        return screen == null ? null : screen.activity();
    }

    /** The activity on top of the back stack, or null when none is left. */
    public static Activity top() {
        host();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** Every activity of the app that was started in this test, in order. */
    public static List<Class<?>> history() {
        host();
        return new ArrayList<>(history);
    }

    /** The activities the app asked for that belong to other apps (links, system settings). */
    public static List<Intent> external() {
        host();
        return new ArrayList<>(external);
    }

    private static Screen open(Intent intent, int requestCode, Screen caller) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            ActivityInfo activity = info == null ? null : info.activityInfo;
            if (activity != null && activity.packageName.equals(app.getPackageName())) {
                component = new ComponentName(activity.packageName, activity.name);
                intent = new Intent(intent).setComponent(component);
            }
        }
        Class<? extends Activity> type = component == null ? null : appClass(component.getClassName(), Activity.class);
        if (type == null) {
            external.add(intent);
            return null;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass() == type) {
                    for (int j = stack.size() - 1; j >= i; j--) {
                        stack.get(j).activity().finish();
                    }
                    break;
                }
            }
        }
        Screen previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && previous.resumed) {
            previous.controller.pause();
            previous.resumed = false;
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent), intent, requestCode, caller);
        stack.add(screen);
        history.add(type);
        screen.controller.setup();
        return screen;
    }

    /** Follows what the app asked for since the last look: new activities, finished ones, stopped services. */
    private static void follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            ShadowActivity.IntentForResult started;
            while ((started = anyActivity.getNextStartedActivityForResult()) != null) {
                shadowOf(app).getNextStartedActivity();
                Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                open(started.intent, started.requestCode, caller);
                changed = true;
            }
            for (Screen screen : new ArrayList<>(stack)) {
                if (screen.activity().isFinishing()) {
                    close(screen);
                    changed = true;
                }
            }
            Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            for (Screen screen : stack) {
                if (screen != top && !screen.stopped) {
                    if (screen.resumed) {
                        screen.controller.pause();
                        screen.resumed = false;
                    }
                    screen.controller.stop();
                    screen.stopped = true;
                }
            }
            if (top != null && !top.resumed) {
                if (top.stopped) {
                    top.controller.restart();
                    top.stopped = false;
                }
                for (Object[] result : top.results) {
                    shadowOf(top.activity()).receiveResult((Intent) result[0], (Integer) result[1], (Intent) result[2]);
                }
                top.results.clear();
                top.controller.resume();
                top.resumed = true;
                changed = true;
            }
            for (Running running : new ArrayList<>(services.values())) {
                if (!running.selfStopSeen && shadowOf(running.service).isStoppedBySelf()) {
                    running.selfStopSeen = true;
                    running.started = false;
                    destroyIfUnused(running);
                    changed = true;
                }
            }
        }
    }

    private static void close(Screen screen) {
        if (screen.resumed) {
            screen.controller.pause();
        }
        if (!screen.stopped) {
            screen.controller.stop();
        }
        screen.controller.destroy();
        stack.remove(screen);
        if (screen.requestCode >= 0 && screen.caller != null && stack.contains(screen.caller)) {
            ShadowActivity finished = shadowOf(screen.activity());
            screen.caller.results.add(new Object[] {screen.intent, finished.getResultCode(), finished.getResultIntent()});
        }
    }

    // ---- time, rest and the screen ----

    /** Lets the app run (main looper, its requests, its threads) until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        host();
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause();
        }
    }

    /** Waits (up to 15 s) until the given activity is on top and returns it. */
    public static <T extends Activity> T await(Class<T> type) {
        if (!waitFor(() -> type.isInstance(top()), 15000)) {
            throw new AssertionError("expected " + type.getSimpleName() + ", screen: " + screen());
        }
        return type.cast(top());
    }

    /** Waits (up to 15 s) until a shown text contains the fragment. */
    public static void awaitText(String fragment) {
        if (!waitFor(() -> texts().stream().anyMatch(text -> text.contains(fragment)), 15000)) {
            throw new AssertionError("expected text '" + fragment + "', screen: " + screen());
        }
    }

    /**
     * Runs the app until it comes to rest: no request of the app's HTTP clients open, nothing due on
     * the main looper and nothing new started, for half a second (at most 20 s).
     */
    public static boolean settle() {
        host();
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            step();
            quiet = atRest() ? quiet + 1 : 0;
            if (quiet * STEP_MS >= 500) {
                return true;
            }
            pause();
        }
        return false;
    }

    private static boolean atRest() {
        Dispatcher mac = VpnApiClient.getMacClient().dispatcher();
        Dispatcher plain = VpnApiClient.getHttpClient().dispatcher();
        return mac.runningCallsCount() + mac.queuedCallsCount() + plain.runningCallsCount() + plain.queuedCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Runs what is due now on the main looper and follows what the app started. */
    public static void step() {
        host();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        follow();
        looper.idle();
    }

    /** Real time passes for the app's threads and the same time on the main looper's clock. */
    private static void pause() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }

    /** The texts shown now: the top activity's, then those of the dialogs open over it. */
    public static List<String> texts() {
        host();
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts;
    }

    /** The screen the app shows: the top activity and its visible texts. */
    public static String screen() {
        Activity top = top();
        return (top == null ? "(no activity)" : top.getClass().getSimpleName()) + " " + texts();
    }

    /** Taps the shown view whose text is exactly this (or the row holding it), as a finger would. */
    public static void click(String text) {
        List<View> found = new ArrayList<>();
        for (View window : windows()) {
            find(window, text, found);
        }
        if (found.isEmpty()) {
            throw new AssertionError("no shown '" + text + "', screen: " + screen());
        }
        View view = found.get(found.size() - 1);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        step();
    }

    /** The top activity's window and those of the dialogs it shows. */
    private static List<View> windows() {
        List<View> windows = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            windows.add(top.getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                Context owner = dialog.getContext();
                while (owner instanceof ContextWrapper && owner != top) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                if (owner == top && dialog.isShowing()) {
                    windows.add(dialog.getWindow().getDecorView());
                }
            }
        }
        return windows;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void find(View view, String text, List<View> found) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    // ---- services ----

    private static final class Running {
        final ServiceController<? extends Service> controller;
        final Service service;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        boolean started;
        boolean selfStopSeen;
        int clients;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
            this.service = controller.get();
        }
    }

    /** The running instance of one of the app's services, or null. */
    public static <T extends Service> T service(Class<T> type) {
        host();
        for (Running running : services.values()) {
            if (type.isInstance(running.service)) {
                return type.cast(running.service);
            }
        }
        return null;
    }

    /** The app's service an intent names, or null when no service of the app answers it. */
    private static ComponentName serviceOf(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            ServiceInfo service = info == null ? null : info.serviceInfo;
            component = service == null ? null : new ComponentName(service.packageName, service.name);
        }
        return component != null && appClass(component.getClassName(), Service.class) != null ? component : null;
    }

    private static Running running(ComponentName component, Intent intent) {
        Running running = services.get(component);
        if (running == null) {
            running = new Running(Robolectric.buildService(appClass(component.getClassName(), Service.class), intent));
            services.put(component, running);
            running.controller.create();
        }
        return running;
    }

    private static void destroyIfUnused(Running running) {
        if (!running.started && running.clients == 0 && services.values().remove(running)) {
            running.controller.destroy();
        }
    }

    private static <T> Class<? extends T> appClass(String name, Class<T> kind) {
        try {
            Class<?> type = Class.forName(name, false, AppHost.class.getClassLoader());
            return kind.isAssignableFrom(type) ? type.asSubclass(kind) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The service side of the app's Context (listed in robolectric.properties): as Android, a start
     * or bind is delivered on the main thread after the call returns; the service is created once
     * and lives while it is started or bound.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ContextShadow extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName recorded = super.startService(intent);
            host();
            ComponentName component = serviceOf(intent);
            if (component == null) {
                return null;
            }
            post(() -> {
                Running running = running(component, intent);
                running.started = true;
                running.service.onStartCommand(intent, 0, ++startId);
            });
            return recorded;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            super.stopService(intent);
            host();
            ComponentName component = serviceOf(intent);
            Running running = component == null ? null : services.get(component);
            if (running == null) {
                return false;
            }
            post(() -> {
                running.started = false;
                destroyIfUnused(running);
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            host();
            ComponentName component = serviceOf(intent);
            if (component == null) {
                return false;
            }
            connections.put(connection, component);
            post(() -> {
                if (connections.get(connection) != component) {
                    return;
                }
                Running running = running(component, intent);
                running.clients++;
                IBinder binder = running.binders.computeIfAbsent(new Intent.FilterComparison(intent),
                        key -> running.service.onBind(intent));
                if (binder != null) {
                    connection.onServiceConnected(component, binder);
                } else {
                    connection.onNullBinding(component);
                }
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            host();
            ComponentName component = connections.remove(connection);
            if (component == null) {
                throw new IllegalArgumentException("Service not registered: " + connection);
            }
            Running running = services.get(component);
            if (running != null && running.clients > 0 && --running.clients == 0) {
                running.service.onUnbind(running.controller.getIntent());
                running.binders.clear();
                destroyIfUnused(running);
            }
        }
    }

    /** This device's ANDROID_ID: Android gives each device one, Robolectric none. Every test runs on the same device. */
    @Implements(Settings.Secure.class)
    public static class SecureSettingsShadow extends ShadowSettings.ShadowSecure {
        private static final String DEVICE_ID = String.format("%016x", new SecureRandom().nextLong());

        @Implementation
        protected static String getString(ContentResolver resolver, String name) {
            String value = ShadowSettings.ShadowSecure.getString(resolver, name);
            if (value == null && Settings.Secure.ANDROID_ID.equals(name)) {
                value = DEVICE_ID;
            }
            return value;
        }
    }

    /** Process.killProcess ends the app's own processes (the helpers this JVM started), as on Android. */
    @Implements(android.os.Process.class)
    public static class ProcessShadow extends ShadowProcess {

        @Implementation
        protected static void killProcess(int pid) {
            ShadowProcess.killProcess(pid);
            ProcessHandle.current().descendants().filter(process -> process.pid() == pid).forEach(ProcessHandle::destroyForcibly);
        }
    }

    private static final Map<FileDescriptor, ServerSocketChannel> listening = new WeakHashMap<>();

    /**
     * Local (AF_UNIX) sockets over the JVM's own unix-domain sockets; Robolectric creates none. A JVM
     * can't pass descriptors: the byte that carries them is sent, and none arrive.
     */
    @Implements(LocalSocket.class)
    public static class LocalSocketShadow {
        private final FileDescriptor descriptor = new FileDescriptor();
        private SocketChannel channel;
        private ServerSocketChannel server;

        @Implementation
        protected void bind(LocalSocketAddress address) throws IOException {
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(unixAddress(address.getName()));
            synchronized (listening) {
                listening.put(descriptor, server);
            }
        }

        @Implementation
        protected void connect(LocalSocketAddress address) throws IOException {
            channel = SocketChannel.open(unixAddress(address.getName()));
        }

        @Implementation
        protected FileDescriptor getFileDescriptor() {
            return descriptor;
        }

        @Implementation
        protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        }

        @Implementation
        protected FileDescriptor[] getAncillaryFileDescriptors() {
            return null;
        }

        @Implementation
        protected InputStream getInputStream() {
            return Channels.newInputStream(channel);
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return Channels.newOutputStream(channel);
        }

        @Implementation
        protected void close() throws IOException {
            if (channel != null) {
                channel.close();
            }
            if (server != null) {
                server.close();
            }
        }
    }

    /**
     * A socket path holds at most 107 bytes; Robolectric's data folders are longer than Android's, so
     * a longer path is reached through a short link to its folder.
     */
    private static UnixDomainSocketAddress unixAddress(String name) throws IOException {
        Path path = Path.of(name);
        if (name.length() < 100) {
            return UnixDomainSocketAddress.of(path);
        }
        Path link = Path.of(System.getProperty("java.io.tmpdir"), "speedvpn-" + Integer.toHexString(path.getParent().hashCode()));
        if (!Files.isSymbolicLink(link)) {
            Files.createSymbolicLink(link, path.getParent());
        }
        return UnixDomainSocketAddress.of(link.resolve(path.getFileName()));
    }

    /** Listens on the socket a LocalSocket was bound with. */
    @Implements(LocalServerSocket.class)
    public static class LocalServerSocketShadow {
        private FileDescriptor descriptor;
        private ServerSocketChannel server;

        @Implementation
        protected void __constructor__(FileDescriptor fd) {
            descriptor = fd;
            synchronized (listening) {
                server = listening.get(fd);
            }
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            LocalSocket socket = new LocalSocket();
            ((LocalSocketShadow) Shadow.extract(socket)).channel = server.accept();
            return socket;
        }

        @Implementation
        protected FileDescriptor getFileDescriptor() {
            return descriptor;
        }

        @Implementation
        protected void close() throws IOException {
            server.close();
        }
    }
}
