/*
 * Drives ConferenceActivity under Robolectric through the permission hand-off, the join steps, an
 * incoming call, the call controls and the ways of leaving. Each test builds the activity from
 * conference(), whose extra carries INFO URL-encoded. Most tests reach the waiting state through
 * joined() and then get a call through incomingCall(). Time moves only when a test idles the main
 * looper, so status changes, menus and the delayed finish run only after enough idle time. Tests
 * that leave the session end in awaitLeave, so the leave finishes before the test returns.
 */
package es.valvonex.paciente.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCMediaConfig;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.stats.QBRTCStatsReport;
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;

import es.valvonex.paciente.R;
import es.valvonex.paciente.video.controllers.ConferenceViewController;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConferenceActivityTest {
    /**
     * The name appears inside INFO and in the expected header title and joining status, so those
     * assertions check that the room name is read from the info.
     */
    private static final String ROOM = "Consulta Dra. Ruiz";
    /**
     * user_id patient-1 is the local participant, the same id later given to
     * addParticipantPreview; the remote caller made in incomingCall uses id 99.
     */
    private static final String INFO = "{\"room_id\":\"room-7\",\"room_name\":\"" + ROOM + "\",\"user_id\":\"patient-1\","
            + "\"user_name\":\"Ana\",\"auth_key\":\"key\",\"auth_secret\":\"secret\",\"account_key\":\"account\",\"app_id\":\"1\"}";
    private Application app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // Gives this device a known ANDROID_ID, device-a, distinct from device-b, which the
        // same-user test sends as the other device's lastUUID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
    }

    private Intent conference() throws Exception {
        // The info travels URL-encoded in the conferenceInfo extra; the permission test compares
        // the forwarded extra with this same encoding.
        return new Intent(app, ConferenceActivity.class).putExtra("conferenceInfo", URLEncoder.encode(INFO, "UTF-8"));
    }

    /** ConferenceActivity.finish() leaves the session, which completes 2 s later on a timer. */
    private static void awaitLeave() throws InterruptedException {
        // A real sleep rather than a looper idle, lasting 500 ms longer than the 2 s leave.
        Thread.sleep(2500);
    }

    private static String text(ConferenceActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(ConferenceActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Lets 100 ms of main-looper time pass, so work the click posts runs before the caller
        // asserts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The conference screen once it waits for the other participant. */
    private ConferenceActivity joined(List<String> statuses) throws Exception {
        // Both permissions must be granted before the build; otherwise the activity finishes at
        // create and starts PermissionsActivity, as the first test shows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ConferenceActivity activity = Robolectric.buildActivity(ConferenceActivity.class, conference()).setup().get();
        // The first status is recorded right after setup, before any looper time passes.
        statuses.add(text(activity, R.id.call_message_label));
        // Samples the label every 100 ms for up to 1 s and records only changes. A step that
        // appears and is replaced between two samples is missed, and the exact list compared in
        // the join test would then differ.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            String status = text(activity, R.id.call_message_label);
            if (!status.equals(statuses.get(statuses.size() - 1))) statuses.add(status);
        }
        return activity;
    }

    /** Collects the system messages sent from now on. */
    private static List<QBChatMessage> systemMessages() {
        final List<QBChatMessage> sent = new ArrayList<>();
        // The listener receives messages sent through the shared system-messages manager,
        // including the activity's own, which the same-user test takes from this list.
        QBChatService.getInstance().getSystemMessagesManager().addSystemMessageListener(new QBSystemMessageListener() {
            @Override
            public void processMessage(QBChatMessage message) {
                sent.add(message);
            }

            @Override
            public void processError(QBChatException exception, QBChatMessage message) {
            }
        });
        return sent;
    }

    private QBRTCSession incomingCall(ConferenceActivity activity) {
        // Gets an incoming call from user 99; the 200 ms idle lets the activity handle it before
        // the tests expect that session to be active.
        QBRTCSession call = QBRTCClient.getInstance(activity).receiveCall(99);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return call;
    }

    @Test
    public void permissionsScreenAsksAndOnGrantOpensTheConferenceWithTheSameInfo() throws Exception {
        // create() only, without start or resume: with no permissions granted, the activity must
        // already be finishing and must have started PermissionsActivity.
        ActivityController<ConferenceActivity> conference = Robolectric.buildActivity(ConferenceActivity.class, conference()).create();
        assertTrue(conference.get().isFinishing());
        Intent ask = shadowOf(conference.get()).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());

        PermissionsActivity denied = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Drains any intent started during setup, so the later getNextStartedActivity checks see
        // only what the permission result starts.
        shadowOf(denied).getNextStartedActivity();
        // One denied permission out of the two is enough for PermissionsActivity to finish without
        // reopening the conference.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(denied).getNextStartedActivity());
        assertTrue(denied.isFinishing());

        PermissionsActivity granted = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        shadowOf(granted).getNextStartedActivity();
        // Grants both permissions on the application before delivering the result, so the system
        // state agrees with the all-granted result array.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent again = shadowOf(granted).getNextStartedActivity();
        assertEquals(ConferenceActivity.class.getName(), again.getComponent().getClassName());
        // The forwarded extra must equal the original encoded string, not a decoded copy.
        assertEquals(URLEncoder.encode(INFO, "UTF-8"), again.getStringExtra("conferenceInfo"));
        assertTrue(granted.isFinishing());
        // ConferenceActivity finished at create above, which starts the leave; the reopened intent
        // is only captured, not run.
        awaitLeave();
    }

    @Test
    public void joiningShowsEachStepAndAnIncomingCallShowsRemoteVideoPreviewAndMenu() throws Exception {
        // Saves the current default handler and installs a recorder, so the check below shows
        // whether an exception given to whatever handler is default after joining still reaches
        // the handler that was default before.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> reachedPlatform = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                reachedPlatform.add(error);
            }
        });
        List<String> statuses = new ArrayList<>();
        ConferenceActivity activity = joined(statuses);
        RuntimeException crash = new RuntimeException("crash");
        // The handler that is default after joining may be one the activity installed; it must
        // pass the exception on to the recorder exactly once.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Restores the saved handler before asserting, so a failed assertion does not leave the
        // recorder installed.
        Thread.setDefaultUncaughtExceptionHandler(platform);
        assertEquals(Arrays.<Throwable>asList(crash), reachedPlatform);
        assertEquals(ROOM, text(activity, R.id.conferenceHeaderTitle));
        // The label must show these four texts in this order, with %@ in the joining-room string
        // replaced by the room name; a repeated or skipped step fails the comparison.
        assertEquals(Arrays.asList(app.getString(R.string.STATUS_STARTING),
                app.getString(R.string.STATUS_JOINING_ROOM).replace("%@", ROOM),
                app.getString(R.string.STATUS_JOINING_CONFERENCE),
                app.getString(R.string.STATUS_WAITING_PARTICIPANT)), statuses);
        // No remote video is shown before any call.
        assertEquals(View.GONE, activity.findViewById(R.id.conference_view).getVisibility());

        QBRTCSession call = incomingCall(activity);
        // The controller must adopt the incoming session as its current one, and the session must
        // be active without any accept step in the test.
        assertSame(call, activity.getConferenceController().getCurrentRTCSession());
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_ACTIVE, call.getState());
        View remote = activity.findViewById(R.id.conference_view);
        View preview = activity.findViewById(R.id.conference_preview);
        assertEquals(View.VISIBLE, remote.getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The local preview must be laid out smaller than the remote view, compared by layout
        // width.
        assertTrue(preview.getLayoutParams().width < remote.getLayoutParams().width);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_controll_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.call_message_layout).getVisibility());

        // Builds a standalone layout holding only a conference_view and a call_preview_layout, so
        // participant views are checked apart from the activity's own layout.
        FrameLayout videos = new FrameLayout(activity);
        QBRTCSurfaceView conferenceView = new QBRTCSurfaceView(activity);
        conferenceView.setId(R.id.conference_view);
        videos.addView(conferenceView);
        FrameLayout previewLayout = new FrameLayout(activity);
        previewLayout.setId(R.id.call_preview_layout);
        videos.addView(previewLayout);
        ConferenceViewController videoItems = new ConferenceViewController(videos, activity, activity.getConferenceController());
        // The local user's view goes into the preview layout, so its first child carries the local
        // display name; participant 99 is added too, but only the preview is checked.
        videoItems.addParticipantPreview("patient-1", "Ana");
        videoItems.addParticipant("99", "Luis");
        assertEquals("Ana", ((TextView) previewLayout.getChildAt(0).findViewById(R.id.display_name_text_view)).getText().toString());
    }

    @Test
    public void controlsMuteSwitchRouteResizeAndShowTheSignal() throws Exception {
        ConferenceActivity activity = joined(new ArrayList<String>());
        QBRTCSession call = incomingCall(activity);

        // Each microphone tap toggles the session's audio and the mute indicator together, so two
        // taps return to the starting state.
        click(activity, R.id.microphoneButton);
        assertFalse(call.getMediaStreamManager().isAudioEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.microphoneStatus).getVisibility());
        click(activity, R.id.microphoneButton);
        assertTrue(call.getMediaStreamManager().isAudioEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.microphoneStatus).getVisibility());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Speakerphone is expected on once the call is up, and each audioRoutes tap flips it.
        assertTrue(audio.isSpeakerphoneOn());
        click(activity, R.id.audioRoutes);
        assertFalse(audio.isSpeakerphoneOn());
        click(activity, R.id.audioRoutes);
        assertTrue(audio.isSpeakerphoneOn());

        // Choosing the back camera must switch the stream to camera id 1.
        chooseFromMenu(activity, R.id.cameraButton, app.getString(R.string.back_camera));
        assertEquals(1, call.getMediaStreamManager().getCurrentCameraId());
        chooseFromMenu(activity, R.id.cameraButton, app.getString(R.string.mute_camera));
        assertFalse(call.getMediaStreamManager().isVideoEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraStatus).getVisibility());
        // Tapping the camera status indicator must turn video back on; the test idles a full
        // second before checking.
        click(activity, R.id.cameraStatus);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(call.getMediaStreamManager().isVideoEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.cameraStatus).getVisibility());

        // The high-resolution item must set the static QBRTCMediaConfig width and height to the HD
        // values.
        chooseFromMenu(activity, R.id.videoResolution, app.getString(R.string.RES_HIGH));
        assertEquals(QBRTCMediaConfig.VideoQuality.HD_VIDEO.width, QBRTCMediaConfig.getVideoWidth());
        assertEquals(QBRTCMediaConfig.VideoQuality.HD_VIDEO.height, QBRTCMediaConfig.getVideoHeight());

        // Feeds reports straight into the controller's stats callback for user 99. ("400","0")
        // must show vc_signal_4, and ("800","200") must show vc_signal_2.
        activity.getConferenceController().statsCallback.onStatsReportUpdate(new QBRTCStatsReport("400", "0"), 99);
        // With no duration, idling runs only what is already due, which is enough for the posted
        // indicator update.
        ShadowLooper.idleMainLooper();
        View signal = activity.findViewById(R.id.qualityStatus);
        assertEquals(View.VISIBLE, signal.getVisibility());
        assertEquals(R.drawable.vc_signal_4, shadowOf(signal.getBackground()).getCreatedFromResId());
        activity.getConferenceController().statsCallback.onStatsReportUpdate(new QBRTCStatsReport("800", "200"), 99);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.vc_signal_2, shadowOf(signal.getBackground()).getCreatedFromResId());
    }

    /** Opens a button's menu as a tap does and picks the item with that title. */
    private static void chooseFromMenu(ConferenceActivity activity, int buttonId, String title) {
        // Compares each list item's toString with title and clicks the first match. If none
        // matches, it throws AssertionError, so a renamed string resource fails the test.
        click(activity, buttonId);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void endCallOrBackAsksFirstAndOkLeavesTheSession() throws Exception {
        ConferenceActivity activity = joined(new ArrayList<String>());
        QBRTCSession call = incomingCall(activity);
        View popup = activity.findViewById(R.id.popup_layout);

        // Back does not leave directly: it shows the confirmation popup, and cancel hides it as
        // INVISIBLE, not GONE, while the activity keeps running.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, popup.getVisibility());
        click(activity, R.id.popup_cancel_button);
        assertEquals(View.INVISIBLE, popup.getVisibility());
        assertFalse(activity.isFinishing());

        click(activity, R.id.endOfCallButton);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(app.getString(R.string.ALERT_EXIT_MESSAGE), text(activity, R.id.popup_message_label));
        // Listening starts just before OK, so the list holds only messages sent while and after
        // leaving; none of them may be a join.
        List<QBChatMessage> sentAfterLeaving = systemMessages();
        click(activity, R.id.popup_ok_button);
        // OK must close the session at once and leave the end-call button disabled.
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CLOSED, call.getState());
        assertFalse(activity.findViewById(R.id.endOfCallButton).isEnabled());
        // The finish must come between 2300 and 2400 ms of looper time after OK: not yet at 2300
        // ms, done 100 ms later.
        ShadowLooper.idleMainLooper(2300, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        awaitLeave();
        for (QBChatMessage message : sentAfterLeaving) assertFalse("join".equals(message.getBody()));
    }

    @Test
    public void sameUserJoiningFromAnotherDeviceHangsUpAndTheErrorDialogLeaves() throws Exception {
        // Listening starts before joining, so the activity's own join is captured; the last
        // message sent before the check must be that join.
        List<QBChatMessage> sent = systemMessages();
        ConferenceActivity activity = joined(new ArrayList<String>());
        QBRTCSession call = incomingCall(activity);
        QBChatMessage ownJoin = sent.get(sent.size() - 1);
        assertEquals("join", ownJoin.getBody());
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_ACTIVE, call.getState());

        // Copies the recipient of the activity's own join and sets a lastUUID other than this
        // device's device-a; the activity must treat this as the same user on another device and
        // close the call.
        QBChatMessage otherDevice = new QBChatMessage();
        otherDevice.setBody("join");
        otherDevice.setRecipientId(ownJoin.getRecipientId());
        otherDevice.setProperty("lastUUID", "device-b");
        // The message is sent through the shared manager, which the test expects to deliver it to
        // the activity.
        QBChatService.getInstance().getSystemMessagesManager().sendSystemMessage(otherDevice);
        ShadowLooper.idleMainLooper();
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CLOSED, call.getState());

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message text, not its title, is expected to equal the ALERT_ERROR_TITLE
        // string.
        assertEquals(app.getString(R.string.ALERT_ERROR_TITLE), shadowOf(error).getMessage().toString());
        // Pressing the positive button followed by 2.5 s of looper time must finish the activity.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        awaitLeave();
    }
}
