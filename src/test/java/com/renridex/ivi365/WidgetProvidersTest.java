/*
 * Drives the appointment and treatment home-screen widgets under Robolectric the way the launcher
 * would, against a local HTTP server started for each test from a properties file of sample data.
 * signIn and backendUrl write the session token and backend address into the shared preferences
 * the providers read, and place binds a widget and delivers its first update. fetch and
 * awaitAnswer then advance the main looper until the backend's reply is drawn. The assertions read
 * texts, visibilities and started intents from the shadowed widget views.
 */
package com.renridex.ivi365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import es.valvonex.paciente.MainActivity;
import es.valvonex.paciente.R;

import backend.ClinicBackend;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The widgets as the launcher drives them, fed over HTTP by the clinic backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {
    private Application context;
    private AppWidgetManager manager;
    private HttpServer backend;
    /**
     * Starts at 1 and rises with each place() call, so every widget placed in one test gets its
     * own id.
     */
    private int nextWidgetId = 1;

    @Before
    public void startBackend() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(context);
        // Lets the bindAppWidgetIdIfAllowed call in place() bind the widgets.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        // Port 0 lets the system choose a free port, which signIn and the tests read back from the
        // server's address.
        backend = ClinicBackend.start(0, Paths.get("stubs/clinic-backend/sample-data.properties"));
    }

    @After
    public void stopBackend() {
        // Stopped with no delay, so every test gets a fresh server.
        backend.stop(0);
    }

    /**
     * Writes all three keys at once, so calling signIn again changes the token and also restores
     * the full backend address with its scheme.
     */
    private void signIn(String token) {
        // commit() writes synchronously, so a provider that reads these preferences straight
        // afterwards sees them.
        context.getSharedPreferences("native-store", 0).edit()
                .putString("session-token", token)
                .putString("autologin-enabled", "true")
                .putString("backend-url", "http://127.0.0.1:" + backend.getAddress().getPort())
                .commit();
    }

    private void backendUrl(String url) {
        // Changes only the address and keeps the stored token; the tests use it to point at an
        // address without a scheme or at a port where nothing listens.
        context.getSharedPreferences("native-store", 0).edit().putString("backend-url", url).commit();
    }

    /**
     * Places a widget of the given minimum height and sends the provider its first update, to a
     * new instance of the provider as Android delivers each broadcast.
     */
    private int place(Class<? extends AppWidgetProvider> provider, int minHeightDp) throws Exception {
        int id = nextWidgetId++;
        Bundle options = new Bundle();
        // The provider picks its layout from this height: the tests use 110 dp for the tall
        // layout, with a vertical icon column, and 58 dp for the small one, with a horizontal row.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeightDp);
        manager.bindAppWidgetIdIfAllowed(id, new ComponentName(context, provider), options);
        // Each broadcast goes to a new provider instance, so state kept in one instance cannot
        // carry over to the next call.
        provider.getDeclaredConstructor().newInstance().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    private View view(int widgetId) {
        return shadowOf(manager).getViewFor(widgetId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId).findViewById(viewId)).getText().toString();
    }

    private int visibility(int widgetId, int viewId) {
        return view(widgetId).findViewById(viewId).getVisibility();
    }

    /** Runs the main looper until the backend's answer has been shown: no fetching text. */
    private void awaitAnswer(int widgetId, int fetchingText) throws InterruptedException {
        // A 10 s real-time cap, so a reply that never comes ends the loop and the next assertion
        // reports the text still shown instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        // Keeps waiting only while the info message is both visible and still the fetching text;
        // any other text or a hidden message panel means the answer is drawn.
        do {
            // Real sleeping gives the request time to complete against the live server before
            // idle() runs what has been posted to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (visibility(widgetId, R.id.relativeInfoMessage) == View.VISIBLE
                && text(widgetId, R.id.info_message).equals(context.getString(fetchingText)) && System.currentTimeMillis() < end);
    }

    /** The fetch starts 10 s after the update, showing the fetching text. */
    private void fetch(int widgetId, int fetchingText) throws InterruptedException {
        // Advances the main looper by 10 s of virtual time, which runs the delayed fetch start.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Checked before waiting, which shows that a new fetch actually began and the wait is not
        // just finding an earlier answer.
        assertEquals(context.getString(fetchingText), text(widgetId, R.id.info_message));
        awaitAnswer(widgetId, fetchingText);
    }

    private void click(int widgetId, int viewId) {
        // performClick fires the widget's pending intent, and idling the looper lets the resulting
        // broadcast or activity start be recorded before the test reads it.
        view(widgetId).findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appointmentWidgetShowsTheNextAppointment() throws Exception {
        signIn("demo-ana");
        // 110 dp gives the tall layout, confirmed below by the vertical parent of the call icon.
        int id = place(WidgetAppointmentProvider.class, 110);
        fetch(id, R.string.widget_appointment_fetching_data);

        assertEquals(View.VISIBLE, visibility(id, R.id.appointment_content));
        assertEquals(View.GONE, visibility(id, R.id.relativeInfoMessage));
        assertEquals("Lunes 21/12/2026 10:30", text(id, R.id.appointment_when));
        assertEquals("Revisión", text(id, R.id.appointment_type));
        // Clinic name and doctor are joined by a newline in one text view.
        assertEquals("Clínica Valvonex Centro\nDra. Marta Ruiz", text(id, R.id.appointment_clinic_doctor));
        // The appointment has a phone number, so the active call icon shows and its disabled twin
        // is hidden.
        assertEquals(View.VISIBLE, visibility(id, R.id.img_call));
        assertEquals(View.GONE, visibility(id, R.id.img_call_disabled));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) view(id).findViewById(R.id.img_call).getParent()).getOrientation());
    }

    @Test
    public void appointmentWidgetStatusTextsAndSmallLayout() throws Exception {
        // No signIn has run yet in this test, so with no stored token the no-session text shows at
        // once without a fetch.
        int noSession = place(WidgetAppointmentProvider.class, 110);
        assertEquals(context.getString(R.string.widget_appointment_no_session), text(noSession, R.id.info_message));

        signIn("demo-empty");
        // 58 dp picks the small layout, confirmed below by the horizontal icon row.
        int small = place(WidgetAppointmentProvider.class, 58);
        fetch(small, R.string.widget_appointment_fetching_data);
        assertEquals(context.getString(R.string.widget_appointment_no_data), text(small, R.id.info_message));
        assertEquals(View.GONE, visibility(small, R.id.appointment_content));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) view(small).findViewById(R.id.img_call).getParent()).getOrientation());

        signIn("not-a-session");
        int unknownToken = place(WidgetAppointmentProvider.class, 110);
        fetch(unknownToken, R.string.widget_appointment_fetching_data);
        // The backend answers the unknown token as having no session, which gives the same text as
        // when nothing is stored.
        assertEquals(context.getString(R.string.widget_appointment_no_session), text(unknownToken, R.id.info_message));

        // An address without a scheme cannot be requested at all, and ends in the error text
        // rather than the no-session one.
        backendUrl("127.0.0.1:" + backend.getAddress().getPort());
        int noScheme = place(WidgetAppointmentProvider.class, 110);
        fetch(noScheme, R.string.widget_appointment_fetching_data);
        assertEquals(context.getString(R.string.widget_appointment_error), text(noScheme, R.id.info_message));
    }

    @Test
    public void resizingTheAppointmentWidgetFetchesAgainIntoTheSmallLayout() throws Exception {
        signIn("demo-ana");
        int id = place(WidgetAppointmentProvider.class, 110);
        fetch(id, R.string.widget_appointment_fetching_data);

        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 58);
        // The new height is stored on the manager and also sent in the broadcast below, so both
        // sources agree on 58 dp.
        manager.updateAppWidgetOptions(id, options);
        // The options-changed broadcast, as sent after a resize, schedules a new delayed fetch,
        // which fetch() confirms by seeing the fetching text again.
        new WidgetAppointmentProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(context, WidgetAppointmentProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        fetch(id, R.string.widget_appointment_fetching_data);

        // The same appointment, now drawn in the small layout.
        assertEquals("Lunes 21/12/2026 10:30", text(id, R.id.appointment_when));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) view(id).findViewById(R.id.img_call).getParent()).getOrientation());
    }

    @Test
    public void appointmentBodyThatIsNoJsonShowsTheErrorAndIsRequestedAgainThreeSecondsLater() throws Exception {
        // The backend answers this token with a body that is not JSON.
        signIn("demo-broken");
        int id = place(WidgetAppointmentProvider.class, 110);
        fetch(id, R.string.widget_appointment_fetching_data);
        assertEquals(context.getString(R.string.widget_appointment_error), text(id, R.id.info_message));

        // Just under the 3 s retry delay, the error text still stands.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(context.getString(R.string.widget_appointment_error), text(id, R.id.info_message));
        // Running the next queued task, the retry, switches the text back to fetching.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(context.getString(R.string.widget_appointment_fetching_data), text(id, R.id.info_message));
        awaitAnswer(id, R.string.widget_appointment_fetching_data);
        // The retry gets the same broken body and ends in the error again.
        assertEquals(context.getString(R.string.widget_appointment_error), text(id, R.id.info_message));
    }

    @Test
    public void appointmentTapsOpenTheAppTheDialerAndMaps() throws Exception {
        signIn("demo-ana");
        int id = place(WidgetAppointmentProvider.class, 110);
        fetch(id, R.string.widget_appointment_fetching_data);

        // Tapping the widget body opens the app's main screen with data naming appointment 12
        // followed by a date field, whose value is not checked.
        click(id, R.id.appointment_widget);
        Intent app = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        assertTrue(app.getDataString(), app.getDataString().startsWith("iviapp://APS=12&DATE="));

        // The call icon opens the dialer with the appointment's phone number filled in, without
        // placing the call.
        click(id, R.id.img_call);
        Intent dial = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+34910000000", dial.getDataString());

        // The location icon opens a geo query built from the clinic name and address in
        // percent-encoded UTF-8, so the accented letter becomes %C3%AD and each comma %2C.
        click(id, R.id.img_loc);
        Intent maps = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:0,0?q=Cl%C3%ADnica%20Valvonex%20Centro%2CCalle%20Mayor%201%2C%20Madrid", maps.getDataString());
    }

    @Test
    public void appointmentWithoutPhoneDisablesTheCallIconAndDialsNothing() throws Exception {
        // This session's appointment has neither phone nor doctor, so only the clinic name is
        // shown.
        signIn("demo-luis");
        int id = place(WidgetAppointmentProvider.class, 110);
        fetch(id, R.string.widget_appointment_fetching_data);

        assertEquals("Clínica Valvonex Norte", text(id, R.id.appointment_clinic_doctor));
        assertEquals(View.GONE, visibility(id, R.id.img_call));
        assertEquals(View.VISIBLE, visibility(id, R.id.img_call_disabled));
        // Sends the call action straight to the provider, bypassing the hidden icon, to show that
        // the provider itself starts nothing when there is no phone.
        new WidgetAppointmentProvider().onReceive(context,
                new Intent(context, WidgetAppointmentProvider.class).setAction("automaticWidgetImgCallClick"));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void treatmentWidgetShowsTheNextTreatmentAndOpensTheApp() throws Exception {
        signIn("demo-ana");
        int id = place(WidgetTreatmentProvider.class, 110);
        fetch(id, R.string.widget_treatment_fetching_data);

        assertEquals(View.VISIBLE, visibility(id, R.id.lyt_wtreatment_content));
        assertEquals("Tratamiento de mantenimiento", text(id, R.id.txt_t01_desc));
        assertEquals("09:00h 22/12/2026", text(id, R.id.txt_wtreatment_when));
        ViewGroup medicines = view(id).findViewById(R.id.lyt_wtreatment_medicatons);
        // Three rows for this session's medicines; the third row holds that medicine's name and
        // dose.
        assertEquals(3, medicines.getChildCount());
        assertEquals("Atorvastatina 10 mg", ((TextView) medicines.getChildAt(2)).getText().toString());
        // The show-more text appears here, but it is hidden when the single no-medications row is
        // shown below.
        assertEquals(View.VISIBLE, visibility(id, R.id.txt_show_more));

        click(id, R.id.lyt_widget_treatment);
        Intent app = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        // The data names medication M-55, not the treatment.
        assertTrue(app.getDataString(), app.getDataString().startsWith("iviapp://TRS=M-55&DATE="));
    }

    @Test
    public void treatmentWithoutMedicinesShowsTheNoMedicationsRow() throws Exception {
        signIn("demo-luis");
        int id = place(WidgetTreatmentProvider.class, 110);
        fetch(id, R.string.widget_treatment_fetching_data);

        ViewGroup medicines = view(id).findViewById(R.id.lyt_wtreatment_medicatons);
        // With no medicines there is exactly one row, holding the no-medications text.
        assertEquals(1, medicines.getChildCount());
        assertEquals(context.getString(R.string.widget_treatment_no_medications), ((TextView) medicines.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, visibility(id, R.id.txt_show_more));

        // Opening and then closing a socket on port 0 yields a port that was just free, so the
        // widget's connection is refused and its fetch fails.
        ServerSocket nothingListens = new ServerSocket(0);
        nothingListens.close();
        backendUrl("http://127.0.0.1:" + nothingListens.getLocalPort());
        int offline = place(WidgetTreatmentProvider.class, 110);
        fetch(offline, R.string.widget_treatment_fetching_data);
        assertEquals(context.getString(R.string.widget_treatment_error), text(offline, R.id.info_message));
        // On failure the treatment content is hidden and only the error message shows.
        assertEquals(View.GONE, visibility(offline, R.id.lyt_wtreatment_content));
    }
}
