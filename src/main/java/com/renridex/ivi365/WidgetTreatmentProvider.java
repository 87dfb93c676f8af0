/*
 * Shows the user's next treatment in a home-screen widget, fetched from a backend, and opens the
 * app when the widget is tapped. onUpdate reads the session from the "native-store" preferences.
 * Without a session or a placed widget it shows a no-session message; otherwise it schedules
 * fetchIvi365Treatment 10 seconds later. doRequest shows a fetching state and posts on a worker
 * thread. MyRunnable then parses the shared response on the main looper, picks a status, calls
 * updateWidgetUI, and clears the static handler so the next onUpdate can schedule again. Taps
 * broadcast WIDGET_CLICKED back here, and onReceive turns that into a MainActivity launch.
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
import java.util.Calendar;

import org.json.JSONObject;

public class WidgetTreatmentProvider extends AppWidgetProvider {

    /**
     * Created once by getGATracker and shared by every instance of the provider.
     */
    private static GoogleAnalyticsTracker _tracker  = null;
    private static final String ID_MEDICATION      = "id-medication";
    /**
     * Preference key for the widget count last seen by isWidgetActive, which compares it with the
     * live count to log additions and removals.
     */
    private static final String WIDGET_ACTIVE_COUNT     = "WIDGET_ACTIVE_COUNT";
    /**
     * Action put on the click PendingIntent and matched, ignoring case, in onReceive.
     */
    private static final String WIDGET_CLICKED      = "automaticWidgetClick";
    private static final String HELP_CLICKED        = "automaticHelpClicked";

    /**
     * Status codes for updateWidgetUI: only STATUS_DATA_OK shows the treatment content; each other
     * code only picks the text of the info message.
     */
    private static final int STATUS_NO_SESSION      = 3;
    private static final int STATUS_NO_DATA         = 4;
    private static final int STATUS_FETCHING_DATA   = 5;
    private static final int STATUS_DATA_OK         = 1;
    private static final int STATUS_DATA_ERROR      = 2;

    /**
     * Non-null while a delayed fetch is pending, so repeated onUpdate calls schedule nothing more;
     * MyRunnable sets it back to null.
     */
    private static Handler handler;
    /**
     * Replaced in each doRequest by a handler on the main looper; the worker thread posts the
     * parse step to it.
     */
    private static Handler mHandler     = new Handler();
    /**
     * Written by the worker thread in doRequest and read by MyRunnable on the main thread; holds
     * null after a failed post.
     */
    private static String  response     = "";
    /**
     * These three fields are set in onUpdate and read later by the delayed fetch and by
     * updateWidgetUI, so onUpdate must run before either of them.
     */
    private AppWidgetManager myAppWidgetManager;
    private int[] myWidgetIds;
    private Context myContext;
    private RequestParams params;
    private MyRunnable mGetRequest;
    private Ivi365ResClient client;
    /**
     * Stops a second fetchIvi365Treatment call on the same instance from starting another request.
     */
    private boolean fetchInProcess = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate and
        // onAppWidgetOptionsChanged; only the click action is handled here as well.
        super.onReceive(context, intent);
        if (WIDGET_CLICKED.equalsIgnoreCase(intent.getAction()))
        {
            doStartApp(context);
        }
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Kept in fields because the fetch and the UI update run after this method has returned.
        myContext       = context;
        myAppWidgetManager  = appWidgetManager;
        myWidgetIds     = appWidgetIds;

        // Get the stored values
        SharedPreferences sharedPref    = context.getSharedPreferences("native-store", Context.MODE_PRIVATE);
        final String token      = sharedPref.getString("session-token", null);
        final String autologin  = sharedPref.getString("autologin-enabled", null);
        final String backendUrl = sharedPref.getString("backend-url", null);

        // If there is no session available, don't call the server
        if ((token == null) || (autologin == null) || (backendUrl == null) || (!isWidgetActive(context)) || !autologin.equals("true")) {
            // Hide layout to show NO_SESSION INFO MESSAGE
            updateWidgetUI(STATUS_NO_SESSION, null);
            return;
        } else {
            // Fetch the data from server
            if (handler == null) {
                // Created on the thread running onUpdate, so the delayed fetch also runs on that
                // thread's looper.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                            fetchIvi365Treatment(backendUrl, token);
                    }
                }, 10000);
            }
        }
    }

    private GoogleAnalyticsTracker getGATracker(Context context) {

        // The session starts only on the first call; later calls return the same tracker.
        if (_tracker == null) {
            // Google Analytics Tracker
            _tracker = GoogleAnalyticsTracker.getInstance();

            // Start the tracker with a dispatch period of 2
            _tracker.startNewSession("UA-00000000-0", 2, context);

        }

        return _tracker;
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        // Targets this provider class, so the broadcast comes back to onReceive with the given
        // action.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private void doStartApp(Context context) {

        // Fetch the stored data
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the id that updateWidgetUI saved from the last good response, or an empty string
        // if none was saved yet.
        String medicationID = prefs.getString(ID_MEDICATION, "");
        String uriString    = "iviapp://TRS=" + medicationID + "&DATE=" + Calendar.getInstance().getTimeInMillis();

        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setData(Uri.parse(uriString));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            Log.v("PHONE>>>", "OnReceive error > " + e.getMessage());
        }
    }

    private void fetchIvi365Treatment(final String backendUrl, final String token) {

        if (!fetchInProcess) {

            fetchInProcess = true;

            // Get the Google Analytics Tracker
            GoogleAnalyticsTracker tracker = getGATracker(myContext);
            tracker.trackPageView("portal.example/android/WidgetTreatment/update");

            // Locale text such as "es_ES" goes both into the request params and into the hashed
            // header value.
            String localeString = myContext.getResources().getConfiguration().locale.toString();
            // The header value is the SHA-256 of this fixed prefix, the token, a dot and the
            // locale.
            String query = "HMAC_SALT_PLACEHOLDER" + token + "." + localeString;

            params = new RequestParams();
            params.put("token", token);
            params.put("locale", localeString);

            // Client and params are kept in fields because triggerWidgetUpdate re-sends the same
            // request on retry.
            client= new Ivi365ResClient(backendUrl + "/Treatment", "UTF-8");
            client.setHeader("hmac-request", WidgetUtil.generateSHA256Hash(query));

            // The error count starts at 0 for a fresh fetch.
            doRequest(myContext, client, params, 0);
        }

    }

    private void setStoreIntValue(Context context, String keyStore, int value) {
        // Uses the application context, then writes and commits synchronously to the default
        // preferences.
        context = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(keyStore, value);
        edit.commit();
    }

    /**
     * Tracks added and deleted widgets against the stored count
     * and tells whether any widget is currently placed.
     *
     * @param context
     */
    private boolean isWidgetActive(Context context)
    {
        // Lists every widget instance of this provider that is placed now.
        AppWidgetManager wdManager = AppWidgetManager.getInstance(context);
        int[] ids = wdManager.getAppWidgetIds(new ComponentName(context,
                WidgetTreatmentProvider.class));

        // Example: stored 1 and now 2 logs "added" and stores 2; equal counts write nothing. The
        // result depends only on the live count.
        if (ids.length > getStoredWidgetCount(context))
        {
            // Get the Google Analytics Tracker
            GoogleAnalyticsTracker tracker = getGATracker(context);
            tracker.trackPageView("portal.example/android/WidgetTreatment/added");
            setStoredWidgetCount(context, ids.length);
        }
        else if (ids.length < getStoredWidgetCount(context))
        {
            // Get the Google Analytics Tracker
            GoogleAnalyticsTracker tracker = getGATracker(context);
            tracker.trackPageView("portal.example/android/WidgetTreatment/deleted");
            setStoredWidgetCount(context, ids.length);
        }

        return ids.length > 0;
    }

    private int getStoredWidgetCount(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no count has been stored yet, so the first placed widget counts as added.
        return prefs.getInt(WIDGET_ACTIVE_COUNT, 0);
    }

    private void setStoredWidgetCount(Context context, int value)
    {
        context = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(WIDGET_ACTIVE_COUNT, value);
        edit.commit();
    }

    private void showVideo(Context context, Uri video) {

        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(video);
            // setDataAndType sets both the data and the type, replacing the data set on the line
            // above.
            intent.setDataAndType(video, "video");
            context.startActivity(intent);

        } catch (Exception exception) {
            Log.w("VIDEO>>>", exception);
        }
    }

    /**
     * Schedules a resend of the stored request. MyRunnable passes delays of 3000, 6000 and 9000 ms
     * for error counts 1 to 3. A fourth failure posts count 4, which does nothing, so the widget
     * keeps its error message.
     */
    private void triggerWidgetUpdate(int mseconds, final int errorCount) {
        // wait mseconds milliseconds then request again with the original params
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // schedule if not reached maximum retries yet
                if (errorCount <= 3) {
                    // The count is passed on so the next MyRunnable keeps counting from it.
                    doRequest(myContext, client, params, errorCount);
                }
            }
        }, mseconds);
    }

    private void triggerWidgetUpdate() {
        // broadcast an update request for the treatment widget
        if (myContext != null) {
            // Sends an update broadcast whose id array holds the R.xml.widget_treatment_info
            // value, and only when a context has been stored.
            Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = {R.xml.widget_treatment_info};
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            myContext.sendBroadcast(i);
        }
    }

    private void updateWidgetUI(int status, WidgetDataTreatment wd) {

        ComponentName thisWidget = new ComponentName( myContext, WidgetTreatmentProvider.class);
        // Redraws every placed instance from the manager, not just the ids given to onUpdate.
        int[] allWidgetIds = myAppWidgetManager.getAppWidgetIds(thisWidget);

        for (int widgetId : allWidgetIds) {

            int layout                      = R.layout.widget_treatment_layout;
            int textViewMedicinesID         = R.id.textView1;
            int textViewMedicinesLayoutID   = R.layout.text_view_layout;

            // API 16
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle bundle = myAppWidgetManager.getAppWidgetOptions(widgetId);
                int minH_dp = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                if(minH_dp <= 58) {
                    layout                      = R.layout.widget_treatment_layout_small;
                    textViewMedicinesID         = R.id.textViewHighDensity;
                    textViewMedicinesLayoutID   = R.layout.text_view_layout_high_density;
                }
            }

            RemoteViews updateViews = new RemoteViews(myContext.getPackageName(), layout);
            // Set the initial text
            updateViews.setTextViewText(R.id.txt_wtreatment_when, "");

            // Set the initial VISIBILITY
            updateViews.setViewVisibility(R.id.lyt_wtreatment_content, View.GONE);
            // All sections start hidden so that only the one chosen by the status becomes visible.
            updateViews.setViewVisibility(R.id.relativeInfoMessage, View.GONE);
            updateViews.setViewVisibility(R.id.txt_show_more, View.GONE);

            // wd is read only in this branch, so callers may pass null for every other status.
            boolean hasData = status == STATUS_DATA_OK;
            if (hasData) {

                // Treatment name
                updateViews.setTextViewText(R.id.txt_t01_desc, wd.getTreatment_name());

                // The when should be a combination of the reminderTime and the date of the medication
                String textDate = "";
                // With reminder time "8" this gives "8h ", and the apply date is appended after
                // it.
                if (wd.getReminderTime() != null)
                    textDate = wd.getReminderTime() + "h ";

                WidgetDataMedication wdm = wd.getMedication();
                if (wdm != null) {
                    SharedPreferences prefs     = PreferenceManager.getDefaultSharedPreferences(myContext);
                    SharedPreferences.Editor edit   = prefs.edit();
                    // Saved so that a later tap on the widget opens this medication in doStartApp.
                    edit.putString(ID_MEDICATION, wdm.getId_medication());
                    edit.commit();
                }

                if (wdm != null && wdm.getApplyDate() != null)
                    textDate += wdm.getApplyDate();

                // Hour and date
                updateViews.setTextViewText(R.id.txt_wtreatment_when, textDate);

                // Update Medications
                updateViews.removeAllViews(R.id.lyt_wtreatment_medicatons);
                if ( (wdm != null) && (wdm.getMedicines() != null) && (wdm.getMedicines().size() > 0) ) {
                    // Shows at most 3 rows: with 5 medicines it adds rows 0 to 2 and shows the
                    // "show more" text; with 2 it adds both rows and keeps that text hidden.
                    int maxRows = 3;
                    if (wdm.getMedicines().size() <= 3)
                        maxRows = wdm.getMedicines().size();
                    for(int i=0;i<maxRows;i++) {
                        WidgetDataMedicine wdm2 = wdm.getMedicines().get(i);
                        RemoteViews textView = new RemoteViews(myContext.getPackageName(), textViewMedicinesLayoutID);
                        textView.setTextViewText(textViewMedicinesID, wdm2.toString());
                        updateViews.addView(R.id.lyt_wtreatment_medicatons, textView);
                    }
                    if (wdm.getMedicines().size() > 3)
                        updateViews.setViewVisibility(R.id.txt_show_more, View.VISIBLE);
                    else
                        updateViews.setViewVisibility(R.id.txt_show_more, View.GONE);

                } else {
                    // A missing medication or an empty medicine list shows one row with the
                    // no-medications text.
                    RemoteViews textView = new RemoteViews(myContext.getPackageName(), textViewMedicinesLayoutID);
                    String textNoMedications = myContext.getString(R.string.widget_treatment_no_medications);
                    textView.setTextViewText(textViewMedicinesID, textNoMedications);
                    updateViews.addView(R.id.lyt_wtreatment_medicatons, textView);
                }

                updateViews.setViewVisibility(R.id.lyt_wtreatment_content, View.VISIBLE);

            } else {

                // The no-session text is the default, so STATUS_NO_SESSION and any unknown code
                // both show it.
                String textInfo = myContext.getString(R.string.widget_treatment_no_session);
                if (status == STATUS_NO_DATA)
                    textInfo = myContext.getString(R.string.widget_treatment_no_data);
                else if (status == STATUS_DATA_ERROR)
                    textInfo = myContext.getString(R.string.widget_treatment_error);
                else if (status == STATUS_FETCHING_DATA)
                    textInfo = myContext.getString(R.string.widget_treatment_fetching_data);

                Log.w("TREATMENT->text info", "TREATMENT->NO_DATA="+textInfo);

                updateViews.setTextViewText(R.id.info_message, textInfo);
                updateViews.setViewVisibility(R.id.relativeInfoMessage, View.VISIBLE);
            }

            // Every status gets the click intent, so tapping the widget opens the app even from
            // the error or fetching message.
            updateViews.setOnClickPendingIntent(R.id.lyt_widget_treatment, getPendingSelfIntent(myContext, WIDGET_CLICKED));
            myAppWidgetManager.updateAppWidget(widgetId, updateViews);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        // A resize sends an update broadcast for every instance, so each one is redrawn with the
        // layout that fits its new height.
        updateWidgets(context);
    }

    private void updateWidgets(Context context) {
        Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetTreatmentProvider.class));
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(i);
    }

    private void doRequest(final Context context, final Ivi365ResClient client, final RequestParams params, final int errorCount) {
        // The fetching message is shown before the request starts and stays until MyRunnable
        // replaces it.
        updateWidgetUI(STATUS_FETCHING_DATA, null);
        mGetRequest = new MyRunnable(errorCount);
        mHandler   = new Handler(context.getMainLooper());

        // client.post blocks, so it runs on its own thread; only the result goes back to the main
        // looper.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    response = client.post(params);
                } catch (IOException e) {
                    // No body: MyRunnable shows the error and retries, as for a parse error,
                    // instead of parsing the last request's body again.
                    response = null;
                    e.printStackTrace();
                }
                // Posted on failure too, so the widget always leaves the fetching state.
                mHandler.post(mGetRequest);
            }

        });
        t.start();
    }

    class MyRunnable implements Runnable {

        private int errorCount = 0;

        public MyRunnable(int errorCount) {
            this.errorCount = errorCount;
        }

        @Override
        public void run() {

            // Stays STATUS_DATA_ERROR when the parse gives null or an id other than those below,
            // for example 0 or -3.
            int status = STATUS_DATA_ERROR;
            WidgetDataTreatment wd = null;

            try {
                wd = WidgetDataTreatment.parseJSON(new JSONObject(response));
                if (wd != null) {
                    // A positive id means a treatment to show, -1 means no session and -2 means no
                    // data.
                    if (wd.getId_treatment() > 0)
                        status = STATUS_DATA_OK;
                    else if (wd.getId_treatment().intValue() == -1)
                        status = STATUS_NO_SESSION;
                    else if (wd.getId_treatment().intValue() == -2)
                        status = STATUS_NO_DATA;

                    // reset error counting
                    errorCount = 0;
                }
            } catch (Exception e) {

                // parse error, retry in a few seconds
                e.printStackTrace();
                // The count rises by one per failure, and the retry delay grows with it.
                errorCount = errorCount + 1;
                triggerWidgetUpdate(errorCount * 3000, errorCount);
            }

            // Runs after both success and failure; on failure wd is null and the status is
            // STATUS_DATA_ERROR.
            updateWidgetUI(status, wd);

            // allow to fetch again
            handler = null;
        }
    }
}
