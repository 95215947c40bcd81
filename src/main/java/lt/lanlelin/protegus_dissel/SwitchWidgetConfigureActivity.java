/*
 * Lets the user pick which switch or pgm item a newly placed SwitchWidget controls. onCreate
 * registers a local receiver for "lt.protegus.SWITCH_LIST", starts IntentServiceGetSwitchList with
 * action "get" and runs a 10-second timer that shows a retry message if no list arrives. When the
 * list arrives, the receiver builds one row per item that no existing widget already uses. Tapping
 * any part of a row selects it, writes the widget's preferences straight away and enables the add
 * button. addWidget then draws the widget through SwitchWidget.updateWidget and returns RESULT_OK
 * with the widget id, while backing out leaves the earlier RESULT_CANCELED in place.
 */
package lt.lanlelin.protegus_dissel;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.network.ApiClient;
import app.shortcuts.AppPreferences;

import java.io.File;
import java.util.ArrayList;

import lt.lanlelin.protegus_dissel.activities.SplashActivity;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration screen for the {@link SwitchWidget SwitchWidget} AppWidget.
 */
public class SwitchWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Holds every RadioButton created for the list. selectItem scans it to check one button and
     * uncheck all the others, because the buttons sit in separate row layouts rather than in one
     * RadioGroup.
     */
    private final ArrayList radioButtons = new ArrayList();

    private SwitchListReceiver switchListReceiver;

    private AppCompatActivity activity;

    private Intent serviceIntent = null;

    /**
     * Set once a list broadcast has been handled; the timer's onFinish checks it so a late timeout
     * cannot replace a loaded list with the error view.
     */
    private boolean listReceived = false;

    /**
     * Null until onCreate passes its login checks, and reset to null when the list arrives in
     * time.
     */
    private CountDownTimer antifreezeTimer = null;

    /**
     * Every view in a row carries the same switchId and grType tags, so a tap anywhere on the row
     * selects that row's radio button. Matching uses the pair, not the id alone, because a switch
     * id and a pgm id can hold the same number while naming different items.
     */
    private void selectItem(View v) {

        try {

            int swID = (int) v.getTag(R.id.switchId);
            int grType = (int) v.getTag(R.id.grType);

            for (int i = 0; i < radioButtons.size(); i++) {

                // v is reused for the loop item; from here on the tags are read from a radio
                // button, which is the only view in a row that also holds the channel, state, name
                // and icon tags.
                v = (View) radioButtons.get(i);

                Checkable checkable = (Checkable) v;

                int vSwID = (int) v.getTag(R.id.switchId);
                int vGrType = (int) v.getTag(R.id.grType);

                if (swID == vSwID && grType == vGrType) {

                    checkable.setChecked(true);

                    // save prefs
                    saveWidgetPrefs(vSwID, (int) v.getTag(R.id.channelId),
                            (boolean) v.getTag(R.id.switchState),
                            (String) v.getTag(R.id.switchName),
                            (String) v.getTag(R.id.iconNumber),
                            (int) v.getTag(R.id.grType));

                    // Enable button
                    Button button = findViewById(R.id.btn_add_widget);

                    if (!button.isEnabled()) {

                        button.setEnabled(true);

                    }

                }

                else {

                    checkable.setChecked(false);

                }

            }

        }

        catch (Exception ex) {

            // A missing tag or a wrong tag type surfaces here as a ClassCastException or
            // NullPointerException; it is shown only if it has a message.
            if(ex.getMessage() != null) {

                Toast.makeText(getApplicationContext(), "Klaida: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

    }

    private class SwitchListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only the switch-list action is handled; any other broadcast leaves the receiver
            // registered.
            if (action == null) return;

            if(!action.contentEquals("lt.protegus.SWITCH_LIST")) return;

            // Atsisakome prisijungimo.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(switchListReceiver);
            listReceived = true;

            // Nutraukiame anti-freeze jei dar nepasibaigęs.
            if (antifreezeTimer != null) {
                log("ANTIFREEZE: Nutrauktas");
                antifreezeTimer.cancel();
                antifreezeTimer = null;
            }

            log("Broadcast received.");

            try {

                LinearLayout container = activity.findViewById(R.id.centerContainer);

                TextView loadingProgressView = findViewById(R.id.progress_info);
                loadingProgressView.setVisibility(View.GONE);

                TextView switchListErrorView = findViewById(R.id.error_switch_list);
                switchListErrorView.setVisibility(View.GONE);

                // The not-logged-in panel, the error text and the progress text share the screen,
                // so each outcome hides the ones that do not apply.
                LinearLayout notLoggedInWindow = findViewById(R.id.not_logged_in_window);

                // Tačiau jei nesame prisijungę, tada įvykdysim atitinkamą protokolą (klaida).
                if(intent.hasExtra("error_not_logged_in")) {

                    // Returning here shows only the login panel and builds no rows.
                    notLoggedInWindow.setVisibility(View.VISIBLE);

                    return;

                }

                notLoggedInWindow.setVisibility(View.GONE);

                JSONArray switchList = new JSONArray(intent.getStringExtra("list"));

                JSONObject o;

                // Sizes are given in dp and converted once, so rows look the same size across
                // screen densities.
                int size = dpToPx(50);
                int marginTop = dpToPx(10);
                int marginLeft = dpToPx(10);
                int iconPaddingTop = dpToPx(5);
                int borderWidth = dpToPx(1);

                int switchId, isOn;
                String iconNumber;

                int visualRes = 0;

                // Items already attached to a placed widget are collected so they can be left out
                // of the list; switch ids and pgm ids go into separate lists because they are
                // separate number spaces.
                int[] widgetIds = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), SwitchWidget.class));

                ArrayList<Integer> existingSwitchIds = new ArrayList<>();
                ArrayList<Integer> existingGroupIds = new ArrayList<>();

                // Nuskenuojam visas sukurtas widget'as.
                SharedPreferences widgetPrefs = getApplicationContext().getSharedPreferences(
                        "lt.lanlelin.protegus.SwitchWidget",
                        Context.MODE_PRIVATE);

                for (int i : widgetIds) {

                    int idFromSettings = widgetPrefs.getInt("w" + i, 0);
                    int idTypeFromSettings = widgetPrefs.getInt("w" + i + "_t", 0);

                    // Index entries with id 0 mean no saved configuration, so they are ignored.
                    if(idTypeFromSettings == 0 && idFromSettings != 0) {
                        existingSwitchIds.add(idFromSettings);
                    }

                    else if(idTypeFromSettings == 1 && idFromSettings != 0) {
                        existingGroupIds.add(idFromSettings);
                    }

                }

                // Prisiskinam pakomponuotą viską.
                for (int i = 0;i < switchList.length();i++) {

                    o = switchList.getJSONObject(i);

                    boolean isChannel = false;

                    // Channel switches
                    if(o.has("output_type")) {

                        if(!o.getString("output_type").contentEquals("switch")) {

                            if(o.getString("output_type").contentEquals("pgm")) {

                                isChannel = true;

                            }

                        }

                    }

                    if(!isChannel) {

                        // Nėra išvedimo defaultas -- switch'a gaunam id
                        switchId = o.getInt("switch_id");

                        // Jei toks channel jau yra rodomas widget dialoge, neatvaizduojame.
                        if(existingSwitchIds.contains(switchId)) {

                            continue;

                        }

                    }

                    else {

                        // Reset here so a channel item starts from 0 and takes its id only from
                        // "pgm_id" in the next block.
                        switchId = 0;

                    }

                    if(isChannel) {

                        // Gal čia channel kokio reikia?
                        switchId = o.getInt("pgm_id");

                        // Jei toks channel jau yra rodomas widget dialoge, neatvaizduojame.
                        if(existingGroupIds.contains(switchId)) {

                            continue;

                        }

                    }

                    // Items whose id field is 0 get no row and do not count toward visualRes.
                    if(switchId != 0) {

                        visualRes++;

                        // "is_on" is read as an int, and only the value 1 counts as on in the icon
                        // choice and the stored state.
                        isOn = o.getInt("is_on");
                        iconNumber = o.getString("icon_number");

                        LinearLayout innerLayout = new LinearLayout(activity);
                        LinearLayout.LayoutParams ilParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        ilParams.setMargins(0, marginTop, 0, 0);
                        innerLayout.setLayoutParams(ilParams);

                        innerLayout.setTag(R.id.switchId, switchId);
                        innerLayout.setTag(R.id.grType, isChannel ? 1 : 0);
                        // The listener is attached to the row, radio button, icon, text block and
                        // both labels, each tagged the same way, so selectItem gets the same keys
                        // whichever view is tapped.
                        innerLayout.setOnClickListener(itemClickListener);

                        LinearLayout.LayoutParams lpParams;

                        // Nurodom Layout parametrus
                        innerLayout.setOrientation(LinearLayout.HORIZONTAL);

                        // SDK bet koks. Defaultas.

                        GradientDrawable border = new GradientDrawable();
                        border.setColor(Color.WHITE); //white background
                        border.setStroke(borderWidth, Color.BLACK); //black border with full opacity
                        innerLayout.setBackground(border);

                        lpParams = new LinearLayout.LayoutParams(size, size);

                        RadioButton radioButton = new RadioButton(activity);

                        radioButton.setTag(R.id.switchId, switchId);
                        radioButton.setTag(R.id.grType, isChannel ? 1 : 0);
                        radioButton.setOnClickListener(itemClickListener);

                        innerLayout.addView(radioButton);
                        radioButton.setGravity(Gravity.CENTER_VERTICAL);
                        radioButton.setLayoutParams(lpParams);

                        // Only radio buttons go into this list, so selectItem's scan visits
                        // exactly one entry per row.
                        radioButtons.add(radioButton);

                        // ImageView
                        ImageView ic = new ImageView(activity);

                        File presetIcon;

                        // Implementacija Api 23+
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            // Kelias iki realaus ON/OFF paveiksliuko.
                            presetIcon = new File(getApplicationContext().getFilesDir() + "/switch_icons/" + iconNumber);

                            if (presetIcon.exists() && presetIcon.isDirectory()) {

                                // ON ar OFF
                                presetIcon = new File(presetIcon.getPath() + (isOn == 1 ? "/on" : "/off") + "/icon.png");

                                if (presetIcon.exists()) {

                                    Bitmap bitmap = BitmapFactory.decodeFile(presetIcon.getPath());

                                    if (bitmap != null) {

                                        ic.setImageIcon(Icon.createWithBitmap(bitmap));

                                    }

                                    else {

                                        if(isOn == 1) {

                                            ic.setImageResource(R.drawable.ic_lightbulb_on);

                                        } else {

                                            ic.setImageResource(R.drawable.ic_lightbulb_off);

                                        }

                                    }

                                }

                                else {

                                    if(isOn == 1) {

                                        ic.setImageResource(R.drawable.ic_lightbulb_on);

                                    } else {

                                        ic.setImageResource(R.drawable.ic_lightbulb_off);

                                    }

                                }

                            } else {

                                if(isOn == 1) {

                                    ic.setImageResource(R.drawable.ic_lightbulb_on);

                                } else {

                                    ic.setImageResource(R.drawable.ic_lightbulb_off);

                                }

                            }

                        } else {

                            if(isOn == 1) {

                                ic.setImageResource(R.drawable.ic_lightbulb_on);

                            } else {

                                ic.setImageResource(R.drawable.ic_lightbulb_off);

                            }

                        }

                        ic.setOnClickListener(itemClickListener);
                        ic.setTag(R.id.switchId, switchId);
                        ic.setTag(R.id.grType, isChannel ? 1 : 0);

                        ViewGroup.LayoutParams icParams = new ViewGroup.LayoutParams(size, size);
                        ic.setPadding(0, iconPaddingTop, 0, iconPaddingTop);

                        ic.setLayoutParams(icParams);

                        innerLayout.addView(ic);

                        // Pavadinimą patalpinsime į gardelę, nes bus du atskiri komponentai
                        LinearLayout vLayout = new LinearLayout(activity);
                        vLayout.setOnClickListener(itemClickListener);
                        vLayout.setTag(R.id.switchId, switchId);
                        vLayout.setTag(R.id.grType, isChannel ? 1 : 0);

                        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lParams.setMargins(marginLeft, 0, 0, 0);

                        vLayout.setOrientation(LinearLayout.VERTICAL);
                        vLayout.setLayoutParams(lParams);

                        TextView systemName = new TextView(activity);
                        systemName.setText(o.getString("system_name"));
                        systemName.setTag(R.id.switchId, switchId);
                        systemName.setTag(R.id.grType, isChannel ? 1 : 0);
                        systemName.setOnClickListener(itemClickListener);
                        systemName.setTypeface(null, Typeface.BOLD);
                        systemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

                        vLayout.addView(systemName);

                        // itemname.
                        TextView itemName = new TextView(activity);
                        itemName.setText(o.getString("item_name"));
                        itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        itemName.setTag(R.id.switchId, switchId);
                        itemName.setTag(R.id.grType, isChannel ? 1 : 0);
                        itemName.setOnClickListener(itemClickListener);
                        vLayout.addView(itemName);

                        // Dadedam į pagrindinę gardelę
                        innerLayout.addView(vLayout);

                        container.addView(innerLayout);

                        // These extra tags are set only on the radio button and are what
                        // selectItem passes to saveWidgetPrefs; "item_name" becomes the widget
                        // title.
                        radioButton.setTag(R.id.channelId, o.getInt("pgm_id"));
                        radioButton.setTag(R.id.switchState, isOn == 1);
                        radioButton.setTag(R.id.switchName, o.getString("item_name"));
                        radioButton.setTag(R.id.iconNumber, iconNumber);

                    }

                }

                // An empty list and a list where every item is already placed or has id 0 both end
                // here with the "no switches" text.
                if(visualRes == 0) {

                    // Vaizdinis, info tekstas.
                    loadingProgressView.setText(AppPreferences.getInstance().getStringValue("mobileapp.statuses.noSwitchesFound"));
                    loadingProgressView.setVisibility(View.VISIBLE);

                }

            } catch (Exception ex) {

                // A JSON error ends row building at that item; rows added before it stay on
                // screen.
                if(ex.getMessage() != null) {

                    log("ERROR: "+ex.getMessage());

                }

            }

        }

    }

    /**
     * Writes the two-level layout SwitchWidget reads: the index entries "w<widgetId>" and
     * "w<widgetId>_t", then the item file. Type 0 uses ".<swID>" and any other type uses
     * ".<swID>.<type>". For example widget 42 selecting pgm item 5 stores w42=5, w42_t=1 and
     * writes file "lt.lanlelin.protegus.SwitchWidget.5.1". The stored "pgm_id" is what
     * updateWidgetsForPgm matches against later.
     */
    private void saveWidgetPrefs(int swID, int chID, boolean isOn, String switchName, String iconNumber, int widgetType) {

        // Saugom viską..

        SharedPreferences.Editor editor = getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).edit();
        editor.putInt("w"+widgetId, swID);
        editor.putInt("w"+widgetId+"_t", widgetType);
        editor.apply();

        if(widgetType == 0) {

            editor = getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + swID, Context.MODE_PRIVATE).edit();

        }

        else {

            editor = getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + swID+"."+widgetType, Context.MODE_PRIVATE).edit();

        }

        editor.putInt("switch_id", swID);
        editor.putInt("pgm_id", chID);
        editor.putBoolean("pgm_state", isOn);
        editor.putString("switch_name", switchName);
        editor.putString("icon_number", iconNumber);

        editor.apply();

    }

    /**
     * Holds the id of the widget being configured; it stays INVALID_APPWIDGET_ID until onCreate
     * reads the host's extra.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    View.OnClickListener itemClickListener = v -> selectItem(v);
    View.OnClickListener addClickListener = v -> addWidget(v);
    private final View.OnClickListener retryClickListener = v -> retryLoad(v);
    private final View.OnClickListener loginClickListener = v -> openLogin(v);

    /**
     * For example at a density of 2.0, 50 dp becomes 100 px; the cast drops any fractional pixel.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void log(String message) {
    }

    private void addWidget(View v) {

        final Context context = SwitchWidgetConfigureActivity.this;

        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The widget is drawn here because its preferences were already saved by selectItem;
        // updateWidget reads them back by widgetId.
        SwitchWidget.updateWidget(context, appWidgetManager, widgetId);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The host expects the same widget id in the OK result to keep the widget it placed.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();

    }

    /**
     * Restores the loading state and starts the timer and the service again. The receiver is still
     * registered on this path, because it unregisters only when a list arrives.
     */
    private void retryLoad(View v) {

        TextView switchListErrorView = findViewById(R.id.error_switch_list);
        switchListErrorView.setVisibility(View.GONE);

        TextView loadingProgressView = findViewById(R.id.progress_info);
        loadingProgressView.setVisibility(View.VISIBLE);

        LinearLayout notLoggedInWindow = findViewById(R.id.not_logged_in_window);
        notLoggedInWindow.setVisibility(View.GONE);

        // Antifreeze pradžia -- pakartojim naują timer'į -- laukimą 10 sek.
        antifreezeTimer.start();
        log("ANTIFREEZE: pradedamas pakartotinis laukimas");

        // Trigger antrą kartą.
        serviceIntent = new Intent(getApplicationContext(), IntentServiceGetSwitchList.class);
        serviceIntent.setAction("get");
        getApplicationContext().startService(serviceIntent);

    }

    /**
     * Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; finishing afterwards
     * leaves the result as RESULT_CANCELED, so the host drops the unconfigured widget.
     */
    private void openLogin(View v) {

        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.setAction("open");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Būtina
        ActionBar actionBar = this.getSupportActionBar();

        if(actionBar != null) {

            actionBar.hide();

        }

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.switch_widget_configure);

        activity = this;

        // Registruojamės į laukimą..
        IntentFilter filter = new IntentFilter("lt.protegus.SWITCH_LIST");
        switchListReceiver = new SwitchListReceiver();
        LocalBroadcastManager.getInstance(activity).registerReceiver(switchListReceiver, filter);

        Button btn = findViewById(R.id.btn_add_widget);

        // Mygtuką uždedam.
        btn.setOnClickListener(addClickListener);
        // The add button stays disabled until a row is selected, because only a selection writes
        // the preferences addWidget needs.
        btn.setEnabled(false);
        btn.setText(AppPreferences.getInstance().getStringValue("mobileapp.buttons.addWidget"));

        // Progreso tekstą
        TextView loadingProgressView = findViewById(R.id.progress_info);
        loadingProgressView.setText(AppPreferences.getInstance().getStringValue("mobileapp.statuses.loadingSwitches"));

        TextView titleView = findViewById(R.id.topTitle);
        titleView.setText(AppPreferences.getInstance().getStringValue("mobileapp.titles.switchWidgetConfigurationHeader"));

        // Klaidą
        TextView switchListErrorView = findViewById(R.id.error_switch_list);
        switchListErrorView.setOnClickListener(retryClickListener);
        switchListErrorView.setText(AppPreferences.getInstance().getStringValue("mobileapp.errors.switchListFailed"));

        // Naujas Login mygtukas.
        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(loginClickListener);
        btnLogin.setText(AppPreferences.getInstance().getStringValue("mobileapp.buttons.logIn"));

        // Not logged in!
        TextView notLoggedIn = findViewById(R.id.not_logged_in_desc);
        notLoggedIn.setText(AppPreferences.getInstance().getStringValue("mobileapp.errors.notLoggedIn"));

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {

            widgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        }

        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {

            finish();
            return;
        }

        // Patikrinti, ar datų servisas atsijungęs?
        if(ApiClient.getRequestService() == null) {

            log("Request service is NULL");

            return;
        }

        // Antifreeze plius pradžia.

        antifreezeTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

                // Jei po 10 sec. vis neatsako, tada metam progresą ir klaidą.
                if(!listReceived && serviceIntent != null) {

                    getApplicationContext().stopService(serviceIntent);
                    findViewById(R.id.error_switch_list).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_info).setVisibility(View.GONE);
                    findViewById(R.id.not_logged_in_window).setVisibility(View.GONE);

                }

                log("ANTIFREEZE: praejo 10 sekundziu be atsakymo.");

            }
        }.start();

        log("ANTIFREEZE: pradedamas laukimas");

        // Triggeriname įkelti swlist info.
        serviceIntent = new Intent(getApplicationContext(), IntentServiceGetSwitchList.class);
        serviceIntent.setAction("get");
        getApplicationContext().startService(serviceIntent);

    }

    @Override
    protected void onDestroy() {

        // Nothing is left listening for a list that comes after the screen is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(switchListReceiver);
        super.onDestroy();

    }

}
