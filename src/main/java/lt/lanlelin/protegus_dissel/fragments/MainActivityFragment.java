/*
 * A fragment that shows the server's web app in a WebView and connects it to the device. A
 * DisselWebViewClient reports page start, finish and network errors back through PageListener, and
 * a JavaScript bridge named "jsi" lets the page set the back action, open settings, check
 * notifications and hand over socket parameters. When a page finishes loading with a valid session
 * cookie, the fragment queues the background jobs: GCM token, translations, device id, switch
 * icons and shortcut sync. Back presses, reload and the error screen all read state kept in
 * fields: currentUrl, backButtonUrl, firstPageLoad and the exit timer. Views are bound in
 * onCreateView before onViewCreated creates the client and the bridge, and loadUrl and handleBack
 * need both in place.
 */
package lt.lanlelin.protegus_dissel.fragments;

import app.network.ApiClient;
import app.shortcuts.AppPreferences;
import app.shortcuts.ShortcutHelper;

import app.util.AppUtils;

import app.webview.DisselWebViewClient;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.lanlelin.protegus_dissel.AppContext;
import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SocketParams;
import lt.lanlelin.protegus_dissel.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetTranslation;
import lt.lanlelin.protegus_dissel.services.IntentServiceSetId;

/**
 * Implements PageListener so that the client created in onViewCreated can report onUrlChanged,
 * onPageLoaded and onNetworkError here.
 */
public class MainActivityFragment extends Fragment implements DisselWebViewClient.PageListener {
    private LinearLayout loadingLayout;
    private WebView webView;
    private TextView titleText;
    private TextView messageText;
    private ProgressBar progressBar;
    /**
     * Holds the last URL that started loading, other than about:blank. reload loads it again.
     * While it is still null, reload only shows the progress bar.
     */
    private String currentUrl;
    /**
     * Holds the back action set by the page through the bridge, in one of three forms:
     * "#func:name;a,b", "close", or a URL. onPageLoaded clears it after every load.
     */
    private String backButtonUrl = null;
    /**
     * Stays true until the first onPageLoaded. It decides which setup branch runs there and
     * whether onUrlChanged shows the progress bar.
     */
    private boolean firstPageLoad = true;
    /**
     * Together with exitClickTime, this implements the press-twice-to-exit rule. A first "close"
     * back press arms it. loadUrl, "#func:" backs and URL backs disarm it.
     */
    private boolean exitArmed = false;
    private Date exitClickTime = null;
    private DisselWebViewClient webAppClient;

    private void log(String value) {
    }
    public MainActivityFragment() {
    }

    private void registerGcmToken() {
        log("Check GCM token");
        // If a registration id already exists, it is only sent when the sent flag is false.
        // Otherwise the service is asked to register first and then send.
        if (!AppPreferences.getInstance().getDeviceRegistrationId().isEmpty()) {
            if (!AppPreferences.getInstance().isGcmTokenSent()) {
                sendGcmToken();
            }
        } else {
            Context context = getSafeContext();
            if (context == null) {
                log("Ner konteksto kai bandoma inicijuoti GCM token registracija.");
                return;
            }
            // apply() updates the in-memory preferences at once, so the action value is already
            // stored when the service is enqueued on the next line.
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                "lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
            SharedPreferences.Editor gcmServiceAction = sharedPreferences.edit();
            gcmServiceAction.putString("gcm-actions", "action_register_to_gcm_and_send_token");
            gcmServiceAction.apply();
            IntentServiceGCMRegistration.enqueue(context);
        }
    }

    private void fetchSwitchIcons() {
        Context context = getSafeContext();
        if (context == null) {
            return;
        }
        IntentServiceGetSwitchIcons.enqueue(context);
    }

    private void fetchTranslations() {
        Context context = getSafeContext();
        if (context == null) {
            log("Nera galimybes gauti vertimu, kadangi kontekstas nerastas.");
            return;
        }
        IntentServiceGetTranslation.enqueue(context);
    }

    /**
     * getResult throws ApiException when sign-in failed, and that falls back to the default page.
     * On success, both tokens go to the server as query parameters of a path relative to
     * SERVER_URL. A null account sends an empty id_token.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
            String serverAuth = "";
            if (acct != null) {
                serverAuth = acct.getServerAuthCode();
            }
            // Signed in successfully
            loadUrl("check/google?id_token=" + (acct != null ? acct.getIdToken() : "")
                + "&ac=" + serverAuth
            , true);
        } catch (ApiException e) {
            loadDefaultUrl();
        }
    }

    /**
     * Unlike loadUrl, this does not disarm the exit timer. It always opens SERVER_URL with
     * "?android_app=1" appended.
     */
    public void loadDefaultUrl() {
        AppUtils.logIfEnabled(false, "MainActivityFragment", "loadDefaultUrl");
        String url = ApiClient.SERVER_URL.concat("?android_app=1");
        webView.loadUrl(url);
    }

    /**
     * When pathName is true, the path is joined to SERVER_URL by plain concatenation with no
     * separator added. Otherwise path is loaded as a full URL. Either way, a pending double-press
     * exit is cancelled.
     */
    public void loadUrl(String path, boolean pathName) {
        AppUtils.logIfEnabled(false, "MainActivityFragment", "Path " + path);
        exitArmed = false;
        if (pathName) {
            String url = ApiClient.SERVER_URL.concat(path);
            webView.loadUrl(url);
            AppUtils.logIfEnabled(false, "MainActivityFragment", "new Url " + url);
        } else {
            webView.loadUrl(path);
        }
    }

    private void bindViews(View view) {
        webView = view.findViewById(R.id.main_webview);
        progressBar = view.findViewById(R.id.main_progressbar);
        loadingLayout = view.findViewById(R.id.loading_layout);
        messageText = view.findViewById(R.id.loading_layout_message);

        // Needs an attached activity for its assets. A single Typeface instance is shared by the
        // message and title views.
        Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-condensed.light.ttf");
        messageText.setTypeface(roboto);

        titleText = view.findViewById(R.id.loading_layout_title);
        titleText.setTypeface(roboto);

        ImageButton reloadButton = view.findViewById(R.id.loading_layout_reload);
        reloadButton.setOnClickListener(this::reload);
    }

    /**
     * Treats a missing cookie as logged in. Only a SERVER_URL cookie containing "notAuthenticated"
     * counts as logged out. On logout it clears the visible and main-open flags, so the next login
     * is seen as new by onPageLoaded and sendDeviceId.
     */
    private boolean isLoggedIn() {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(ApiClient.SERVER_URL);

        boolean loggedOut = cookie != null && cookie.contains("notAuthenticated");
        if (loggedOut && AppContext.getInstance().getAppVisible()) {
            AppContext.getInstance().setAppVisible(false);
            AppContext.getInstance().setMainOpen(false);
            AppUtils.logIfEnabled(false, "MainActivityFragment", "logged out");
        }

        return !loggedOut;
    }

    /**
     * Reloads only when the network is available, and shows a translated no-connection toast at
     * the top otherwise. The host activity must be a MainActivity because of the cast.
     */
    private void reload(View unused) {
        if (AppUtils.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            }
        } else {
            ((MainActivity) getActivity()).showCustomToast(
                AppPreferences
                    .getInstance()
                    .getStringValue("mobileapp.errors.noConnection"),
                Gravity.TOP
            );
        }
    }

    /**
     * Registered as "jsi" in onViewCreated. Its methods are called from the page on a WebView
     * background thread, not the UI thread. Being an inner class, it reads and writes the
     * fragment's fields directly.
     */
    @Keep
    public class JavaScriptInterface {
        @Keep
        public JavaScriptInterface() {
        }

        @Keep
        @JavascriptInterface
        public boolean areNotificationsEnabled() {
            // Below Android N this always reports true, and so does a missing NotificationManager.
            // From Q on, notifications that are enabled but paused count as disabled.
            int deviceVersion = Build.VERSION.SDK_INT;

            if (deviceVersion < Build.VERSION_CODES.N) {
                return true;
            }

            NotificationManager manager = getSafeContext().getSystemService(NotificationManager.class);

            if (manager == null) {
                return true;
            }

            if (deviceVersion < Build.VERSION_CODES.Q) {
                return manager.areNotificationsEnabled();
            } else {
                return manager.areNotificationsEnabled() && !manager.areNotificationsPaused();
            }
        }

        @Keep
        @JavascriptInterface
        public void setBackButtonUrl(String value) {
            // The value is stored and the back action is taken right away. handleBack is posted to
            // the WebView so it runs on the UI thread, because the bridge call arrives on another
            // thread.
            backButtonUrl = value;
            webView.post(() -> {
                handleBack(false);
            });
        }

        @Keep
        @JavascriptInterface
        public void openSettings() {
            // Opens this package's app details screen. FLAG_ACTIVITY_NEW_TASK is added because
            // getSafeContext may return a non-activity context.
            Intent intent = new Intent();

            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getSafeContext().getPackageName(), null));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getSafeContext().startActivity(intent);
        }


        @Keep
        @JavascriptInterface
        public void onSocketParamsGot(String socketParams) throws MalformedURLException, URISyntaxException {
            // The reload flag is set on the client before it connects. The JSON string is parsed
            // into SocketParams with Gson, and the declared URL exceptions propagate back to the
            // bridge call.
            webAppClient.setReloadRequested(true);
            Gson serializer = new Gson();
            SocketParams params = serializer.fromJson(socketParams, SocketParams.class);
            webAppClient.connectSocket(webView, params);
        }
    }

    /**
     * Falls back from the activity to the fragment's context and then to the application
     * singleton. A detached fragment can therefore still queue services, and callers keep their
     * null checks.
     */
    private Context getSafeContext() {
        Context context = getActivity();

        if (context == null) {
            context = getContext();
        }

        if (context == null) {
            context = AppContext.getInstance();
        }

        return context;
    }

    private void sendDeviceId() {
        // Skips the upload while the main-open flag is set. isLoggedIn clears that flag on logout,
        // so the id is sent again after the next login.
        if (AppPreferences.getInstance() != null && AppContext.getInstance().getMainOpen()) {
            log("Irenginio ID jau issiustas, todel nieko nebus daroma.");
            return;
        }
        Context context = getSafeContext();

        if (context != null) {
            IntentServiceSetId.enqueue(context);
        }
    }

    private void sendGcmToken() {
        Context context = getSafeContext();

        if (context != null) {
            // Uses the same preferences file and key as registerGcmToken, but asks the service
            // only to send the existing token.
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                "lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
            SharedPreferences.Editor gcmServiceAction = sharedPreferences.edit();
            gcmServiceAction.putString("gcm-actions", "action_send_token");
            gcmServiceAction.apply();
            IntentServiceGCMRegistration.enqueue(context);
        }
    }

    private void startBackgroundChecks() {
        Context context = getSafeContext();

        if (context != null) {
            ShortcutHelper helper = new ShortcutHelper(context);
            helper.syncShortcuts();
        }
    }

    /**
     * A hard back only injects the client's back-button script. The stored action is acted on when
     * hardBack is false, which is how setBackButtonUrl calls this. A null backButtonUrl with
     * hardBack false does nothing.
     */
    public void handleBack(boolean hardBack) {
        if (hardBack) {
            webAppClient.injectBackButtonScript(webView);
        } else if (backButtonUrl != null) {
            if (backButtonUrl.startsWith("#func:")) {
                exitArmed = false;
                // "#func:goBack;a,b" splits into ["#func:goBack", "a,b"]. The substring from 6
                // drops the six-character prefix, which gives "goBack" with params ["a", "b"]. A
                // value with no ';' or with more than one ';' splits into a length other than 2,
                // so the function is not called.
                String[] functionAndParams = backButtonUrl.split(";");

                if (functionAndParams.length != 2) {
                    return;
                }

                String functionName = functionAndParams[0].substring(6);
                String[] params = functionAndParams[1].split(",");
                webAppClient.callJsFunction(webView, functionName, params);
            } else if (backButtonUrl.contentEquals("close")) {
                Calendar c = Calendar.getInstance();
                Date now = c.getTime();
                // When exitClickTime is null, the difference stays 0. That case is harmless
                // because exitArmed is still false then.
                long timeDifference = 0L;
                if (exitClickTime != null) {
                    timeDifference = now.getTime() - exitClickTime.getTime();
                }
                // The difference is in milliseconds. If the exitToast resource were 2000, presses
                // 1500 ms apart would exit, while presses 2500 ms apart would re-arm the timer and
                // show the toast again. The exit restarts MainActivity with CLEAR_TOP, action
                // "close" and an EXIT extra.
                if (exitArmed && timeDifference < getContext().getResources().getInteger(R.integer.exitToast)) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.setAction("close");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                } else {
                    exitArmed = true;
                    exitClickTime = now;
                    ((MainActivity) getActivity()).showCustomToast(
                        AppPreferences
                            .getInstance()
                            .getStringValue("mobileapp.titles.clickToExit"),
                        Gravity.BOTTOM
                    );
                }
            } else {
                // Any other value is treated as a URL and loaded directly.
                exitArmed = false;
                webView.loadUrl(backButtonUrl);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 is handled, and it is read as a Google sign-in result.
        if (requestCode == 100) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logIfEnabled(false, "MainActivityFragment", "onCreate");
        // The retained instance keeps every field, including webAppClient, currentUrl and
        // firstPageLoad, across configuration changes while the view is rebuilt.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AppUtils.logIfEnabled(false, "MainActivityFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // The views must be bound here because onViewCreated configures webView right after.
        bindViews(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webAppClient != null) {
            // Closes the client's socket when the fragment itself is destroyed, not merely when
            // its view is.
            webAppClient.disconnectSocket();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webAppClient != null) {
            // Calls a page function with no arguments while the fragment is paused. onResume
            // undoes it with the matching unset call.
            webAppClient.callJsFunction(webView, "setSuppressPreloader", new String[0]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webAppClient != null) {
            webAppClient.callJsFunction(webView, "unsetSuppressPreloader", new String[0]);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.logIfEnabled(false, "MainActivityFragment", "onViewCreated");

        // A rebuilt view (the instance is retained) gets a new client, so the old one's socket is
        // closed first.
        if (webAppClient != null) {
            webAppClient.disconnectSocket();
        }
        // The fragment is passed as the PageListener, so page events from the new client reach
        // this instance.
        webAppClient = new DisselWebViewClient(getContext(), this);
        webView.setWebViewClient(webAppClient);

        webView.setWebChromeClient(new WebChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The user agent comes from a string resource formatted with the WebView's default agent
        // and the device language code, such as "en".
        settings.setUserAgentString(getString(
            R.string.dissel_user_agent,
            webView.getSettings().getUserAgentString(),
            Locale.getDefault().getLanguage()
        ));

        webView.setDownloadListener(new DownloadListener() {
            // The receiver unregisters itself on the first completion broadcast. Because of that,
            // every download start registers it again before enqueueing. It is registered on the
            // application, which outlives a rebuilt activity.
            private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    context.unregisterReceiver(this);

                    Toast.makeText(
                        context.getApplicationContext(),
                        AppPreferences.getInstance().getStringValue("general.download.finished"),
                        Toast.LENGTH_SHORT
                    ).show();
                }
            };

            @Override
            public void onDownloadStart(
                    String url,
                    String userAgent,
                    String contentDisposition,
                    String mimeType,
                    long contentLength
            ) {
                // On Android M and above, if write-storage permission is missing, the permission
                // is requested with code 1 and this download is dropped. The user has to start it
                // again after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && getContext().getApplicationContext().checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 1);

                    return;
                }

                // Both patterns match their first occurrence anywhere in the URL. With
                // "date=123&n=0045", the name becomes "123_" plus "45.pdf", which is "123_45.pdf".
                // A date without n gives "123_" with no extension, and n alone gives "45.pdf".
                Pattern datePattern = Pattern.compile("date=(\\d+)");
                Matcher matcher = datePattern.matcher(url);

                String filename = "";
                if (matcher.find()) {
                    filename = matcher.group(1) + "_";
                }

                Pattern noPattern = Pattern.compile("n=0*(\\d+)");
                matcher = noPattern.matcher(url);

                if (matcher.find()) {
                    filename += matcher.group(1) + ".pdf";
                }
                // Spaces are encoded after the patterns run and before Uri.parse and the cookie
                // lookup.
                url = url.replace(" ", "%20");

                // Only when neither pattern matched does the platform guess a name from the URL,
                // the Content-Disposition header and the MIME type.
                if (filename.equals("")) {
                    filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                }

                DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url)
                );
                request.setMimeType(mimeType);
                // The WebView's cookies for this URL are copied into the request, so the download
                // uses the same session as the page.
                request.addRequestHeader(
                    "Cookie",
                    CookieManager.getInstance().getCookie(url)
                );
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(
                    AppPreferences.getInstance().getStringValue("general.download.started")
                );
                request.setTitle(filename);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

                // The receiver is registered only when a DownloadManager exists. The "started"
                // toast below is shown even when it does not.
                if (dm != null) {
                    getContext().getApplicationContext().registerReceiver(
                        downloadCompleteReceiver,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    );
                    dm.enqueue(request);
                }

                Toast.makeText(
                    getContext().getApplicationContext(),
                    AppPreferences.getInstance().getStringValue("general.download.started"),
                    Toast.LENGTH_SHORT
                ).show();
            }
        });
        // The bridge is added after the client and settings are in place. Every rebuilt view gets
        // a new bridge instance.
        webView.addJavascriptInterface(new JavaScriptInterface(), "jsi");
    }

    @Override
    public void onPageLoaded(String url) {
        AppUtils.logIfEnabled(false, "MainActivityFragment", "onFinished()");
        progressBar.setVisibility(View.GONE);
        // Clearing this after each load means every page must set its back action again through
        // the bridge.
        backButtonUrl = null;
        // The URL is lowercased with a fixed locale before the SERVER_URL contains check.
        String match = url.toLowerCase(Locale.ENGLISH);

        if (firstPageLoad) {
            if (
                isLoggedIn()
                && match.contains(ApiClient.SERVER_URL)
            ) {
                AppUtils.logIfEnabled(false, "MainActivityFragment", "still has session");
                AppContext.getInstance().setAppVisible(true);
                registerGcmToken();
                fetchTranslations();
                sendDeviceId();
                fetchSwitchIcons();
                startBackgroundChecks();
            }
            // The alarm flag is set on the first load whether or not a session exists. Setup
            // itself runs only for a logged-in page on the server.
            AppContext.getInstance().setAlarmActive(true);
            firstPageLoad = false;
        } else {
            // user logged in when app open
            if (isLoggedIn()
                && !(AppContext.getInstance().getAppVisible())
            ) {
                AppUtils.logIfEnabled(false, "MainActivityFragment", "has session");
                AppContext.getInstance().setAlarmActive(true);
                AppContext.getInstance().setAppVisible(true);
                // Resetting the sent flag makes registerGcmToken send the token again for the
                // newly logged-in session.
                AppPreferences.getInstance().setGcmTokenSent(false);
                registerGcmToken();
                fetchTranslations();
                sendDeviceId();
                fetchSwitchIcons();
                startBackgroundChecks();
            }
        }
    }

    @Override
    public void onUrlChanged(String url) {
        AppUtils.logIfEnabled(false, "MainActivityFragment", "onStarted()");
        // The progress bar is shown here only for the first load. Later loads leave it to reload.
        if (firstPageLoad) {
            progressBar.setVisibility(View.VISIBLE);
        }
        loadingLayout.setVisibility(View.GONE);

        // about:blank is skipped because onNetworkError loads it. Skipping it means reload returns
        // to the page that failed rather than to the blank page.
        if (!url.equals("about:blank")) {
            currentUrl = url;
        }
    }

    @Override
    public void onNetworkError(int errorCode) {
        AppUtils.logIfEnabled(false, "MainActivityFragment", "onErrorOccurred()");
        // Loading about:blank replaces the WebView's own error page before the loading layout is
        // shown on top.
        webView.loadUrl("about:blank");

        String errorMessage = webAppClient.getErrorMessage();
        loadingLayout.setVisibility(View.VISIBLE);

        // An empty client message shows the translated no-connection text with the title hidden.
        // The text is only set when it differs from what is already shown. A non-empty message is
        // shown with the title.
        if (errorMessage.contentEquals("")) {
            if (!messageText.getText().equals(
                AppPreferences.getInstance().getStringValue("mobileapp.errors.noConnection")
            )) {
                messageText.setText(
                    AppPreferences.getInstance().getStringValue("mobileapp.errors.noConnection")
                );
            }
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            messageText.setText(errorMessage);
        }
        progressBar.setVisibility(View.GONE);
    }
}
