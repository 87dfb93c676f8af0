/*
 * Tests the app's main screen under Robolectric. It follows how a launch link travels from
 * LaunchActivity into the web page and which method names the page's JavaScript bridge acts on. It
 * also covers how beacon sightings reach the page, the location-permission flow, and the notice
 * sent when the conference screen closes. The helpers find the WebView as the first child of the
 * content view, read the last URL it loaded, and build MainActivity the launcher's way, through
 * LaunchActivity.
 */
package es.valvonex.paciente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.nearby.messages.Distance;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessagesClient;

import es.valvonex.paciente.video.ConferenceActivity;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The beacon UUID used in every sighting; it appears unchanged in the expected callback
     * strings.
     */
    private static final String APP_BEACON = "12345678-0000-0000-0000-000000000000";

    static WebView webView(MainActivity activity) {
        // Relies on the WebView being the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static ActivityController<MainActivity> startFromLauncher(String link) {
        // A null link gives a launch intent with no data, as a plain launcher start.
        Intent launch = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        LaunchActivity launchActivity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // LaunchActivity must forward to MainActivity and finish itself, and the forwarded intent
        // is what builds MainActivity.
        Intent main = shadowOf(launchActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(launchActivity.isFinishing());
        // setup() runs create, start and resume, so the page load and any delayed link delivery
        // are already scheduled on return.
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    private static NativeWebAppInterface page(MainActivity activity) {
        // The bridge object the page sees under the name NativeWebAppInterface.
        return (NativeWebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("NativeWebAppInterface");
    }

    @Test
    public void launcherLinkReachesThePageTwoSecondsAfterResume() {
        MainActivity activity = startFromLauncher("iviapp://APS=12").get();

        assertEquals("https://localhost/index.html", lastUrl(activity));
        assertSame(NativeWebAppInterface.getInstance(), page(activity));
        // At 1.9 s after resume the page is still the last URL; the next 0.1 s reaches the 2 s
        // mark, when the link is passed to the page's handleOpenURL.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals("https://localhost/index.html", lastUrl(activity));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("javascript:handleOpenURL('iviapp://APS=12');", lastUrl(activity));
    }

    @Test
    public void linkFromOnNewIntentIsHandedOnAtTheNextResumeEscaped() {
        ActivityController<MainActivity> controller = startFromLauncher(null);
        // Lets the 2 s delay pass with no link, which loads nothing new.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("https://localhost/index.html", lastUrl(controller.get()));

        // A link holding a quote and a backslash arrives through onNewIntent while paused, and is
        // only passed on after resume and the 2 s delay.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("iviapp://TRS=5&NOTE=it's\\ok"))).resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Escaped for the JavaScript string: the quote gains a backslash and the backslash is
        // doubled.
        assertEquals("javascript:handleOpenURL('iviapp://TRS=5&NOTE=it\\'s\\\\ok');", lastUrl(controller.get()));
    }

    @Test
    public void startConferenceStartsTheConferenceScreenAndOtherNamesNothing() {
        MainActivity activity = startFromLauncher(null).get();
        // The conference info is passed on still URL-encoded.
        String info = "%7B%22room_id%22%3A%22r1%22%7D";

        page(activity).invoke("startConference", info);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConferenceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(info, started.getStringExtra("conferenceInfo"));

        // A different method name through invoke starts no activity.
        page(activity).invoke("openSomethingElse", info);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static Message iBeacon(String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        // Lays out the 20-byte iBeacon id: 16 bytes of UUID, then major and minor as two-byte
        // values, big-endian, which is ByteBuffer's default order.
        byte[] content = ByteBuffer.allocate(20).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).array();
        return new Message(content, "__reserved_namespace", "__i_beacon_id");
    }

    private static ActivityController<MainActivity> startWithBeaconSupport() {
        ActivityController<MainActivity> controller = startFromLauncher(null);
        MainActivity activity = controller.get();
        page(activity).invoke("initBeaconSupport", "");
        // The bridge call must first ask for location with the activity's request code.
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granted in the shadow before the result is delivered, so permission checks made while
        // handling it see the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // One more pause and resume, returning the activity in the resumed state in which
        // sightings are reported.
        return controller.pause().resume();
    }

    @Test
    public void beaconsAreReportedWhileResumedOnly() {
        ActivityController<MainActivity> controller = startWithBeaconSupport();
        MainActivity activity = controller.get();

        // A precise 20 m reading is reported as 5.0, a quarter of the raw value.
        MessagesClient.sighted(iBeacon(APP_BEACON, 1, 2), new Distance(Distance.Accuracy.PRECISE, 20));
        assertEquals("javascript:nativeBridge.callback('BEACON_DETECTED','" + APP_BEACON + ":1:2:5.0');", lastUrl(activity));

        controller.pause();
        MessagesClient.sighted(iBeacon(APP_BEACON, 3, 4), new Distance(Distance.Accuracy.PRECISE, 8));
        // While paused, the new sighting loads nothing, so the last URL is still the earlier
        // report.
        assertEquals("javascript:nativeBridge.callback('BEACON_DETECTED','" + APP_BEACON + ":1:2:5.0');", lastUrl(activity));
    }

    @Test
    public void beaconDistanceRules() {
        MainActivity activity = startWithBeaconSupport().get();

        // A low-accuracy reading is reported at its raw value, 50.0.
        MessagesClient.sighted(iBeacon(APP_BEACON, 1, 1), new Distance(Distance.Accuracy.LOW, 50));
        assertEquals("javascript:nativeBridge.callback('BEACON_DETECTED','" + APP_BEACON + ":1:1:50.0');", lastUrl(activity));
        // A precise 40.5 is not reported, while a precise 40 is reported as 10.0.
        MessagesClient.sighted(iBeacon(APP_BEACON, 2, 2), new Distance(Distance.Accuracy.PRECISE, 40.5));
        assertEquals("javascript:nativeBridge.callback('BEACON_DETECTED','" + APP_BEACON + ":1:1:50.0');", lastUrl(activity));
        MessagesClient.sighted(iBeacon(APP_BEACON, 3, 3), new Distance(Distance.Accuracy.PRECISE, 40));
        assertEquals("javascript:nativeBridge.callback('BEACON_DETECTED','" + APP_BEACON + ":3:3:10.0');", lastUrl(activity));
    }

    @Test
    public void locationRationaleIsShownBeforeTheRequest() {
        MainActivity activity = startFromLauncher(null).get();
        // Makes the activity show its explanation before asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        page(activity).invoke("initBeaconSupport", "");
        // No request yet, because the dialog comes first.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_location_permission), shadowOf(dialog).getTitle().toString());

        // Pressing the positive button, then idling the looper, issues the request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void conferenceScreenDestroyedReachesThePage() throws Exception {
        MainActivity activity = startFromLauncher(null).get();
        // Camera and audio are granted first, so the conference screen is set up with both in
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The conference info is an encoded empty JSON object.
        Intent conference = new Intent(activity, ConferenceActivity.class).putExtra("conferenceInfo", "%7B%7D");

        ActivityController<ConferenceActivity> screen = Robolectric.buildActivity(ConferenceActivity.class, conference).setup();
        String beforeRotation = lastUrl(activity);
        // A recreation, as on rotation, must load nothing new into the page.
        screen.recreate();
        assertEquals(beforeRotation, lastUrl(activity));

        // Finishing and then destroying the screen sends the page conferenceFinished with an empty
        // argument.
        screen.get().finish();
        screen.destroy();
        assertEquals("javascript:nativeBridge.callback('conferenceFinished','');", lastUrl(activity));
        Thread.sleep(2500); // the leave that finish() starts completes 2 s later
    }
}
