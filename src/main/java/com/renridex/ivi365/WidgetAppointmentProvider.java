/*
 * Drives a home-screen widget that shows the patient's next appointment. onUpdate reads the
 * session token, autologin flag and backend URL from the "native-store" preferences. When all are
 * present and an instance exists, it schedules one delayed fetch. doRequest posts the request on a
 * worker thread and hands the body back to MyRunnable on the main looper through the static
 * response field. MyRunnable parses it with WidgetData, picks a status, redraws every instance
 * through updateWidgetUI, and schedules up to three retries when the body cannot be parsed. Taps
 * on the widget, the call icon and the location icon return as broadcasts to onReceive, which
 * opens the app, the dialer or a map using values that updateWidgetUI saved.
 */
package com.renridex.ivi365;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.loopj.android.http.RequestParams;

import es.valvonex.paciente.MainActivity;
import es.valvonex.paciente.R;

import java.io.IOException;

import org.json.JSONObject;

public class WidgetAppointmentProvider extends AppWidgetProvider {

    /**
     * Static guard that is non-null while a fetch is scheduled or awaiting its result, so repeated
     * onUpdate calls don't stack fetches; MyRunnable clears it after each result.
     */
    private static Handler handler=null;
    /**
     * Custom broadcast actions carried by the PendingIntents from getPendingSelfIntent and
     * matched, ignoring case, in onReceive.
     */
    private static final String WIDGET_CLICKED="automaticWidgetClick";
    private static final String CALL_CLICKED="automaticWidgetImgCallClick";
    private static final String LOC_CLICKED="automaticWidgetImgLocClick";

    /**
     * Default-preferences key under which MyRunnable stores the latest appointment id; doStartApp
     * reads it back.
     */
    private static final String ID_APPOINTMENT="id-appointment";
    /**
     * Default-preferences key holding the instance count that isWidgetActive last saw.
     */
    private static final String WIDGET_ACTIVE_COUNT="WIDGET_ACTIVE_COUNT";

    /**
     * Set by onUpdate; updateWidgetUI and fetchIvi365Appointment read myContext and
     * myAppWidgetManager, so they must run after onUpdate on the same instance.
     */
    private AppWidgetManager myAppWidgetManager;
    private int[] myAppWidgetIds;
    private Context myContext;
    /**
     * Client and params from the last fetch, reused unchanged by the retry path in
     * triggerWidgetUpdate(int, int).
     */
    private Ivi365ResClient client;
    private RequestParams params;

    /**
     * Result handler for the current request; doRequest replaces it, and the worker thread posts
     * it once the request ends.
     */
    private MyRunnable mGetRequest;
    /**
     * Replaced in doRequest by a handler on the context's main looper, so MyRunnable runs on the
     * main thread.
     */
    private static Handler mHandler = new Handler();
    /**
     * Shared between the background request thread and MyRunnable on the main thread; holds the
     * last body received, or null when the last request failed.
     */
    private static String response="";

    /**
     * Checked and set by fetchIvi365Appointment, so one instance starts at most one fetch; retries
     * call doRequest directly and skip this check.
     */
    private boolean fetchInProcess=false;

    /**
     * Statuses for updateWidgetUI: only DATA_OK shows the appointment, and each other status
     * selects the info-message text, with NO_SESSION's text also the fallback.
     */
    private final static int STATUS_DATA_OK=1;
    private final static int STATUS_DATA_ERROR=2;
    private final static int STATUS_NO_SESSION=3;
    private final static int STATUS_NO_DATA=4;
    private final static int STATUS_FETCHING_DATA=5;


    /**
     * Process-wide tracker, created lazily by getGATracker so the analytics session starts once.
     */
    private static GoogleAnalyticsTracker _tracker=null;

    /**
     * super.onReceive runs first so the standard update and options broadcasts still reach
     * onUpdate and onAppWidgetOptionsChanged. Only then are the three tap actions dispatched, and
     * any other action is ignored here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);
        if (WIDGET_CLICKED.equalsIgnoreCase(intent.getAction())) {
            doStartApp(context);
        }else if (CALL_CLICKED.equalsIgnoreCase(intent.getAction())){
            doCall(context);
        }else if (LOC_CLICKED.equalsIgnoreCase(intent.getAction())){
            showMap(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        myContext=context;
        myAppWidgetManager = appWidgetManager;
        myAppWidgetIds = appWidgetIds;

        SharedPreferences sharedPref = context.getSharedPreferences("native-store",Context.MODE_PRIVATE);
        final String token=sharedPref.getString("session-token",null);
        String autologin=sharedPref.getString("autologin-enabled",null);
        final String backendUrl=sharedPref.getString("backend-url",null);

        // Short-circuit order matters: isWidgetActive, which also records added or deleted
        // instances, runs only when token, autologin and URL are all stored. Autologin must be
        // exactly the string "true".
        if (token==null || autologin==null || backendUrl==null || !(isWidgetActive(context)) || !autologin.equals("true")){
            updateWidgetUI(STATUS_NO_SESSION,null);
        }else{
            // Only the first onUpdate since the last result schedules a fetch, which starts 10000
            // ms later. The Handler is bound to the main thread, where broadcasts are delivered.
            if(handler==null){
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchIvi365Appointment(backendUrl, token);
                    }
                }, 10000);
            }
        }
    }

    private GoogleAnalyticsTracker getGATracker(Context context){
        if(_tracker == null){
            _tracker=GoogleAnalyticsTracker.getInstance();
            _tracker.startNewSession(Config.CONFIG_GA_PROPERTY,2,context);
        }
        return _tracker;
    }

    /**
     * The Intent targets this provider class, so the broadcast returns to onReceive. Request code
     * and flags are 0, but the action is part of Intent matching, so the three actions give three
     * distinct PendingIntents instead of one shared one.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Reads the phone that updateWidgetUI last saved; a null, empty or blank value does nothing.
     * ACTION_DIAL only opens the dialer with the number filled in. NEW_TASK is required to start
     * an activity from a non-activity context, and failures are only logged.
     */
    private void doCall(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("native-store",Context.MODE_PRIVATE);
        String phone=sharedPref.getString("phone",null);

        if (!(phone == null || phone.trim().isEmpty())){
            try{
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.setData(Uri.parse("tel:" + phone));
                context.startActivity(callIntent);
            } catch (Throwable t) {
                Log.v("PHONE>>>","OnReceive error > " + t.getMessage());
            }
        }
    }

    private void doStartApp(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String data="iviapp://APS="+sharedPref.getString(ID_APPOINTMENT,"")+"&DATE="+System.currentTimeMillis();

        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setData(Uri.parse(data));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            Log.v("PHONE>>>","OnReceive error > " + t.getMessage());
        }
    }

    /**
     * Runs at most once per instance because of fetchInProcess. It logs an update page view and
     * sends the token and the locale (Locale.toString, e.g. "es_ES") as form params to backendUrl
     * + "/Appointment", with the hashed string in the "hmac-request" header. The first attempt
     * starts with error count 0.
     */
    private void fetchIvi365Appointment(String backendUrl, String sessionToken){
        if (!fetchInProcess) {
            fetchInProcess=true;
            getGATracker(myContext).trackPageView(Config.CONFIG_GA_SERVER+"/android/widgetAppointment/update");

            String localeString = myContext.getResources().getConfiguration().locale.toString();
            // Request signature: SHA-256 over salt, session token and locale
            String hmac = "YOUR_HMAC_SALT" + sessionToken + "." + localeString;
            params=new RequestParams();
            params.put("token", sessionToken);
            params.put("locale", localeString);

            client = new Ivi365ResClient(backendUrl+"/Appointment", "UTF-8");
            client.setHeader("hmac-request", WidgetUtil.generateSHA256Hash(hmac));
            doRequest(myContext, client, params, 0);
        }
    }

    /**
     * Posts the specified runnable to the UI thread using mHandler
     *
     * @param runnable
     *            The runnable to be executed.
     */
    private static void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Example: a stored count of 1 with 2 instances now tracks "added" and stores 2; a stored
     * count of 2 with 0 now tracks "deleted", stores 0 and returns false. An equal count tracks
     * nothing, and a change of several instances still tracks a single event.
     */
    private boolean isWidgetActive(Context context){
        AppWidgetManager myAppWidgetManager = AppWidgetManager.getInstance(context);
        int[] myAppWidgetIds = myAppWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetAppointmentProvider.class));

        if (myAppWidgetIds.length > getStoredWidgetCount(context)){
            getGATracker(context).trackPageView(Config.CONFIG_GA_SERVER+"/android/widgetAppointment/added");
            setStoredWidgetCount(context,myAppWidgetIds.length);
        }else if (myAppWidgetIds.length < getStoredWidgetCount(context)){
            getGATracker(context).trackPageView(Config.CONFIG_GA_SERVER+"/android/widgetAppointment/deleted");
            setStoredWidgetCount(context,myAppWidgetIds.length);
        }
        return myAppWidgetIds.length > 0;
    }

    private int getStoredWidgetCount(Context context){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getInt(WIDGET_ACTIVE_COUNT, 0);
    }

    /**
     * commit writes synchronously, so the next comparison in isWidgetActive sees the new count.
     */
    private void setStoredWidgetCount(Context context, int count) {
        Context appContext = context.getApplicationContext();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putInt(WIDGET_ACTIVE_COUNT, count);
        mEditor.commit();
    }

    /**
     * Reads the address saved by updateWidgetUI and URL-encodes it into a geo query at 0,0, so the
     * maps app searches by text. The package is pinned, so if that app is absent startActivity
     * throws and the error is only logged.
     */
    private void showMap(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("native-store",Context.MODE_PRIVATE);
        String address=sharedPref.getString("address",null);

        if (!(address == null || address.trim().isEmpty())){
            try{
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+Uri.encode(address)));
                mapIntent.setPackage("com.google.android.apps.maps");
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mapIntent);
            } catch (Throwable t) {
                Log.v("MAPS>>>","OnReceive error > " + t.getMessage());
            }
        }
    }

    /**
     * Retry step that runs on the main looper after delay ms and reuses the last client and
     * params. It sends only while errorCount is at most 3, after 3000, 6000 and 9000 ms for counts
     * 1, 2 and 3. At count 4 the runnable is still posted, after 12000 ms, but sends nothing, so
     * one fetch makes at most four requests.
     */
    private void triggerWidgetUpdate(int delay, final int errorCount) {
        Handler myHandler = new Handler(Looper.getMainLooper());
        // Define the code block to be executed
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (errorCount<=3){
                    doRequest(myContext, client, params, errorCount);
                }
            }
        };
        myHandler.postDelayed(runnable, delay);

    }

    private void triggerWidgetUpdate() {
        if (myContext != null) {
            // Use an intent to trigger the updates for any widgets of this type 
            Intent updateWidgetsIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            int[] widgetsToUpdate = {R.xml.widget_appointment_info};

            updateWidgetsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetsToUpdate);

            // then send the refresh request 
            myContext.sendBroadcast(updateWidgetsIntent);
        }
    }


    /**
     * Redraws every instance of this provider, not only the ids passed to onUpdate. Content and
     * message views are reset for each instance before one of them is shown, so text from an
     * earlier state does not linger. wd must be non-null when status is DATA_OK.
     */
    private void updateWidgetUI(int status, WidgetData wd) {
        ComponentName thisAppWidget = new ComponentName(myContext.getPackageName(), WidgetAppointmentProvider.class.getName());
        // find the id for this widget set               
        int[] appWidgetIds = myAppWidgetManager.getAppWidgetIds(thisAppWidget);

        for (int appWidgetId : appWidgetIds) {
            int layoutId = R.layout.widget_appointment_layout;
            // The min-height option exists from API 16; older versions always use the full layout.
            // Example: a min height of 50 dp picks the small layout and 110 dp keeps the full one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                Bundle options = myAppWidgetManager.getAppWidgetOptions(appWidgetId);
                int minH_dp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                if (minH_dp<=58){layoutId=R.layout.widget_appointment_layout_small;}
            }

            RemoteViews appointmentsView = new RemoteViews(myContext.getPackageName(), layoutId);
            appointmentsView.setTextViewText(R.id.appointment_when, "");
            appointmentsView.setViewVisibility(R.id.appointment_content, View.GONE);

            appointmentsView.setViewVisibility(R.id.relativeInfoMessage, View.GONE);

            boolean hasData = status==STATUS_DATA_OK;

            if (hasData) {
                appointmentsView.setViewVisibility(R.id.appointment_content, View.VISIBLE);

                appointmentsView.setTextViewText(R.id.appointment_when, wd.date);
                appointmentsView.setTextViewText(R.id.appointment_type, wd.appointment_type);

                // Clinic first, then the doctor on a new line if non-empty: clinic "A" and doctor
                // "B" give "A\nB", and a null clinic with doctor "B" gives "\nB".
                String textClinicDoctor=wd.clinic_name==null?"":wd.clinic_name;
                if (wd.doctor!=null && !wd.doctor.equalsIgnoreCase("")){
                    textClinicDoctor+="\n"+wd.doctor;
                }
                appointmentsView.setTextViewText(R.id.appointment_clinic_doctor, textClinicDoctor);

                // Saved to native-store so that doCall and showMap can read them when the icons
                // are tapped. The address is clinic_name, a comma, then maps; a missing one gives "".
                setStringFromNativeStore("phone",wd.phone);
                setStringFromNativeStore("address",(wd.clinic_name==null?"":wd.clinic_name)+","+(wd.maps==null?"":wd.maps));

                // The call icon gets a tap action only when a phone is present; otherwise the
                // disabled icon shows without one.
                if (wd.getPhone()!=null && !wd.getPhone().equalsIgnoreCase("")){
                    appointmentsView.setViewVisibility(R.id.img_call,View.VISIBLE);
                    appointmentsView.setViewVisibility(R.id.img_call_disabled,View.GONE);
                    appointmentsView.setOnClickPendingIntent(R.id.img_call, getPendingSelfIntent(myContext, CALL_CLICKED));
                }else{
                    appointmentsView.setViewVisibility(R.id.img_call,View.GONE);
                    appointmentsView.setViewVisibility(R.id.img_call_disabled,View.VISIBLE);
                }
                // Always wired; once data has been shown the stored address holds at least the
                // comma, so showMap's emptiness check passes even without clinic or maps text.
                appointmentsView.setOnClickPendingIntent(R.id.img_loc, getPendingSelfIntent(myContext, LOC_CLICKED));
            } else {
                // Every non-OK status shows the message box; NO_SESSION and any unlisted status
                // keep the no-session text.
                appointmentsView.setViewVisibility(R.id.relativeInfoMessage,View.VISIBLE);

                String text=myContext.getString(R.string.widget_appointment_no_session);

                if (status==STATUS_NO_DATA){
                    text=myContext.getString(R.string.widget_appointment_no_data);
                }else if (status==STATUS_DATA_ERROR){
                    text=myContext.getString(R.string.widget_appointment_error);
                }else if (status==STATUS_FETCHING_DATA){
                    text=myContext.getString(R.string.widget_appointment_fetching_data);
                }
                Log.w("APPOINTMENT->NO_DATA","APPOINTMENT->TEXT="+text);
                appointmentsView.setTextViewText(R.id.info_message, text);
            }
            // Tapping the widget root opens the app in every state, including no session.
            appointmentsView.setOnClickPendingIntent(R.id.appointment_widget, getPendingSelfIntent(myContext, WIDGET_CLICKED));
            myAppWidgetManager.updateAppWidget(appWidgetId, appointmentsView);
        }
    }

    /**
     * A resize re-sends ACTION_APPWIDGET_UPDATE for all instances so onUpdate runs again; the new
     * size picks its layout on the next updateWidgetUI.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        updateWidgets(context);
    }

    private void updateWidgets(Context context){
        Intent updateWidgetsIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] widgetsToUpdate = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetAppointmentProvider.class));

        updateWidgetsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetsToUpdate);

        // then send the refresh request 
        context.sendBroadcast(updateWidgetsIntent);
    }

    /**
     * commit writes synchronously, so a tap right after a redraw reads the new value. A null value
     * removes the key, which makes doCall do nothing.
     */
    private void setStringFromNativeStore(String key, String value){
        SharedPreferences sharedPref = myContext.getSharedPreferences("native-store",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit=sharedPref.edit();
        edit.putString(key,value);
        edit.commit();
    }

    /**
     * The fetching state is shown first. The post runs off the main thread, and MyRunnable is
     * posted to the main looper even after an IOException. In that case response is null, which
     * MyRunnable takes as an error and retries.
     */
    private void doRequest(Context fContext,final Ivi365ResClient client, final RequestParams params, int errorCount){
        updateWidgetUI(STATUS_FETCHING_DATA, null);
        // Each attempt gets its own MyRunnable carrying that attempt's error count into the retry
        // chain.
        mGetRequest=new MyRunnable(errorCount);
        mHandler = new Handler(fContext.getMainLooper());
        new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            response = client.post(params);
                        } catch (IOException e) {
                            response = null;
                            e.printStackTrace();
                        }
                        mHandler.post( mGetRequest );
                    }
                }
        ).start();
    }

    /**
     * Runs on the main looper with the error count of its attempt; on failure it increments the
     * count and passes it to triggerWidgetUpdate.
     */
    class MyRunnable implements Runnable {
        private int errorCount=0;

        public MyRunnable (int errorCount){
            this.errorCount=errorCount;
        }
        
        public void run() {
            int res = STATUS_DATA_ERROR;
            WidgetData wd = null;

            try {
                // A missing, empty or malformed body throws here and schedules a retry. A parse that
                // returns null shows the error state without a retry.
                wd = WidgetData.parseJSON(new JSONObject(response));

                if(wd!= null){
                    // Id mapping: a positive id shows the data and is saved for doStartApp, -1
                    // means no session and -2 means no data. Zero or any other negative keeps the
                    // error status without a retry.
                    if(wd.getId_appointment() > 0){
                        res = STATUS_DATA_OK;
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(myContext);
                        SharedPreferences.Editor edit=sharedPref.edit();
                        edit.putString(ID_APPOINTMENT,""+wd.getId_appointment());
                        edit.commit();
                    }else if(wd.getId_appointment() == -1){
                        res = STATUS_NO_SESSION;
                    }else if(wd.getId_appointment() == -2){
                        res = STATUS_NO_DATA;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorCount++;
                // First failure: errorCount goes from 0 to 1 and the retry runs after 3000 ms.
                triggerWidgetUpdate(errorCount*3000, errorCount);
            }

            // Also runs after a failure, so the error text shows while a retry waits; the retry's
            // doRequest then switches to the fetching text.
            updateWidgetUI(res, wd);

            // Cleared after every result, failed ones too, so a later onUpdate can schedule a new
            // fetch even while a retry is pending.
            handler=null;
        }
    }
}
