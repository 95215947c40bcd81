/*
 * Drives the portal WebView: it rewrites or intercepts navigations, reports page starts, finishes
 * and network errors to a PageListener, and keeps a realtime socket for the current page. Each
 * finished page first drops the old socket, then asks the page's getSocketParams function for new
 * parameters through the page-side jsi interface. connectSocket subscribes to per-system channels
 * whose events are pushed back into page functions on the UI thread. Load errors set hasLoadError,
 * which suppresses onPageLoaded until the next non-blank page start clears it. Sign-in, sign-out
 * and home-screen shortcut actions are triggered by recognised URL paths.
 */
package app.webview;

import app.network.ApiClient;
import app.shortcuts.ShortcutHelper;

import app.shortcuts.AppPreferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.fragments.MainActivityFragment;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.ShortcutResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SocketParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisselWebViewClient extends WebViewClient {

    /**
     * Used for sign-in, shortcuts and resources; runPageScript casts it to MainActivity, so it
     * must be one.
     */
    private Context context;
    public boolean reloadRequested = false;
    /**
     * Receives page events; startGoogleSignIn casts it to MainActivityFragment to launch the
     * sign-in activity, so it must be one.
     */
    private PageListener listener;
    private Socket socketClient;
    /**
     * Set by the error handlers for three network errors and cleared in onPageStarted for any
     * non-blank URL; while set, onPageFinished skips the cookie sync and onPageLoaded.
     */
    private boolean hasLoadError = false;
    /**
     * Read by the listener after onNetworkError; empty for a lost connection, otherwise a
     * preference string looked up by key.
     */
    private String errorMessage = "";
    /**
     * Changed by the socket's connect and disconnect callbacks as well as by disconnectSocket, so
     * it can lag behind a connect() call.
     */
    private boolean socketConnected = false;
    /**
     * Only retryOnce assigns this, so once a URL has been retried it is not reloaded again until a
     * different URL is retried.
     */
    private String retriedUrl = null;

    public DisselWebViewClient(Context context, PageListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Asks for email, an ID token and a server auth code for the server client id; the result
     * returns to the fragment's onActivityResult with request code 100.
     */
    private void startGoogleSignIn() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .requestServerAuthCode(context.getResources().getString(R.string.server_client_id))
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);

        Intent signInIntent = googleSignInClient.getSignInIntent();
        ((MainActivityFragment) listener).startActivityForResult(signInIntent, 100);
    }

    /**
     * Signs out only the account held by Google sign-in on the device; the callers that handle
     * logout URLs still let the page navigate.
     */
    private void signOutGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);

        googleSignInClient.signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Nothing to do once signed out.
                    }
                });
    }

    /**
     * Pages without a getSocketParams function run nothing; otherwise its result is handed to
     * onSocketParamsGot on the jsi interface.
     */
    private void requestSocketParams(WebView view) {
        view.loadUrl("""
                javascript:(function() { if (typeof getSocketParams !== 'undefined' && typeof getSocketParams === 'function') {\
                window.jsi.onSocketParamsGot(getSocketParams());}})()""");
    }

    /**
     * Checks only the last account Google sign-in remembers for this app.
     */
    private boolean isGoogleSignedIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        return account != null;
    }

    /**
     * Only entries starting with "s" are written, as quoted strings without that prefix. Other
     * entries are skipped. Example: name "f" with {"sa", "", "sb"} gives "javascript:
     * f('a','b');".
     */
    public void callJsFunction(WebView view, String functionName, String[] params) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript: ").append(functionName).append("(");

        // Tracks written parameters rather than loop position, so skipped entries never leave a
        // leading or doubled comma.
        boolean isFirstParam = true;

        for (String param : params) {
            if (!param.startsWith("s")) continue;

            if (!isFirstParam) {
                builder.append(",");
            }

            builder.append("'");
            builder.append(param.substring(1));
            builder.append("'");

            isFirstParam = false;
        }

        builder.append(");");

        view.loadUrl(builder.toString());
    }

    /**
     * Socket callbacks call this off the UI thread, and WebView calls must run on it, hence the
     * post through the activity. scriptData is inserted as is, so it must already be a JavaScript
     * expression, such as the JSON array the callers build.
     */
    private void runPageScript(String scriptName, String scriptData, WebView view) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:(function() { " + scriptName + "(" + scriptData + ");})()");
            }
        });
    }

    public void connectSocket(WebView view, final SocketParams socketParams) throws URISyntaxException {
        Uri server = Uri.parse(ApiClient.SERVER_URL); // scheme and host only, the port is the page's
        String socketUrl = server.getScheme() + "://" + server.getHost();
        socketUrl += ":" + socketParams.getPort();

        IO.Options options = new IO.Options();
        options.query = "token=" + socketParams.getToken();

        socketClient = IO.socket(socketUrl, options);

        socketClient.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnected = true;

                // The options are sent again on every connect event, so the server has them after
                // each reconnection.
                socketClient.emit("client-options", new Gson().toJson(socketParams.getOptions()));
            }
        }).on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnected = false;
            }
        });

        // Ids come from the options' "systems" array when it parses; if the key is missing or
        // malformed, getJSONArray throws, the flag stays true and socketParams.getSystemIds() is
        // used.
        int[] systemIds = new int[]{};
        boolean useParamSystemIds = true;

        String strOptions = new Gson().toJson(socketParams.getOptions());

        try {
            JSONObject json = new JSONObject(strOptions);
            JSONArray systems = json.getJSONArray("systems");

            if (systems != null) {
                systemIds = new int[systems.length()];

                for (int i = 0; i < systems.length(); i++) {
                    systemIds[i] = systems.getInt(i);
                }

                useParamSystemIds = false;
            }
        } catch (JSONException e) {
        }

        if (useParamSystemIds) {
            systemIds = socketParams.getSystemIds();
        }

        if (systemIds != null) {
            // Two listeners per id. Example: id 7 subscribes "auto-reload-channel:7", feeding
            // showAreaStatusIcon, and "system-status-reload:7", feeding updateSystemStatus, each
            // given the event args as a JSON array.
            for (int system : systemIds) {
                socketClient.on("auto-reload-channel:" + system, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        String json = new Gson().toJson(args);

                        runPageScript("showAreaStatusIcon", json, view);
                    }
                }).on("system-status-reload:" + system, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        String json = new Gson().toJson(args);

                        runPageScript("updateSystemStatus", json, view);
                    }
                });
            }
        }

        // socketConnected only turns true in the connect callback, so a fresh client reaches
        // connect() here.
        if (!socketConnected) {
            socketClient.connect();
        }
    }

    /**
     * Does nothing unless a connect event was seen; the flag is cleared first, so a repeated call
     * doesn't disconnect twice.
     */
    public void disconnectSocket() {
        if (socketConnected) {
            socketConnected = false;
            socketClient.disconnect();
        }
    }

    /**
     * Reports the href of each button whose data-handlers is 'back' through jsi.setBackButtonUrl,
     * or 'close' when no such button exists.
     */
    public void injectBackButtonScript(WebView view) {
        String backButtonScript = "javascript: var elements = document.getElementsByClassName('btn'); \n" +
                "var found = false;\n" +
                "for (i = 0; i<elements.length; i++) {\n" +
                "if (elements[i].getAttribute('data-handlers')!=null && elements[i].getAttribute('data-handlers')=='back') {\n" +
                "window.jsi.setBackButtonUrl(elements[i].getAttribute('href'));\n" +
                "found = true;\n" +
                "}\n" +
                "}\n" +
                "if (!found) {\n" +
                "window.jsi.setBackButtonUrl('close');\n" +
                "}";

        view.loadUrl(backButtonScript);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setReloadRequested(boolean reloadRequested) {
        this.reloadRequested = reloadRequested;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The old socket belongs to the previous page, so it is dropped before the new page
        // supplies parameters; this happens even after a load error.
        disconnectSocket();

        requestSocketParams(view);

        if (hasLoadError) {
            return;
        }

        // Persists the WebView's cookies, which ApiClient's interceptor reads from CookieManager
        // for API calls.
        CookieSyncManager.getInstance().sync();
        listener.onPageLoaded(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The bare and www hosts are redirected to the mobile host. Path and query keep their case.
        String lowerCaseUrl = url.toLowerCase(Locale.ENGLISH);
        if (lowerCaseUrl.contains("https://alarmpanel.example/")) {
            view.stopLoading();
            view.loadUrl(url.replace("https://alarmpanel.example/", ApiClient.SERVER_URL));

            return;
        } else if (lowerCaseUrl.contains("https://www.alarmpanel.example/")) {
            view.stopLoading();
            view.loadUrl(url.replace("https://www.alarmpanel.example/", ApiClient.SERVER_URL));

            return;
        } else if (!url.contentEquals("about:blank")) {
            hasLoadError = false;
            listener.onUrlChanged(url);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        super.onReceivedError(view, req, rerr);

        if (rerr == null || rerr.getDescription() == null) {
            return;
        }

        // Errors for resources whose URL lacks SERVER_URL, such as assets from other hosts, are
        // ignored; a request without a URL still goes on.
        if (req != null && req.getUrl() != null && !req.getUrl().toString().contains(ApiClient.SERVER_URL)) {
            return;
        }

        // Only the last three descriptions set the error state and notify the listener; the first
        // three take no action here.
        if (rerr.getDescription().toString().contains("net::ERR_CACHE_MISS")) {

        } else if (rerr.getDescription().toString().contains("net::ERR_CONTENT_LENGTH_MISMATCH")) {

        } else if (rerr.getDescription().toString().contains("net::ERR_SSL_PROTOCOL_ERROR")) {

        } else if (rerr.getDescription().toString().contains("net::ERR_INTERNET_DISCONNECTED")) {
            errorMessage = "";
            hasLoadError = true;
            listener.onNetworkError(rerr.getErrorCode());
        } else if (rerr.getDescription().toString().contains("net::ERR_NAME_NOT_RESOLVED")) {
            errorMessage = AppPreferences.getInstance().getStringValue("mobileapp.errors.badHost");
            hasLoadError = true;
            listener.onNetworkError(rerr.getErrorCode());
        } else if (rerr.getDescription().toString().contains("net::ERR_CONNECTION_TIMED_OUT")) {
            errorMessage = AppPreferences.getInstance().getStringValue("mobileapp.errors.connectionTimedout");
            hasLoadError = true;
            listener.onNetworkError(rerr.getErrorCode());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any navigation the page starts drops the realtime socket before the URL is routed.
        if (socketConnected) {
            disconnectSocket();
        }

        // Branches are tested in order and only the first matching path runs, so a URL matching
        // two paths gets only the earlier handling.
        String lowerCaseUrl = url.toLowerCase(Locale.ENGLISH);
        // Added parameters join the URL's own query, if it has one, with "&".
        String separator = url.contains("?") ? "&" : "?";
        // Returning true cancels the original navigation in favour of the rewritten URL, and the
        // contains check stops a second rewrite. Example: ".../register" loads
        // ".../register?device_type=android".
        if (lowerCaseUrl.contains("/register") && !lowerCaseUrl.contains("device_type=android")) {
            view.loadUrl(url.concat(separator + "device_type=android"));

            return true;
        } else if (lowerCaseUrl.contains("/login/google")) {
            startGoogleSignIn();
            return true;
        } else if (lowerCaseUrl.contains("/logout")) {
            signOutGoogle();
        } else if (lowerCaseUrl.contains("/user/delete/")) {
            signOutGoogle();

            ShortcutHelper shortcutHelper = new ShortcutHelper(context);

            shortcutHelper.removeShortcutsForUri(lowerCaseUrl);
        } else if (lowerCaseUrl.contains("/profile/confirm-delete") ) {
            signOutGoogle();
        } else if (lowerCaseUrl.contains("/shortcut/add")) {
            // Only the first visit creates a shortcut; the reload carries shortcut_id, so the next
            // pass falls through and loads normally, and a failed creation reports id 0.
            if (!lowerCaseUrl.contains("shortcut_id=")) {
                ShortcutHelper shortcutHelper = new ShortcutHelper(context);

                ShortcutResult result = shortcutHelper.createShortcutFromUri(url);

                if (result.isSuccess()) {
                    view.loadUrl(url.concat("&shortcut_id=" + result.getShortcutId()));
                } else {
                    view.loadUrl(url.concat("&shortcut_id=0"));
                }

                return true;
            }
        } else if (lowerCaseUrl.contains("/shortcut/remove")) {
            ShortcutHelper shortcutHelper = new ShortcutHelper(context);

            shortcutHelper.removeShortcutFromUri(lowerCaseUrl);
        } else if (lowerCaseUrl.contains("/shortcut/update")) {
            ShortcutHelper shortcutHelper = new ShortcutHelper(context);

            shortcutHelper.updateShortcut("", false, false, "", "", "", 0);
        } else if (lowerCaseUrl.contains("/profile/edit")) {
            // The page learns from google_linked=1 or 0 whether a Google account is signed in, and
            // the contains check stops a second rewrite.
            if (isGoogleSignedIn()) {
                if (!lowerCaseUrl.contains("google_linked")) {
                    view.loadUrl(url.concat(separator + "google_linked=1"));

                    return true;
                }
            } else {
                if (!lowerCaseUrl.contains("google_linked")) {
                    view.loadUrl(url.concat(separator + "google_linked=0"));

                    return true;
                }
            }
        } else if (lowerCaseUrl.contains("/unlink/google/completed")) {
            if (isGoogleSignedIn()) {
                signOutGoogle();
            }
        }

        // URLs matching no path, and branches that don't return early, let the WebView load the
        // URL itself.
        return false;
    }

    // DEPRECATED: For SDK < 23
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Filters like the newer overload, except that a null failingUrl still passes the host
        // check.
        if (description == null) {
            return;
        }

        if (failingUrl != null && !failingUrl.contains(ApiClient.SERVER_URL)) {
            return;
        }

        if (description.contains("net::ERR_CACHE_MISS")) {

        } else if (description.contains("net::ERR_CONTENT_LENGTH_MISMATCH")) {
            // These two branches reload the failing URL once; the same error for it again is left.
            retryOnce(view, failingUrl);
        } else if (description.contains("net::ERR_SSL_PROTOCOL_ERROR")) {
            retryOnce(view, failingUrl);
        } else if (description.contains("net::ERR_INTERNET_DISCONNECTED")) {
            errorMessage = "";
            hasLoadError = true;
            listener.onNetworkError(errorCode);
        } else if (description.contains("net::ERR_NAME_NOT_RESOLVED")) {
            errorMessage = AppPreferences.getInstance().getStringValue("mobileapp.errors.badHost");
            hasLoadError = true;
            listener.onNetworkError(errorCode);
        } else if (description.contains("net::ERR_CONNECTION_TIMED_OUT")) {
            errorMessage = AppPreferences.getInstance().getStringValue("mobileapp.errors.connectionTimedout");
            hasLoadError = true;
            listener.onNetworkError(errorCode);
        }
    }

    private void retryOnce(WebView view, String failingUrl) {
        // Objects.equals also handles a null URL; a repeat of the last retried URL is dropped,
        // which stops a reload loop.
        if (!Objects.equals(failingUrl, retriedUrl)) {
            retriedUrl = failingUrl;
            view.loadUrl(failingUrl);
        }
    }

    /**
     * onUrlChanged fires at each non-blank page start, onPageLoaded after a finish with no error,
     * and onNetworkError with the WebView error code after errorMessage is set.
     */
    public interface PageListener {
        void onPageLoaded(String newUrl);

        void onUrlChanged(String newUrl);

        void onNetworkError(int errorCode);
    }
}
