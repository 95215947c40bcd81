/*
 * Lets the user pick which area a newly placed area widget shows, and records that pick for
 * AreaWidget to draw. onCreate registers a local broadcast receiver, starts a 10-second timeout
 * and asks IntentServiceGetAreaList for the areas; the receiver cancels the timeout, then shows a
 * login prompt or builds one selectable row per area no other area widget already uses. Tapping a
 * row saves the pick to shared preferences and enables Confirm, which renders the widget from them
 * and returns RESULT_OK. Any other exit leaves RESULT_CANCELED, so the host drops the widget.
 */
package lt.lanlelin.protegus_dissel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.ApiClient;

import app.shortcuts.AppPreferences;

import app.shortcuts.ShortcutHelper;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import lt.lanlelin.protegus_dissel.activities.SplashActivity;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetAreaList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration screen for the {@link AreaWidget AreaWidget} AppWidget.
 */
public class AreaWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Points at this screen; the receiver and listeners use it as their Context and to find views.
     */
    private AppCompatActivity activity;
    /**
     * Set to null by the receiver once the first area list broadcast has been handled.
     */
    private AreaListReceiver areaListReceiver;
    /**
     * Holds the RadioButton of each listed row, in list order; onAreaItemClick walks it to check
     * the tapped area and uncheck the rest.
     */
    private final ArrayList radioButtons = new ArrayList();
    /**
     * The request last sent to the area list service; the timeout stops this intent when no list
     * has come back.
     */
    private Intent serviceIntent = null;
    /**
     * Set true by the receiver; the timeout shows the retry button only while this is still false.
     */
    private boolean listReceived = false;

    /**
     * Stays null when onCreate returns before a request is sent, and is set back to null once a
     * list arrives.
     */
    private CountDownTimer timeoutTimer = null;

    /**
     * Kept as a field so the retry path can register a receiver for the same
     * "lt.protegus.AREA_LIST" action.
     */
    IntentFilter receiverFilter = null;

    /**
     * Converts dp to whole pixels using the screen density, dropping the fraction: at density
     * 2.625, dpToPx(50) gives 131.25, cast to 131.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Stays INVALID_APPWIDGET_ID unless the launch extras carry a widget id; onCreate finishes the
     * screen in that case.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Shared by every clickable part of each row; each part carries the same area id tag, so any
     * tap selects that row.
     */
    View.OnClickListener itemClickListener = view -> onAreaItemClick(view);

    View.OnClickListener confirmClickListener = view -> onConfirmClick(view);

    /**
     * Puts the screen back into its loading state, hiding the retry button and login prompt, then
     * repeats the request with a fresh timeout.
     */
    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView rt = findViewById(R.id.retry_button);
            rt.setVisibility(View.GONE);
            TextView gt = findViewById(R.id.progressGroupText);
            gt.setVisibility(View.VISIBLE);
            LinearLayout needLogin = findViewById(R.id.needLogin);
            needLogin.setVisibility(View.GONE);
            if (areaListReceiver == null) {
                // Registruojame broadcast'ą.
                LocalBroadcastManager.getInstance(activity).registerReceiver(areaListReceiver, receiverFilter);
            }
            // Restarts the same 10-second countdown, so onFinish can show the retry button again
            // if this attempt also gets no reply.
            timeoutTimer.start();
            log("ANTIFREEZE: pradedamas pakartotinis laukimas");
            serviceIntent = new Intent(getApplicationContext(), IntentServiceGetAreaList.class);
            serviceIntent.setAction("get");
            getApplicationContext().startService(serviceIntent);
        }
    };

    /**
     * Reads the area id from the tapped view, then checks the radio button with that id and
     * unchecks every other one, so at most one stays selected. The saved data is read from the
     * matching radio button, not the tapped view, because only radio buttons carry the title,
     * icon, alarm and PGM tags.
     */
    private void onAreaItemClick(View view) {
        try {
            int i;
            // The tag is unboxed to int; a view lacking it throws here, which the catch below
            // turns into a toast.
            int id = (int)view.getTag(R.id.aTag_ID);
            for(i = 0; i < radioButtons.size(); i++) {
                View v = (View)radioButtons.get(i);
                Checkable checkable = (Checkable)v;
                int tID = (int)v.getTag(R.id.aTag_ID);

                // The selection is saved again on every tap, so the last pick before Confirm is
                // the one the widget shows.
                if(id == tID) {
                    checkable.setChecked(true);
                    // Saugom į preferences atrinktą Id.
                    saveAreaSelection(tID, (String)v.getTag(R.id.aTag_TITLE), (String)v.getTag(R.id.aTag_ICON), (Boolean)v.getTag(R.id.aTag_ALARMED), (Boolean) v.getTag(R.id.aTag_IS_BOUND_TO_PGM), (Boolean) v.getTag(R.id.aTag_PGM_ENABLED));
                    // Įjungiam "Patvirtinti" mygtuką.
                    Button button = findViewById(R.id.confirm_widget);
                    // Confirm stays disabled until the first pick, so by the time onConfirmClick
                    // runs the widget's preferences are already saved.
                    if(!button.isEnabled()) {
                        button.setEnabled(true);
                    }
                } else {
                    checkable.setChecked(false);
                }
            }
        } catch(Exception e) {
            // Exceptions with no message are dropped without any toast.
            if(e.getMessage() != null) {
                Toast.makeText(getApplicationContext(), "Klaida: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Draws the widget right away from the preferences saved by saveAreaSelection, then hands the
     * widget id back; the host keeps the widget only on RESULT_OK.
     */
    private void onConfirmClick(View v) {
        // First step - Update current widget we're working on.
        AreaWidget.updateWidget(AreaWidgetConfigureActivity.this, AppWidgetManager.getInstance(AreaWidgetConfigureActivity.this), widgetId);

        // My task is done.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Replaces the RESULT_CANCELED set in onCreate.
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Writes two files. The shared file maps "w" + widgetId to the area id and "w" + widgetId +
     * "_t" to type 2; the area's own file holds the display data AreaWidget reads. Example: widget
     * 17 picking area 5 stores w17 = 5 and w17_t = 2, and fills
     * "lt.lanlelin.protegus.SwitchWidget.5.2".
     */
    private void saveAreaSelection(int id, String title, String icon, boolean alarmed, boolean area_bound_to_pgm, boolean pgm_enabled) {
        SharedPreferences.Editor preEditor = getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).edit();
        // Nuoroda pati į save objektą (Įrašius juos naudoti tą patį widget'ą galima skirtingiems tipams)
        preEditor.putInt("w" + widgetId, id);
        // The receiver reads this type to find areas already taken by area widgets and leaves them
        // out of the list.
        preEditor.putInt("w" + widgetId + "_t", 2); // Type == 2 -> zona
        preEditor.apply();

        // Paties objekto atvaizdavimui reikalingi duomenys
        SharedPreferences options = getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + id + "." + 2, Context.MODE_PRIVATE);
        SharedPreferences.Editor opEditor = options.edit();
        // AreaWidget.updateWidgetsForArea compares this id with the area whose state changed to
        // pick which widgets to refresh.
        opEditor.putInt("area_id", id);
        opEditor.putString("area_name", title); // Zonos pavadinimas
        opEditor.putString("icon_number", icon); // Zonos ikona
        opEditor.putBoolean("area_alarmed", alarmed); // Zonos statusas
        opEditor.putBoolean("area_bound_to_pgm", area_bound_to_pgm);
        // Starts equal to the current flag; AreaWidget draws the "-1" icon while this is true and
        // the current flag has become false.
        opEditor.putBoolean("old_area_bound_to_pgm", area_bound_to_pgm); // Kad galėtume sužinoti, ar ši zona anksčiau buvo susieta į PGM
        opEditor.putBoolean("pgm_enabled", pgm_enabled);
        opEditor.apply();
    }

    private void log(String text) {
    }

    /**
     * Order matters: the result is set to cancelled first, the receiver is registered before the
     * service is started, and the widget id must be valid before any request goes out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The screen draws its own header, so the action bar is hidden.
            ab.hide();
        }

        setContentView(R.layout.activity_configuration_widget);
        activity = this;

        receiverFilter = new IntentFilter("lt.protegus.AREA_LIST");
        areaListReceiver = new AreaListReceiver();

        // Registered before the service is started, so a reply sent as soon as the service runs
        // already has a listener.
        LocalBroadcastManager.getInstance(this).registerReceiver(areaListReceiver, receiverFilter);

        // Atskiriame mygtuką "Patvirtinti"
        Button button = findViewById(R.id.confirm_widget);
        button.setOnClickListener(confirmClickListener);
        // Enabled by onAreaItemClick once an area has been picked.
        button.setEnabled(false); // abandon clicking by default.
        // Every label on this screen comes from AppPreferences string keys rather than layout
        // text.
        button.setText(AppPreferences.getInstance().getStringValue("mobileapp.buttons.addWidget"));

        TextView tv = findViewById(R.id.progressGroupText);
        tv.setText(AppPreferences.getInstance().getStringValue("mobileapp.statuses.loadingAreas"));

        TextView txHeader = findViewById(R.id.header_title);
        txHeader.setText(AppPreferences.getInstance().getStringValue("mobileapp.titles.areaWidgetConfigurationHeader"));

        TextView retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(retryClickListener);
        retryButton.setText(AppPreferences.getInstance().getStringValue("mobileapp.errors.areaListFailed"));

        View button_not_logged_in = findViewById(R.id.open_login_activity);
        button_not_logged_in.setOnClickListener(loginClickListener);
        ((Button)button_not_logged_in).setText(AppPreferences.getInstance().getStringValue("mobileapp.buttons.logIn"));

        TextView other_error_text = findViewById((R.id.other_error_code));
        other_error_text.setText(AppPreferences.getInstance().getStringValue("mobileapp.errors.notLoggedIn"));


        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // RESULT_CANCELED is already set, so the host drops the widget.
            finish();
            return;
        }

        // Print back false result (cancel function)
        Intent resultValue = new Intent();
        // The cancel result carries the widget id so the host can match it to the placement it is
        // cancelling.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultValue);
        // Without a request service no list is asked for and no timeout starts; the screen stays
        // on the loading text.
        if (ApiClient.getRequestService() == null) {
            log("Request service is NULL");
            return;
        }

        // ANTIFREEZE: sukuriamas laikmatis
        timeoutTimer = new CountDownTimer(10000,1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // A list that arrived in time has already cancelled this timer; this branch covers
                // the case where no reply came, stopping the service and showing the retry button
                // in place of the loading text.
                if(!listReceived) {
                    if(serviceIntent != null) {
                        getApplicationContext().stopService(serviceIntent);
                        TextView rt = findViewById(R.id.retry_button);
                        rt.setVisibility(View.VISIBLE);
                        TextView gt = findViewById(R.id.progressGroupText);
                        gt.setVisibility(View.GONE);
                        LinearLayout needLogin = findViewById(R.id.needLogin);
                        needLogin.setVisibility(View.GONE);
                    }
                }
                log("ANTIFREEZE: praejo 10 sekundziu be atsakymo.");
            }
        };
        timeoutTimer.start();
        log("ANTIFREEZE: pradedamas laukimas");
        // The service is started with action "get"; its reply comes back as an
        // "lt.protegus.AREA_LIST" local broadcast carrying either a "list" extra or
        // "error_not_logged_in".
        serviceIntent = new Intent(getApplicationContext(), IntentServiceGetAreaList.class);
        serviceIntent.setAction("get");
        getApplicationContext().startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        // Nothing is left listening for a list that comes after the screen is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(areaListReceiver);
        super.onDestroy();
    }

    /**
     * Handles one area list reply: it unregisters itself and cancels the timeout, then shows the
     * login prompt or builds the area rows.
     */
    private class AreaListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) return;
            // Any other action returns before touching the views.
            if(action.contentEquals("lt.protegus.AREA_LIST")) {
                // Sustabdomas broadcast receiver'is, mums daugiau neberekalingas.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(areaListReceiver);
                areaListReceiver = null;
                // ANTIFREEZE: gavome atsakymą, timeout nebėra reikalingas.
                listReceived = true;
                if(timeoutTimer != null) {
                    log("ANTIFREEZE: Nutrauktas");
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            } else return;

            log("Broadcast received.");

            try {
                LinearLayout item_container;
                item_container = activity.findViewById(R.id.buttonHolder);
                TextView tv = findViewById(R.id.progressGroupText);
                tv.setVisibility(View.GONE);
                TextView retryButton = findViewById(R.id.retry_button);
                retryButton.setVisibility(View.GONE);
                LinearLayout needLogin = findViewById(R.id.needLogin);
                // Check whether user not logged in.
                if(intent.hasExtra("error_not_logged_in")) {
                    needLogin.setVisibility(View.VISIBLE);
                    return;
                } else {
                    needLogin.setVisibility(View.GONE);
                }
                // The "list" extra must be a JSON array string; a missing or malformed value
                // throws and the catch below ends the build with no rows shown.
                JSONArray areas = new JSONArray(intent.getStringExtra("list"));

                int toPx_50 = dpToPx(50);
                int toPx_10 = dpToPx(10);
                int toPx_5 = dpToPx(5);
                int toPx_1 = dpToPx(1);

                // Layout margin'as viršuje
                int topMargin = dpToPx(10);
                // Paimama visa widget'ų zonų tvarka.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                // Collects the area ids already held by area widgets on the home screen, so those
                // areas are not offered again. Example: widgets 17 and 18 stored as areas 5 and 7
                // give ids [5, 7]; an area list of 5, 6 and 7 then yields one row, for area 6.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext().getPackageName(), AreaWidget.class.getName()));

                ArrayList<Integer> ids = new ArrayList();
                SharedPreferences prefa = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
                // This loop variable hides the widgetId field, which is not used inside the loop.
                for(int widgetId:appWidgetIds) {
                    int id_values = prefa.getInt("w" + widgetId, 0);
                    // Preferencijų objekto tipas
                    int widgetType = prefa.getInt("w" + widgetId + "_t", 0);
                    // Only type 2 entries count, since other widget types store their own kinds of
                    // ids under the same "w" keys.
                    if(widgetType == 2 && id_values != 0) {
                        ids.add(id_values);
                    }
                }
                int realIndex = 0;

                for(int i = 0; i < areas.length(); i++)
                {
                    // Gaunamas JSON objektas pagal indeksą.
                    JSONObject area = areas.getJSONObject(i);
                    int area_id = area.getInt("area_id");
                    // The int is boxed for the lookup, so Integer equality is used, not list
                    // position.
                    if(ids.contains(area_id)) continue;
                    // Jei surastas 0, objektų prasmės nerodom.
                    if(area_id == 0) {
                        // Klaidinga informacija, skip
                        continue;
                    }
                    // Counts rows actually built; skipped areas do not count.
                    realIndex++;
                    // The area's status number doubles as its icon class and is passed to
                    // ShortcutHelper as text.
                    int icon_class = area.getInt("status");
                    String title = area.getString("name");
                    boolean alarmed = area.getBoolean("alarmed");

                    String sysName = area.getString("system_name");
                    boolean area_bound_to_pgm = false;
                    // Both PGM fields are optional; a value of 1 means true, any other number or a
                    // missing key means false.
                    if (area.has("is_bound_to_pgm")) {
                        area_bound_to_pgm = area.getInt("is_bound_to_pgm") == 1;
                    }
                    boolean pgm_enabled = false;
                    if (area.has("pgm_enabled")) {
                        pgm_enabled = area.getInt("pgm_enabled") == 1;
                    }

                    // Sukuriamas konkrečios zonos table row (lentelės eilutė)
                    final LinearLayout row = new LinearLayout(AreaWidgetConfigureActivity.this.activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    // Pritaikomi parametrai
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Pritaikoma nuotolio reikšmė (margin'as viršuj)
                    params.setMargins(0, topMargin, 0, 0);
                    row.setLayoutParams(params);
                    // Each clickable part of the row gets the same id tag, so onAreaItemClick can
                    // find the area whichever part was tapped.
                    row.setTag(R.id.aTag_ID, area_id);

                    row.setOnClickListener(itemClickListener);
                    // Nustatomos row charakteristikos
                    GradientDrawable border = new GradientDrawable();
                    border.setColor(Color.WHITE);
                    // A 1 dp black border on white marks each row as a separate card.
                    border.setStroke(toPx_1, Color.BLACK);
                    row.setBackground(border);


                    // Sukuriamas radiobutton'as
                    RadioButton rb = new RadioButton(AreaWidgetConfigureActivity.this.activity);
                    rb.setTag(R.id.aTag_ID, area_id); // Priskiriamas zonos ID
                    rb.setOnClickListener(itemClickListener);

                    row.addView(rb);
                    rb.setGravity(Gravity.CENTER_VERTICAL);
                    rb.setLayoutParams(new LinearLayout.LayoutParams(toPx_50, toPx_50));
                    // Only radio buttons are added here, and only they receive the full tag set
                    // below.
                    radioButtons.add(rb);

                    ImageView iv = new ImageView(AreaWidgetConfigureActivity.this.activity);
                    ShortcutHelper iconHelper = new ShortcutHelper(AreaWidgetConfigureActivity.this.activity);
                    // Draws the area's icon for its status and alarm state, with the same third
                    // argument AreaWidget passes.
                    iconHelper.setAreaIconOnView(Integer.toString(icon_class), alarmed, false, iv);
                    iv.setOnClickListener(itemClickListener);
                    iv.setTag(R.id.aTag_ID, area_id);
                    // A 50 dp square with 5 dp padding above and below, matching the radio
                    // button's size.
                    ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(toPx_50, toPx_50);
                    iv.setPadding(0, toPx_5, 0, toPx_5);
                    iv.setLayoutParams(params2);

                    row.addView(iv);

                    LinearLayout textBlock = new LinearLayout(AreaWidgetConfigureActivity.this.activity);
                    textBlock.setOnClickListener(itemClickListener);
                    textBlock.setTag(R.id.aTag_ID, area_id);
                    textBlock.setOrientation(LinearLayout.VERTICAL);
                    ViewGroup.MarginLayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Pritaikoma nuotolio reikšmė (margin'as kairėje)
                    params3.setMargins(toPx_10, 0, 0, 0);
                    textBlock.setLayoutParams(params3);

                    TextView ttxt = new TextView(AreaWidgetConfigureActivity.this.activity);
                    // The system name goes on the first line in normal weight, the area name on
                    // the second in bold, both at 17 sp.
                    ttxt.setText(sysName);
                    ttxt.setTag(R.id.aTag_ID, area_id);
                    ttxt.setOnClickListener(itemClickListener);
                    ttxt.setTypeface(null, Typeface.NORMAL);
                    ttxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17F);

                    textBlock.addView(ttxt);

                    ttxt = new TextView(AreaWidgetConfigureActivity.this.activity);
                    ttxt.setText(title);
                    ttxt.setTag(R.id.aTag_ID, area_id);
                    ttxt.setOnClickListener(itemClickListener);
                    ttxt.setTypeface(null, Typeface.BOLD);
                    ttxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17F);

                    textBlock.addView(ttxt);

                    row.addView(textBlock);

                    // Row pridedamas prie konteinerio.
                    item_container.addView(row);
                    // Priskiriama sura informacija lentelės eilutės objektui.
                    // Priskirti ID.
                    rb.setTag(R.id.aTag_ID, area_id);
                    // Priskirti zonos statusą
                    rb.setTag(R.id.aTag_ALARMED, alarmed);
                    // These tags are what onAreaItemClick reads back and passes to
                    // saveAreaSelection.
                    rb.setTag(R.id.aTag_TITLE, title);
                    // The icon is stored as a string because saveAreaSelection keeps icon_number
                    // as a string preference.
                    rb.setTag(R.id.aTag_ICON, Integer.toString(icon_class));

                    rb.setTag(R.id.aTag_IS_BOUND_TO_PGM, area_bound_to_pgm);
                    rb.setTag(R.id.aTag_PGM_ENABLED, pgm_enabled);
                }
                // When every area was skipped, as taken or with id 0, the loading text is reused
                // to say none were found.
                if(realIndex == 0) {
                    tv.setText(AppPreferences.getInstance().getStringValue("mobileapp.statuses.noAreasFound"));
                    tv.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Parse or view errors stop the build here; rows added before the failure stay on
                // screen.
                log(e.getMessage());
            }
        }
    }

    private final View.OnClickListener loginClickListener = view -> onLoginClick(view);

    /**
     * Sends the user to SplashActivity with action "open" and closes this screen, which leaves
     * RESULT_CANCELED, so the widget placement is dropped.
     */
    private void onLoginClick(View v) {
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.setAction("open");
        // Starting an activity from the application context rather than an activity needs a new
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        finish();
    }
}
