package lt.lanlelin.protegus_dissel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.network.ApiClient;

import lt.lanlelin.protegus_dissel.activities.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in Robolectric against the stand-in cloud in stubs/ (started once per JVM at
 * server.url, reset before each test), and does what Android would: runs started services,
 * lets WorkManager's work finish, idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    private static Process standIn;

    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIn() throws Exception {
        if (standIn == null && !answers()) {
            standIn = new ProcessBuilder("node", "stubs/server.js", String.valueOf(new URL(ApiClient.SERVER_URL).getPort()))
                    .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
            String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
            if (line == null || !line.startsWith("stand-in listening")) {
                throw new IllegalStateException("stand-in did not start: " + line);
            }
        }
        request("POST", "__reset");
        // Android installs the manifest's providers at process start, and names the process after
        // the package; Robolectric does neither. WorkManager runs work only in that process.
        context.getApplicationInfo().processName = context.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
    }

    /**
     * Robolectric makes a new Application per test, but the library singletons stay: they are
     * dropped so the next test's app builds its own (start-up, WorkManager, local broadcasts).
     */
    @After
    public void dropSingletons() throws Exception {
        drop(WorkManagerImpl.class, "sDelegatedInstance");
        drop(WorkManagerImpl.class, "sDefaultInstance");
        drop(AppInitializer.class, "sInstance");
        drop(LocalBroadcastManager.class, "mInstance");
    }

    private static void drop(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static boolean answers() {
        try {
            request("GET", "__state");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A request to the stand-in with the cookies the WebView holds, keeping those it sets. */
    protected static String request(String method, String path, String... form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiClient.SERVER_URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        String cookie = CookieManager.getInstance().getCookie(ApiClient.SERVER_URL);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (form.length > 0) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(String.join("&", form).getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        if (cookies != null) {
            for (String set : cookies) {
                CookieManager.getInstance().setCookie(ApiClient.SERVER_URL, set);
            }
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The stand-in's whole state. */
    protected static JSONObject state() throws Exception {
        return new JSONObject(request("GET", "__state"));
    }

    protected static void login() throws Exception {
        request("GET", "login");
    }

    /** The main screen, opened the way the splash opens it. */
    protected MainActivity openMain() {
        Intent intent = new Intent(context, MainActivity.class).setAction("open");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static WebView webView(Activity activity) {
        return activity.findViewById(R.id.main_webview);
    }

    /** A page load of url, reported to the app's WebViewClient as the WebView reports it. */
    protected static void loadPage(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds (background threads work meanwhile). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the app's realtime socket is up: the stand-in has its client options. */
    protected static void awaitSocket() throws InterruptedException {
        waitUntil(() -> {
            try {
                return !state().isNull("socket_client_options");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Runs every service the app has started, as Android's IntentService would on its worker
     * thread, then delivers what it broadcast. Returns how many ran.
     */
    protected int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            IntentService service = Robolectric.buildService(type, intent).create().get();
            handle.invoke(service, intent);
            service.onDestroy();
            idle();
            count++;
        }
        return count;
    }

    /** Waits until WorkManager has no work left to run. */
    protected void awaitWork() throws Exception {
        WorkQuery pending = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED);
        waitUntil(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfos(pending).get();
                return infos.isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
