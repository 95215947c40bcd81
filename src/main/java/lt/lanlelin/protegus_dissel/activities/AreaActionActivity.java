/*
 * Runs a one-screen flow for changing an alarm area's state from a home-screen shortcut or widget,
 * talking to background services and hearing their replies through local broadcasts. onCreate
 * registers a StatusReceiver and calls handleIntent, which starts IntentServiceGetAreaStatus with
 * step "GetPrimaryStatus". The receiver switches on the "step" extra of each reply: the status
 * reply fills the shared fields and lays out the choice buttons. Tapping a button runs
 * showPinEntry and then sendNewStatus, whose reply may open a zone-bypass panel whose own reply
 * sends the status again. The react confirmation sends a react request. Every path ends by
 * unregistering the receiver and finishing the activity, and onPause does the same.
 */
package lt.lanlelin.protegus_dissel.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.shortcuts.AppPreferences;
import app.shortcuts.ShortcutHelper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lt.lanlelin.protegus_dissel.AppContext;
import lt.lanlelin.protegus_dissel.AreaWidget;
import lt.lanlelin.protegus_dissel.PinField;
import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.services.IntentServiceBypassZones;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetAreaStatus;
import lt.lanlelin.protegus_dissel.services.IntentServiceReact;
import lt.lanlelin.protegus_dissel.services.IntentServiceSetAreaStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below are filled partly by the launch intent in handleIntent and partly by the
 * "GetPrimaryStatus" reply, so the buttons only work after that reply has arrived.
 */
public class AreaActionActivity extends Activity {
    /**
     * The receiver is registered with a filter for only this action, and onReceive checks it
     * again, so the services must broadcast with exactly this string.
     */
    static final String BROADCAST_ACTION = "lt.protegus.BROADCAST";
    /**
     * Created once in onCreate and held in statusReceiver. Each reply is routed by its "step"
     * extra, and a step that matches no branch is ignored.
     */
    private class StatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast with no action, or with a "None" or missing step, is dropped before any
            // UI change.
            final String action = intent.getAction();
            if(action == null)
                return;
            if (!action.contentEquals(BROADCAST_ACTION))
                return;
            final String step = intent.getStringExtra("step");
            if(step == null || step.contentEquals("None"))
                return;
            // Reply to the initial status request: it either closes with an error or lays out the
            // target-state buttons for the current icon state.
            if(step.contentEquals("GetPrimaryStatus")) {
                // The error extras are checked in a fixed order (error, connection_error,
                // request_error), so only the first one present is shown. The activity then closes
                // after the toast delay.
                if (intent.hasExtra("error")) {
                    showErrorAndClose(intent.getStringExtra("error"));
                    return;
                } else if (intent.hasExtra("connection_error")) {
                    showErrorAndClose(AppPreferences.getInstance().getStringValue("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                } else if(intent.hasExtra("request_error")){
                    showErrorAndClose(AppPreferences.getInstance().getStringValue("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }
                // These values replace whatever handleIntent read from the launch intent. Missing
                // extras mean a PIN is asked for and the stay/sleep buttons are hidden, because
                // both default to true.
                shortcutId = intent.getStringExtra("shortcut_id");
                String iconNumber = intent.getStringExtra("icon_number");
                systemId = intent.getIntExtra("system_id",0);
                widgetId = intent.getIntExtra("widget_id",0);
                areaId = intent.getIntExtra("area_id",0);
                askForPin= intent.getBooleanExtra("ask_for_pin", true);
                boolean noStaySleepButtons = intent.getBooleanExtra("no_stay_sleep_buttons", true);
                areaAlarmed= intent.getBooleanExtra("area_alarmed", false);
                boolean canReact = intent.getBooleanExtra("can_react", false);
                appPassword = intent.getBooleanExtra("app_password", false);
                areaBoundToPgm= intent.getBooleanExtra("area_bound_to_pgm", false);
                pgmEnabled= intent.getBooleanExtra("pgm_enabled", false);
                // A missing icon number becomes "0". That value matches none of the numbered
                // layouts below, so it takes the final else layout, and on pre-M devices
                // updateIcon leaves the image as it is.
                if(iconNumber == null)
                    iconNumber = "0";
                updateIcon(iconNumber,areaAlarmed);
                AreaActionActivity.this.iconNumber = iconNumber;

                // An area tied to a disabled PGM cannot be changed. The shortcut (widgetId 0) or
                // the widget is refreshed so its picture matches, and the screen closes.
                // Integer.parseInt needs iconNumber to hold digits here.
                if(areaBoundToPgm&&!pgmEnabled) {
                    if(widgetId==0) {
                        ShortcutHelper shortcutHelper = new ShortcutHelper(getSafeContext());
                        shortcutHelper.updateShortcut(shortcutId, areaAlarmed, true, null, AreaActionActivity.this.iconNumber, "area", areaId);
                    }else
                        AreaWidget.requestWidgetUpdate(getSafeContext(), widgetId, areaAlarmed, Integer.parseInt(AreaActionActivity.this.iconNumber), areaBoundToPgm, pgmEnabled);
                    showErrorAndClose(AppPreferences.getInstance().getStringValue("mobileapp.errors.areaPgmDisabled"));
                    return;
                }else if(oldAreaBoundToPgm&&!areaBoundToPgm){
                    if(widgetId==0) {
                        ShortcutHelper shortcutHelper = new ShortcutHelper(getSafeContext());
                        shortcutHelper.updateShortcut(shortcutId, areaAlarmed, true, null, AreaActionActivity.this.iconNumber, "area", areaId);
                    }else
                        AreaWidget.requestWidgetUpdate(getSafeContext(), widgetId, areaAlarmed, Integer.parseInt(AreaActionActivity.this.iconNumber), areaBoundToPgm, pgmEnabled);
                    showErrorAndClose(AppPreferences.getInstance().getStringValue("mobileapp.errors.areaPgmUnbound"));
                    return;
                }

                // Every margin below is written in dp and multiplied by this density. For example,
                // at density 2.0 a -20 dp offset becomes -40 px.
                float scale = context.getResources().getDisplayMetrics().density;
                if(canReact)
                    reactButton.setVisibility(View.VISIBLE);
                else
                    reactButton.setVisibility(View.INVISIBLE);
                ImageView clickImitationButton=null;
                boolean clickImitation = false;
                // State "1": button 2 sits below-left, and buttons 4 and 3 are placed to the right
                // and left. Button 2 is always offered. When stay/sleep buttons are not allowed it
                // is the only choice, so it is marked for an automatic click.
                if(iconNumber.contentEquals("1")) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)iconButton2.getLayoutParams();
                    // setMargins sets left/bottom, and setMarginStart is also set on API 17+ so
                    // the offset holds when start-relative margins take over. For example, -20 dp
                    // at density 3 gives -60 px.
                    int margin = (int) (-20.0f * scale);
                    marginLayoutParams.setMargins(margin, 0, 0, (int) (-110.0f * scale));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginLayoutParams.setMarginStart(margin);
                    }
                    iconButton2.setLayoutParams(marginLayoutParams);

                    marginLayoutParams = (ViewGroup.MarginLayoutParams)iconButton4.getLayoutParams();
                    margin = (int) (70.0f * scale);
                    marginLayoutParams.setMargins(margin, 0, 0, (int) (-20.0f * scale));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginLayoutParams.setMarginStart(margin);
                    }
                    iconButton4.setLayoutParams(marginLayoutParams);

                    marginLayoutParams = (ViewGroup.MarginLayoutParams)iconButton3.getLayoutParams();
                    margin = (int) (-110.0f * scale);
                    marginLayoutParams.setMargins(margin, 0, 0, (int) (-20.0f * scale));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginLayoutParams.setMarginStart(margin);
                    }
                    iconButton3.setLayoutParams(marginLayoutParams);

                        iconButton2.setVisibility(View.VISIBLE);
                    if(!noStaySleepButtons) {
                        iconButton3.setVisibility(View.VISIBLE);
                        iconButton4.setVisibility(View.VISIBLE);
                    }else {
                        clickImitation = true;
                        clickImitationButton = iconButton2;
                    }
                }else if(iconNumber.contentEquals("2")) {
                        // State "2": only button 1 is offered, so it is also marked for an
                        // automatic click.
                        iconButton1.setVisibility(View.VISIBLE);
                    clickImitation = true;
                    clickImitationButton = iconButton1;
                }else if(iconNumber.contentEquals("3")) {
                    // States "3" and "4" use the same layout: buttons 2 and 1 side by side, with
                    // no stay/sleep buttons and no automatic click.
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)iconButton2.getLayoutParams();
                    int margin = (int) (-50.0f * scale);
                    marginLayoutParams.setMargins(margin, 0, 0, (int) (-110.0f * scale));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginLayoutParams.setMarginStart(margin);
                    }
                    iconButton2.setLayoutParams(marginLayoutParams);

                    marginLayoutParams = (ViewGroup.MarginLayoutParams)iconButton1.getLayoutParams();
                    margin = (int) (10.0f * scale);
                    marginLayoutParams.setMargins(margin, 0, 0, (int) (-110.0f * scale));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginLayoutParams.setMarginStart(margin);
                    }
                    iconButton1.setLayoutParams(marginLayoutParams);

                        iconButton2.setVisibility(View.VISIBLE);
                        iconButton1.setVisibility(View.VISIBLE);
                }else if(iconNumber.contentEquals("4")) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)iconButton2.getLayoutParams();
                    int margin = (int) (-50.0f * scale);
                    marginLayoutParams.setMargins(margin, 0, 0, (int) (-110.0f * scale));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginLayoutParams.setMarginStart(margin);
                    }
                    iconButton2.setLayoutParams(marginLayoutParams);

                    marginLayoutParams = (ViewGroup.MarginLayoutParams)iconButton1.getLayoutParams();
                    margin = (int) (10.0f * scale);
                    marginLayoutParams.setMargins(margin, 0, 0, (int) (-110.0f * scale));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginLayoutParams.setMarginStart(margin);
                    }
                    iconButton1.setLayoutParams(marginLayoutParams);

                    iconButton2.setVisibility(View.VISIBLE);
                    iconButton1.setVisibility(View.VISIBLE);
                } else {
                    // Any other state, including the "0" default, shows buttons 2 and 1 in the
                    // same layout as "3"/"4", plus buttons 3 and 4 when allowed. The margins of
                    // buttons 3 and 4 are left as they are in the layout file.
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)iconButton2.getLayoutParams();
                    int margin = (int) (-50.0f * scale);
                    marginLayoutParams.setMargins(margin, 0, 0, (int) (-110.0f * scale));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginLayoutParams.setMarginStart(margin);
                    }
                    iconButton2.setLayoutParams(marginLayoutParams);

                    marginLayoutParams = (ViewGroup.MarginLayoutParams)iconButton1.getLayoutParams();
                    margin = (int) (10.0f * scale);
                    marginLayoutParams.setMargins(margin, 0, 0, (int) (-110.0f * scale));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginLayoutParams.setMarginStart(margin);
                    }
                    iconButton1.setLayoutParams(marginLayoutParams);

                        iconButton2.setVisibility(View.VISIBLE);
                        iconButton1.setVisibility(View.VISIBLE);

                    if(!noStaySleepButtons) {
                        iconButton3.setVisibility(View.VISIBLE);
                        iconButton4.setVisibility(View.VISIBLE);
                    }
                }
                // The spinner covers the buttons until this reply, so it is hidden only after the
                // layout is ready.
                progressBar.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.INVISIBLE);
                // With a single choice and no react option, the click is passed on through
                // performClick to the matching onIcon...Click handler, which opens PIN entry or
                // sends at once. When react is offered, the user must pick.
                if(clickImitation&&!canReact&&clickImitationButton!=null)clickImitationButton.performClick();
            }else if(step.contentEquals("SendNewStatus")) {
                // The spinner is hidden before any checks, so it clears on every outcome,
                // including errors.
                progressBar.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.INVISIBLE);

                if (intent.hasExtra("error")) {
                    showErrorAndClose(intent.getStringExtra("error"));
                    return;
                } else if (intent.hasExtra("connection_error")) {
                    showErrorAndClose(AppPreferences.getInstance().getStringValue("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                } else if(intent.hasExtra("request_error")){
                    showErrorAndClose(AppPreferences.getInstance().getStringValue("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }
                // The failed zones arrive as a JSON object keyed by zone id. For example
                // {"3":"Door","5":"Window"} becomes a map {"0":"All","3":"Door","5":"Window"}.
                // Because it is a HashMap, the rows may appear in any order.
                if(intent.hasExtra("area_failed_zones")){
                    final String areaFailedZones = intent.getStringExtra("area_failed_zones");

                    try {
                        final JSONObject zones = new JSONObject(areaFailedZones);
                        final JSONArray zoneIds = zones.names();
                        // names() returns null for an empty object, so the count becomes 0 and
                        // only the "All" row is built.
                        final int zoneCount = zoneIds==null?0:zoneIds.length();

                        Map zoneMap = new HashMap();
                        zoneMap.put("0","All");
                        for(int y=0; y<zoneCount; y++){
                            zoneMap.put(zoneIds.getString(y),zones.getString(zoneIds.getString(y)));
                        }
                        showBypassZones(zoneMap);

                    } catch (Exception ex) {
                        // A parse failure that has a message is toasted and closes the screen.
                        // When there is no message, only logError runs and the screen stays open.
                        if(ex.getMessage() != null)
                            showErrorAndClose(ex.getMessage());
                        else
                            logError("");
                    }
                    // The icon is not updated here. The change is sent again after the bypass
                    // reply, and that later reply does the update.
                    return;
                }
                // Success: the icon and the shortcut or widget now show the target state chosen in
                // showPinEntry, not the state that was read at the start.
                updateIcon(pendingIconNumber,areaAlarmed);
                if(widgetId==0) {
                    ShortcutHelper shortcutHelper = new ShortcutHelper(getSafeContext());
                    shortcutHelper.updateShortcut(shortcutId,areaAlarmed,true,null,pendingIconNumber,"area",areaId);
                } else
                    AreaWidget.requestWidgetUpdate(getSafeContext(),widgetId,areaAlarmed,Integer.parseInt(pendingIconNumber),areaBoundToPgm,pgmEnabled);
                final StatusReceiver receiver = this;
                // Broadcasts from LocalBroadcastManager arrive on the main thread, so this Handler
                // posts to the main looper. The one-second delay lets the user see the new icon
                // before the screen closes.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    receiver.closeActivity();
                }, 1000);
            }else if(step.contentEquals("BypassZones")) {
                // The zone spinner is hidden first so it never stays over an error toast.
                activity.findViewById(R.id.raspberryZonesLoading).setVisibility(View.INVISIBLE);
                activity.findViewById(R.id.raspberryZonesProgressLayout).setVisibility(View.INVISIBLE);

                if (intent.hasExtra("error")) {
                    showErrorAndClose(intent.getStringExtra("error"));
                    return;
                } else if (intent.hasExtra("connection_error")) {
                    showErrorAndClose(AppPreferences.getInstance().getStringValue("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                } else if(intent.hasExtra("request_error")){
                    showErrorAndClose(AppPreferences.getInstance().getStringValue("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }
                // After a successful bypass the zone panel is hidden and the same change is sent
                // again. sendNewStatus still has pendingIconNumber and reads the PIN field again,
                // and that field keeps its text while hidden.
                activity.findViewById(R.id.selectZonesLayout).setVisibility(View.INVISIBLE);
                sendNewStatus();
            }else if(step.contentEquals("react")) {
                progressBar.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.INVISIBLE);

                if (intent.hasExtra("error")) {
                    showErrorAndClose(intent.getStringExtra("error"));
                    return;
                } else if (intent.hasExtra("connection_error")) {
                    showErrorAndClose(AppPreferences.getInstance().getStringValue("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                } else if(intent.hasExtra("request_error")){
                    showErrorAndClose(AppPreferences.getInstance().getStringValue("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }

                final StatusReceiver receiver = this;
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    receiver.closeActivityAgain();
                }, 1000);
            }
        }

        /**
         * Unregisters first, then finishes. unregisterStatusReceiver clears the field, so the
         * later call from onPause does nothing.
         */
        private void closeActivity(){
            unregisterStatusReceiver();
            activity.finish();
        }
        private void closeActivityAgain(){
            unregisterStatusReceiver();
            activity.finish();
        }
    }
    /**
     * Set to this in onCreate. The inner listeners and the receiver use it to find views and to
     * finish.
     */
    private Activity activity = null;
    /**
     * The large status image. Its click listener forwards to the single visible choice button.
     */
    private ImageView armButton;
    private ImageView iconButton2;
    private ImageView iconButton1;
    private ImageView iconButton4;
    private ImageView iconButton3;
    private ImageView reactButton;
    /**
     * PIN last entered in sendNewStatus. It stays null when no PIN is asked for, and the bypass
     * request reuses it.
     */
    private String areaPin;
    /**
     * Current state number from the launch intent or the status reply. It drives the button layout
     * and the refreshes of the shortcut or widget.
     */
    private String iconNumber;
    private TextView statusText;
    private TextView reactMessageText;
    private ImageView reactConfirmButton;
    private ImageView reactCancelButton;
    private int systemId;
    private int areaId;
    /**
     * Zero means the screen came from a shortcut, so ShortcutHelper is updated. Any other value is
     * a widget id passed to AreaWidget.
     */
    private int widgetId;
    private PinField pinField;
    private PinField appPasswordField;
    private boolean appPassword;
    private boolean areaBoundToPgm;
    /**
     * Binding flag from the launch intent only. It is compared with the fresh areaBoundToPgm to
     * detect that the area has been unbound.
     */
    private boolean oldAreaBoundToPgm;
    private boolean pgmEnabled;
    private boolean areaAlarmed;
    private String shortcutId;
    private ProgressBar progressBar;
    private View progressContainer;
    private boolean askForPin;
    /**
     * Cleared by sendNewStatus so that no further icon or arm taps can start a second change while
     * one is running.
     */
    private boolean panelEnabled = true;
    /**
     * Target state picked by the tapped button. sendNewStatus sends it, and the success path shows
     * it.
     */
    private String pendingIconNumber;
    private View pinPanel;
    /**
     * Checkboxes for real zones only. The "All" box is kept apart in selectAllBox.
     */
    private final ArrayList zoneCheckBoxes = new ArrayList();
    private CheckBox selectAllBox;

    /**
     * Pagrindines darbas podejimo metu
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before handleIntent starts the service, so the service's
        // reply cannot arrive before anyone is listening.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_area_action);
        activity = this;
        final IntentFilter statusIntentFilter = new IntentFilter(BROADCAST_ACTION);
        statusReceiver = new StatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, statusIntentFilter);

        iconButton3 = activity.findViewById(R.id.areaActionActivityIcon3);
        iconButton4 = activity.findViewById(R.id.areaActionActivityIcon4);
        iconButton2 = activity.findViewById(R.id.areaActionActivityIcon2);
        iconButton1 = activity.findViewById(R.id.areaActionActivityIcon1);
        reactButton = activity.findViewById(R.id.areaActionActivityReactButton);
        armButton = activity.findViewById(R.id.areaActionActivityIconImage);
        Button selectZonesButton = findViewById(R.id.selectZonesBypassZonesButton);
        selectZonesButton.setOnClickListener(bypassZonesClickListener);

        statusText = activity.findViewById(R.id.areaActionActivityStatusText);
        reactMessageText = activity.findViewById(R.id.areaActionActivityReactMessageText);
        reactConfirmButton = activity.findViewById(R.id.areaActionActivityReactConfirmButton);
        reactCancelButton = activity.findViewById(R.id.areaActionActivityReactCancelButton);
        pinField = activity.findViewById(R.id.areaActionActivityPinField);
        appPasswordField = activity.findViewById(R.id.areaActionActivityAppPasswordField);

        reactMessageText.setText(AppPreferences.getInstance().getStringValue("systems.notifications.reactMessage"));
        progressBar = activity.findViewById(R.id.areaActionActivityProgress);
        progressContainer =  activity.findViewById(R.id.areaActionActivityProgressView);
        pinPanel =  activity.findViewById(R.id.areaActionActivityPinPanel);

        // Each choice button passes its own fixed target-state number to showPinEntry through the
        // onIcon...Click methods.
        iconButton1.setOnClickListener(v -> AreaActionActivity.this.onIconOneClick(v));
        iconButton2.setOnClickListener(v -> AreaActionActivity.this.onIconTwoClick(v));
        iconButton3.setOnClickListener(v -> AreaActionActivity.this.onIconThreeClick(v));
        iconButton4.setOnClickListener(v -> AreaActionActivity.this.onIconFourClick(v));
        reactButton.setOnClickListener(reactClickListener);

        // On both input fields, the keyboard's back key closes the screen and the Done action
        // submits.
        pinField.setOnEditTextImeBackListener((ctrl, text) -> AreaActionActivity.this.onPinImeBack(ctrl, text));
        pinField.setOnEditorActionListener((v, actionId, event) -> AreaActionActivity.this.onPinEditorAction(v, actionId, event));

        appPasswordField.setOnEditTextImeBackListener((ctrl, text) -> AreaActionActivity.this.onAppPasswordImeBack(ctrl, text));
        appPasswordField.setOnEditorActionListener((v, actionId, event) -> AreaActionActivity.this.onAppPasswordEditorAction(v, actionId, event));

        armButton.setOnClickListener(armClickListener);

        handleIntent(getIntent());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back unregisters the receiver so that no reply can reach the finishing activity. super
        // then handles the key as usual.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            {
                unregisterStatusReceiver();
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only the "openShortcut" and "handleWidget" actions restart the flow. A new intent with
        // any other action, or none, is ignored.
        if(intent != null&&intent.getAction()!= null&&intent.getAction().contentEquals("openShortcut"))
            handleIntent(intent);
        else if(intent != null&&intent.getAction()!= null&&intent.getAction().contentEquals("handleWidget"))
            handleIntent(intent);
    }

    /**
     * Pakeiciamas paveikslelis vietoj nuskaitymo
     */
    private void updateIcon(String iconNumber, boolean areaAlarmed){
        // On API 23+ the picture comes from ShortcutHelper as an Icon. Older devices map the state
        // to a drawable, and an unknown number such as "0" leaves the current image. States "1"
        // and "5" ignore the alarmed flag.
        final ImageView iconImage = findViewById(R.id.areaActionActivityIconImage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final ShortcutHelper shortcutHelper = new ShortcutHelper(getSafeContext());
            iconImage.setImageIcon(shortcutHelper.getAreaIcon(iconNumber, areaAlarmed, false));
        } else {
            if(iconNumber.contentEquals("1"))
                iconImage.setImageResource(R.drawable.ic_launcher_area_partialarmed_smaller_lollipop);
            else if(iconNumber.contentEquals("2")) {
                if(areaAlarmed)
                    iconImage.setImageResource(R.drawable.ic_launcher_area_alarmed_smaller_lollipop);
                else
                    iconImage.setImageResource(R.drawable.ic_launcher_area_armed_smaller_lollipop);
            }else if(iconNumber.contentEquals("3")) {
                if(areaAlarmed)
                    iconImage.setImageResource(R.drawable.ic_launcher_area_goaway_alarmed_smaller_lollipop);
                else
                    iconImage.setImageResource(R.drawable.ic_launcher_area_goaway_smaller_lollipop);
            }else if(iconNumber.contentEquals("4")) {
                if(areaAlarmed)
                    iconImage.setImageResource(R.drawable.ic_launcher_area_stayinside_alarmed_smaller_lollipop);
                else
                    iconImage.setImageResource(R.drawable.ic_launcher_area_stayinside_smaller_lollipop);
            }else if(iconNumber.contentEquals("5"))
                iconImage.setImageResource(R.drawable.ic_launcher_area_disarmed_smaller_lollipop);
        }
    }

    /**
     * Pasalinama visa aktivite is ekrano
     */
    @Override
    protected void onPause() {
        // Leaving the screen for any reason ends the flow: the receiver is dropped so later
        // service replies go nowhere, and the activity finishes.
        super.onPause();
        unregisterStatusReceiver();
        activity.finish();
    }

    private void unregisterStatusReceiver(){
        // Clearing the field after unregistering lets this run any number of times from the back,
        // pause and close paths.
        if(statusReceiver!=null) {
            LocalBroadcastManager.getInstance(getSafeContext()).unregisterReceiver(statusReceiver);
            statusReceiver=null;
        }
    }
    StatusReceiver statusReceiver = null;


    /**
     * Hiding the keyboard with back is treated as cancelling, so the screen closes without
     * sending.
     */
    private void onAppPasswordImeBack(PinField ctrl, String text) {
        unregisterStatusReceiver();
        activity.finish();
    }

    private boolean onAppPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits. Returning true consumes it, so the keyboard does not
        // handle it again.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendNewStatus();
            return true;
        }
        return false;
    }

    private void onPinImeBack(PinField ctrl, String text) {
        unregisterStatusReceiver();
        activity.finish();
    }

    private boolean onPinEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendNewStatus();
            return true;
        }
        return false;
    }

    /**
     * Button 3 requests state "3", button 4 requests "4", button 2 requests "2" and button 1
     * requests "1".
     */
    private void onIconThreeClick(View source) {
        showPinEntry("3",(ImageView)source);
    }
    private void onIconFourClick(View source) {
        showPinEntry("4",(ImageView)source);
    }
    private void onIconTwoClick(View source) {
        showPinEntry("2",(ImageView)source);
    }
    private void onIconOneClick(View source) {
        showPinEntry("1",(ImageView)source);
    }
    /**
     * Converts dp to whole pixels for the current screen. For example, 10 dp at density 3.0 gives
     * 30 px.
     */
    private int toPixels(int dp){
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics()
        );
    }
    /**
     * Rebuilds the zone panel from scratch each time. Each row, its checkbox and its label carry
     * the zone id as a tag and share zoneClickListener, so tapping anywhere on a row toggles that
     * zone.
     */
    private void showBypassZones(Map zoneMap) {
        String zoneId;
        final LinearLayout bypassZonesGroup = activity.findViewById(R.id.selectZonesPanel);
        bypassZonesGroup.removeAllViews();
        zoneCheckBoxes.clear();

        final int dp10 = toPixels(10);
        final int dp1 = toPixels(1);
        ((TextView)activity.findViewById(R.id.bypassZonesText)).setText(AppPreferences.getInstance().getStringValue("systems.titles.bypassZones"));


        for (Object o1  : zoneMap.entrySet()){
            Map.Entry zone = (Map.Entry) o1;
            zoneId = (String)zone.getKey();

            LinearLayout bypassZonesRow = new LinearLayout(activity);
            bypassZonesRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams bypassZonesRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            bypassZonesRowParams.setMargins(0,dp10,0,0);
            bypassZonesRow.setLayoutParams(bypassZonesRowParams);
            bypassZonesRow.setTag(R.id.raspberryZoneId,zone.getKey());
            bypassZonesRow.setOnClickListener(zoneClickListener);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.WHITE);
            shape.setStroke(dp1, Color.TRANSPARENT);
            bypassZonesRow.setBackground(shape);

            CheckBox bypassZoneCheckBox = new CheckBox(activity);
            bypassZoneCheckBox.setTag(R.id.raspberryZoneId,zone.getKey());
            bypassZonesRow.addView(bypassZoneCheckBox);
            // The "0" entry becomes the select-all box and is kept out of zoneCheckBoxes, so it is
            // never sent as a zone to bypass.
            if(zoneId.contentEquals("0")) {
                selectAllBox = bypassZoneCheckBox;
                bypassZoneCheckBox.setOnClickListener(zoneClickListener);
            } else {
                bypassZoneCheckBox.setOnClickListener(zoneClickListener);
                zoneCheckBoxes.add(bypassZoneCheckBox);
            }

            TextView bypassZoneText = new TextView(activity);
            bypassZoneText.setText((CharSequence)zone.getValue());
            bypassZoneText.setTag(R.id.raspberryZoneId,zone.getKey());
            bypassZoneText.setOnClickListener(zoneClickListener);
            bypassZoneText.setTypeface(null, Typeface.BOLD);
            bypassZoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            bypassZoneText.setTextColor(activity.getResources().getColor(R.color.draculaTextPrimary));
            bypassZoneText.setPadding(toPixels(10),0,0,0);
            bypassZonesRow.addView(bypassZoneText);

            bypassZonesGroup.addView(bypassZonesRow);
        }
        // The only caller always puts a "0" entry, so selectAllBox is set here. Checking it and
        // then calling the listener with the box itself checks every zone and enables the bypass
        // button.
        selectAllBox.setChecked(true);
        selectAllBox.callOnClick();
        activity.findViewById(R.id.selectZonesLayout).setVisibility(View.VISIBLE);
    }
    /**
     * Keeps the select-all box, the zone boxes and the bypass button in step. For example, with
     * zones 3 and 5 both checked, tapping the label of zone 5 unchecks box 5 and clears "All",
     * leaving one checked zone, so the button stays enabled.
     */
    View.OnClickListener zoneClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            CheckBox checkBox;
            View additionalObject;
            String zoneId,objectZoneId;
            try {
                boolean selectAll = false;
                boolean selectAllState = false;

                zoneId = (String) view.getTag(R.id.raspberryZoneId);
                // A tap on the "All" row or label flips the box by hand. A tap on the box itself
                // has already been flipped by Android, so only its new state is read.
                if (zoneId.contentEquals("0") || view == selectAllBox) {
                    selectAll = true;
                    if (view != selectAllBox) {
                        selectAllBox.setChecked(!selectAllBox.isChecked());
                    }
                    selectAllState = selectAllBox.isChecked();
                }
                int checkedZones = 0;
                for (int x = 0; x < zoneCheckBoxes.size(); x++) {
                    additionalObject = (View) zoneCheckBoxes.get(x);
                    checkBox = (CheckBox) additionalObject;
                    objectZoneId = (String) additionalObject.getTag(R.id.raspberryZoneId);
                    if (selectAll) {
                        checkBox.setChecked(selectAllState);
                    } else if (zoneId.contentEquals(objectZoneId) && view != checkBox) {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                    // Any unchecked zone clears "All". Counting the checked zones decides below
                    // whether "All" must be turned back on.
                    if (checkBox.isChecked())
                        ++checkedZones;
                    else if (selectAllBox.isChecked()) {
                        selectAllBox.setChecked(false);
                    }
                }

                // When every zone is checked, "All" is checked again. With no real zones, 0 equals
                // 0, so "All" ends checked while the button stays disabled.
                if (checkedZones == zoneCheckBoxes.size()) {
                    selectAllBox.setChecked(true);
                }

                Button bypassZonesButton = findViewById(R.id.selectZonesBypassZonesButton);
                // The bypass request needs at least one chosen zone.
                bypassZonesButton.setEnabled(checkedZones > 0);
            }catch(Exception ex){
                if(ex.getMessage() != null)
                    Toast.makeText(getSafeContext(),"Klaida: "+ex.getMessage(), Toast.LENGTH_LONG).show();
                else
                    logError("");
            }
        }
    };
    /**
     * Sends the checked zone ids, formatted as "zone[id]", together with the area, system and
     * stored PIN. The reply comes back with step "BypassZones".
     */
    View.OnClickListener bypassZonesClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            CheckBox checkBox;
            String zoneId;
            ArrayList zonesToBypass = new ArrayList();

            for (int x = 0; x < zoneCheckBoxes.size(); x++) {
                checkBox = (CheckBox) zoneCheckBoxes.get(x);
                if (!checkBox.isChecked())
                    continue;
                zoneId = (String) checkBox.getTag(R.id.raspberryZoneId);
                zonesToBypass.add("zone[" + zoneId + "]");
            }

            Intent msgIntent = new Intent(getSafeContext(), IntentServiceBypassZones.class);
            msgIntent.setAction("set");
            msgIntent.putExtra("area_id", areaId);
            msgIntent.putExtra("zones_to_bypass", zonesToBypass);
            msgIntent.putExtra("area_pin", areaPin);
            msgIntent.putExtra("system_id", systemId);
            msgIntent.putExtra("step", "BypassZones");
            final ProgressBar zonesLoading = activity.findViewById(R.id.raspberryZonesLoading);
            zonesLoading.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.raspberryZonesProgressLayout).setVisibility(View.VISIBLE);

            getSafeContext().startService(msgIntent);
        }
    };

    /**
     * Swaps the status view for a react confirmation. The visibilities of the four buttons are
     * captured at tap time so that cancelling restores exactly the layout that was showing.
     */
    View.OnClickListener reactClickListener = new View.OnClickListener() {

        // Shows the main spinner and starts IntentServiceReact. Its reply is handled by the
        // receiver's "react" branch.
        private void sendReactCommand(View source){
            progressBar.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);

            Intent msgIntent = new Intent(getSafeContext(), IntentServiceReact.class);
            msgIntent.setAction("set");
            msgIntent.putExtra("step", "react");
            msgIntent.putExtra("system_id",systemId);
            msgIntent.putExtra("area_id", areaId);

            getSafeContext().startService(msgIntent);
        }
        private void restoreIconVisibility(int iconButton2Visibility, int iconButton1Visibility, int iconButton3Visibility, int iconButton4Visibility, View source){
            pinPanel.setVisibility(View.INVISIBLE);
            iconButton2.setVisibility(iconButton2Visibility);
            iconButton1.setVisibility(iconButton1Visibility);
            iconButton3.setVisibility(iconButton3Visibility);
            iconButton4.setVisibility(iconButton4Visibility);
            statusText.setVisibility(View.VISIBLE);
            armButton.setVisibility(View.VISIBLE);

            reactMessageText.setVisibility(View.INVISIBLE);
            reactConfirmButton.setVisibility(View.INVISIBLE);
            reactCancelButton.setVisibility(View.INVISIBLE);
        }

        public void onClick(View source) {
            final int iconButton2Visibility = iconButton2.getVisibility();
            final int iconButton1Visibility = iconButton1.getVisibility();
            final int iconButton3Visibility = iconButton3.getVisibility();
            final int iconButton4Visibility = iconButton4.getVisibility();

            pinPanel.setVisibility(View.INVISIBLE);
            iconButton2.setVisibility(View.INVISIBLE);
            iconButton1.setVisibility(View.INVISIBLE);
            iconButton3.setVisibility(View.INVISIBLE);
            iconButton4.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);
            armButton.setVisibility(View.INVISIBLE);

            reactMessageText.setVisibility(View.VISIBLE);
            reactConfirmButton.setVisibility(View.VISIBLE);
            reactCancelButton.setVisibility(View.VISIBLE);

            // Both handlers are set again on every react tap, so each one refers to the
            // visibilities captured by the latest tap.
            reactConfirmButton.setOnClickListener(v -> sendReactCommand(v));
            reactCancelButton.setOnClickListener(v -> restoreIconVisibility(iconButton2Visibility, iconButton1Visibility, iconButton3Visibility, iconButton4Visibility, v));
        }
    };

    /**
     * A tap on the big status image acts as a shortcut only when exactly one of buttons 1 and 2 is
     * visible and neither 3 nor 4 is. For example, state "2" shows only button 1, so the tap
     * clicks it, while state "3" shows both and the tap is ignored.
     */
    View.OnClickListener armClickListener = new View.OnClickListener() {

        public void onClick(View source) {
            if(!panelEnabled)
                return;
            View button = null;
            if(iconButton2.getVisibility()==View.VISIBLE)
                button = iconButton2;
            if(iconButton1.getVisibility()==View.VISIBLE){
                if(button != null)
                    return;
                button = iconButton1;
            }
            if(iconButton3.getVisibility()==View.VISIBLE)
                return;
            if(iconButton4.getVisibility()==View.VISIBLE)
                return;

            if(button == null)
                return;
            button.performClick();
        }
    };

    /**
     * Reads the launch extras and asks the status service for the current state. Only widget type
     * 2 is handled; any other type stops here with no request, and the screen stays showing only
     * the icon.
     */
    private void handleIntent(Intent intent) {
        final String tempIconNumber = intent.getStringExtra("icon_number");
        String tempShortcutId = intent.getStringExtra("shortcut_id");
        final Integer tempWidgetId  = intent.getIntExtra("widget_id",0);
        final int itemId = intent.getIntExtra("item_id",0);

        final int tempWidgetType = intent.getIntExtra("widget_type",0);

        final boolean tempAreaAlarmed = intent.getBooleanExtra("area_alarmed", false);
        areaBoundToPgm = intent.getBooleanExtra("area_bound_to_pgm", false);
        oldAreaBoundToPgm= intent.getBooleanExtra("old_area_bound_to_pgm", false);

        iconNumber=tempIconNumber==null?"0":tempIconNumber;

        // This check uses only the launch intent. pgmEnabled is passed as its current field value,
        // which is false unless an earlier reply set it.
        if(oldAreaBoundToPgm&&!areaBoundToPgm){
            if(tempWidgetId==0) {
                ShortcutHelper shortcutHelper = new ShortcutHelper(getSafeContext());
                shortcutHelper.updateShortcut(tempShortcutId, tempAreaAlarmed, true, null, iconNumber, "area", intent.getIntExtra("area_id", 0));
            }else
                AreaWidget.requestWidgetUpdate(getSafeContext(), tempWidgetId, tempAreaAlarmed, Integer.parseInt(iconNumber), areaBoundToPgm, pgmEnabled);
            showErrorAndClose(AppPreferences.getInstance().getStringValue("mobileapp.errors.areaPgmUnbound"));
            return;
        }

        updateIcon(iconNumber,tempAreaAlarmed);
        Intent intentToSend = null;

        if(tempWidgetType==2){
            intentToSend = new Intent(getSafeContext(), IntentServiceGetAreaStatus.class);
            // A widget without a shortcut id gets one built from its item id. For example, item 17
            // gives "17|area|0".
            if(tempShortcutId ==null) tempShortcutId = itemId+"|area"+"|0";
        }
        if(intentToSend==null){
            logError("Neatpazintas widget type, todel nebuvo sukurtas naujas Intent. "+tempWidgetType);
            return;
        }
        // The request carries only the shortcut id, the widget id and the step, and the reply is
        // expected with step "GetPrimaryStatus".
        intentToSend.setAction("get");
        intentToSend.putExtra("shortcut_id", tempShortcutId);
        intentToSend.putExtra("widget_id", tempWidgetId);
        intentToSend.putExtra("step", "GetPrimaryStatus");
        getSafeContext().startService(intentToSend);
    }

    /**
     * The toast is shown first and the close is delayed by two seconds so the message stays
     * readable. The receiver stays registered until then.
     */
    private void showErrorAndClose(String error) {
        Toast.makeText(getSafeContext(),error, Toast.LENGTH_LONG).show();
        new Handler().postDelayed(() -> closeAndFinish(), 2000);
    }

    private void closeAndFinish() {
        unregisterStatusReceiver();
        activity.finish();
    }

    private static void logError(String error){
    }

    /**
     * Does nothing once a change has been sent. On API 21+ the PIN panel is drawn behind the
     * chosen icon: for example, at density 2 an icon left margin of -40 px gives a panel margin of
     * -56 px. Non-zero sides shift by -8 dp, and the icon's elevation of 6 dp sits above the
     * panel's 5 dp.
     */
    private void showPinEntry(String iconNumber, ImageView imageButton){
        if(!panelEnabled)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final float scale = activity.getResources().getDisplayMetrics().density;
            ViewGroup.MarginLayoutParams pinPanelParams = (ViewGroup.MarginLayoutParams)pinPanel.getLayoutParams();
            ViewGroup.MarginLayoutParams selectedIconParams = (ViewGroup.MarginLayoutParams)imageButton.getLayoutParams();
            // The panel is 55 dp square, or 62 dp for the larger state "1" button.
            pinPanelParams.height = pinPanelParams.width = (int) (55.0f * scale);
            if(iconNumber.contentEquals("1"))
                pinPanelParams.height = pinPanelParams.width = (int) (62.0f * scale);
            int leftShift = selectedIconParams.leftMargin==0?0:(int) (-8.0f * scale);
            int rightShift = selectedIconParams.rightMargin==0?0:(int) (-8.0f * scale);
            int bottomShift = selectedIconParams.bottomMargin==0?0:(int) (-8.0f * scale);

            pinPanelParams.setMargins(selectedIconParams.leftMargin+leftShift, selectedIconParams.topMargin, selectedIconParams.rightMargin+rightShift,selectedIconParams.bottomMargin+bottomShift);

            pinPanelParams.setMarginEnd(selectedIconParams.getMarginEnd()+rightShift);
            pinPanelParams.setMarginStart(selectedIconParams.getMarginStart()+leftShift);


            pinPanel.setLayoutParams(pinPanelParams);
            imageButton.setElevation((int) (6.0f * scale));
            pinPanel.setElevation((int) (5.0f * scale));
            pinPanel.setVisibility(View.VISIBLE);
        }
        // The target is stored before the PIN branch, so both the PIN path and the direct send use
        // the same value.
        pendingIconNumber = iconNumber;
        // When a PIN is required, either the app password field or the area PIN field is shown and
        // focused, and the keyboard is opened for it. Submitting happens later through the Done
        // action.
        if(askForPin) {
            if(appPassword) {
                appPasswordField.setVisibility(View.VISIBLE);
                appPasswordField.requestFocus();
            }else {
                pinField.setVisibility(View.VISIBLE);
                pinField.requestFocus();
            }

            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without an input method service no PIN can be typed, so the screen closes instead of
            // waiting.
            if (mgr == null) {
                unregisterStatusReceiver();
                activity.finish();
                return;
            }
            if(appPassword) {
                mgr.showSoftInput(appPasswordField, InputMethodManager.SHOW_IMPLICIT);
            }else{
                mgr.showSoftInput(pinField, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            // No PIN is needed, so the chosen state is sent at once.
            sendNewStatus();
        }
    }

    /**
     * Issiunciamas komandos paleidimas
     */
    private void sendNewStatus(){
        // Blocks further icon and arm taps from this point on, before the PIN is validated.
        panelEnabled=false;

        String pinString = "";
        if(askForPin){
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) {
                if(appPassword)
                    mgr.hideSoftInputFromWindow(appPasswordField.getWindowToken(), 0);
                else
                    mgr.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
            }

            if(appPassword) {
                pinString = appPasswordField.getText().toString();
                appPasswordField.setVisibility(View.INVISIBLE);
            }else {
                pinString = pinField.getText().toString();
                // The area PIN must be 4 or 6 characters long. Otherwise a toast is shown and
                // nothing is sent, and the field stays visible for another Done. The app password
                // is not length-checked.
                if(pinString.length() != 4&&pinString.length() != 6) {
                    Toast.makeText(getSafeContext(), AppPreferences.getInstance().getStringValue("mobileapp.errors.pinTooShort"), Toast.LENGTH_LONG).show();
                    return;
                }
                pinField.setVisibility(View.INVISIBLE);
            }
            // Kept for a possible bypass request, which sends the PIN again.
            areaPin = pinString;
        }

        progressBar.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.VISIBLE);

        // Sends the area id as "item_id", along with the target state and the PIN, which is an
        // empty string when none was asked for. The reply is handled by the "SendNewStatus"
        // branch.
        Intent msgIntent = new Intent(getSafeContext(), IntentServiceSetAreaStatus.class);
        msgIntent.setAction("set");
        msgIntent.putExtra("item_id",areaId);
        msgIntent.putExtra("shortcut_id", shortcutId);
        msgIntent.putExtra("icon_number", pendingIconNumber);
        msgIntent.putExtra("area_pin",pinString);
        msgIntent.putExtra("step", "SendNewStatus");

        getSafeContext().startService(msgIntent);
    }
    /**
     * Grazina konteksta, ta kuri ta prog gali naudoti, jei turi f-ja null sugrazina kodo konteksta
     * @return android.content.Context
     */
    private Context getSafeContext(){
        // Prefers the application context, then this activity, then the AppContext singleton, so
        // that service starts and helpers get a context even if an earlier choice is null.
        Context context = getApplicationContext();
        if(context == null)
            context = activity;
        if(context == null)
            context = AppContext.getInstance();
        return context;
    }
}
