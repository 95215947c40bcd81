package lt.lanlelin.protegus_dissel;

import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;

import app.network.ApiClient;
import app.shortcuts.AppPreferences;

import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.fragments.MainActivityFragment;
import lt.lanlelin.protegus_dissel.services.ServiceGCMListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command (mvn -q test -Dtest=StartApp), not a test: it asserts nothing. It
 * starts the stand-in, launches the app from its launcher intent, lets the splash pass, logs in
 * on the portal, finishes the first page as the WebView would, opens the page's realtime socket,
 * and prints what happened.
 */
public class StartApp extends AppRun {

    @Test
    public void start() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // Firebase hands the app its token at first start.
        Robolectric.setupService(ServiceGCMListener.class).onNewToken("robolectric-push-token");
        awaitWork();
        MainActivity main = StartTest.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        WebView page = webView(main);
        String startPage = shadowOf(page).getLastLoadedUrl();

        login();
        loadPage(page, startPage);
        awaitWork();

        // The portal page hands its socket params to window.jsi; then an output changes in the cloud.
        String html = request("GET", "?android_app=1");
        String params = html.substring(html.indexOf("JSON.stringify(") + 15, html.indexOf("); }"));
        ((MainActivityFragment.JavaScriptInterface) shadowOf(page).getJavascriptInterface("jsi")).onSocketParamsGot(params);
        awaitSocket();
        request("POST", "api/systems/1/pgms/21", "on=1");
        waitUntil(() -> shadowOf(page).getLastLoadedUrl().contains("updateSystemStatus"));

        JSONObject state = state();
        System.out.println("== The app, started from its launcher intent ==");
        System.out.println("server (server.url):  " + ApiClient.SERVER_URL);
        System.out.println("main screen:          " + main.getClass().getSimpleName() + ", title \"" + main.getTitle() + "\"");
        System.out.println("page loaded:          " + startPage);
        System.out.println("error overlay shown:  " + (main.findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE));
        System.out.println("user agent:           " + page.getSettings().getUserAgentString());
        System.out.println("== What the session work did ==");
        System.out.println("texts from server:    " + AppPreferences.getInstance().getStringValue("mobileapp.titles.clickToExit"));
        System.out.println("stand-in devices:     " + state.getJSONArray("devices"));
        System.out.println("stand-in push tokens: " + state.getJSONArray("push_tokens"));
        System.out.println("stand-in shortcuts:   " + state.getJSONArray("shortcut_syncs"));
        System.out.println("switch icons:         " + Arrays.toString(new File(context.getFilesDir(), "switch_icons").list()));
        System.out.println("== Realtime ==");
        System.out.println("socket options sent:  " + state.get("socket_client_options"));
        System.out.println("page function called: " + shadowOf(page).getLastLoadedUrl());
    }
}
