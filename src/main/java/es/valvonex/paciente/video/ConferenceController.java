/*
 * Runs a one-to-one video call for a room using the QuickBlox SDK. onMainActivityCreated starts an
 * asynchronous chain: createSession, login, completeLogin, joinChatService, joinConference. After
 * it, this object listens for incoming WebRTC offers and for system messages. A call starts when a
 * peer's offer arrives in onReceiveNewSession or, if forceSlaveMode is false, when
 * conferenceUsersUpdated decides this side should call. conferenceStatus, currentRTCSession and
 * sessionDestroyed are shared by SDK callbacks, delayed polling runnables and UI-facing methods,
 * and every status change goes through setConferenceStatus so the CallControllerListener hears of
 * it. onCreate must run first, because it creates the audio manager, settings and handler that the
 * later steps and callbacks use.
 */
package es.valvonex.paciente.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.QBSystemMessagesManager;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.LogLevel;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.AppRTCAudioManager;
import com.quickblox.videochat.webrtc.QBMediaStreamManager;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCConfig;
import com.quickblox.videochat.webrtc.QBRTCMediaConfig;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.QBSignalingSpec;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSignalingCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCStatsReportCallback;
import com.quickblox.videochat.webrtc.exception.QBRTCException;
import com.quickblox.videochat.webrtc.exception.QBRTCSignalException;
import com.quickblox.videochat.webrtc.stats.QBRTCStatsReport;

import es.valvonex.paciente.R;
import es.valvonex.paciente.video.services.CustomTimer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.webrtc.CameraVideoCapturer;

/**
 * One instance is registered with the RTC client, with each session it adopts and with the
 * system-message manager, so connection, signaling, session and system-message callbacks all land
 * on the same state.
 */
public class ConferenceController implements QBRTCSessionConnectionCallbacks, QBRTCSignalingCallback, QBRTCClientSessionCallbacks, QBSystemMessageListener {
    public static final String TAG = ConferenceController.class.getName();
    /**
     * The three values conferenceStatus can hold; only setConferenceStatus writes them, and each
     * write is also passed to onConferenceStatusChanged.
     */
    public static final int CONFERENCE_DISCONNECTED = 0;
    public static final int CONFERENCE_CONNECTING = 1;
    public static final int CONFERENCE_CONNECTED = 2;
    /**
     * Delays in milliseconds between user polls in scheduleLoadUsers: 30000 when this user was the
     * most recently updated one, 5000 otherwise.
     */
    private static final int MASTER_INTERVAL = 30000;
    private static final int SLAVE_INTERVAL = 5000;
    private Activity mainActivity;
    private String userId;
    private String userName;
    private String roomId;
    private String roomName;
    private Handler operation_handler;
    private QBChatService chatService;
    private QBUser currentUser;
    private QBSession currentSession;
    private Hashtable<String, String> participants;
    private QBRTCSession currentRTCSession;
    private boolean iWasLastUser;
    private boolean headsetPlugged;
    private boolean previousDeviceEarPiece;
    private PermissionsChecker checker;
    private Hashtable<String, CustomTimer> timers;
    private CallControllerListener controllerListener;
    private Map<String, Boolean> muted;
    private AppRTCAudioManager audioManager;
    /**
     * The four credentials used by QBSettings.init; the constructor sets initial values and
     * onMainActivityCreated overwrites all of them before the SDK is initialised.
     */
    String APP_ID;
    String AUTH_KEY;
    String AUTH_SECRET;
    String ACCOUNT_KEY;
    private QBRTCClient rtcClient;

    /**
     * While true, loadUsers runs no user query and scheduleLoadUsers returns at once, so this side
     * never places a call and only waits for the peer's offer in onReceiveNewSession.
     */
    private boolean forceSlaveMode = true;
    /**
     * When true, conferenceUsersUpdated calls the peer it found even if that peer was updated
     * after this user.
     */
    private boolean forceMasterMode = false;

    private Context mContext;

    /**
     * Only creates collections and sets flags; the Context, handler, audio manager and settings
     * come later from onCreate.
     */
    public ConferenceController() {
        super();
        mContext = null;
        operation_handler = null;
        m_iscameraopened = false;
        m_previewopened = false;
        m_isaudioinited = false;
        participants = new Hashtable<String, String>();
        settings = null;
        controllerListener = null;
        isCallNegotiation = false;
        isInConference = false;
        timers = new Hashtable<String, CustomTimer>();
        muted = new HashMap<>();
        APP_ID = "YOUR_APP_ID";
        AUTH_KEY = "YOUR_AUTH_KEY";
        AUTH_SECRET = "YOUR_AUTH_SECRET";
        ACCOUNT_KEY = "YOUR_ACCOUNT_KEY";
    }

    /**
     * loadUsers polls only while this is CONFERENCE_DISCONNECTED, and onReceiveNewSession accepts
     * an offer only in that state or when no session is held.
     */
    private int conferenceStatus = CONFERENCE_DISCONNECTED;
    /**
     * Set by completeLeaveSession and reset by onMainActivityCreated; while set, callUser and
     * scheduleLoadUsers return at once, so no call or poll starts after leaving.
     */
    private boolean sessionDestroyed = false;
    /**
     * Cleared when a wired headset is unplugged and set again 500 ms later by
     * setAudioDeviceDelayed, so device-change toasts raised in that window are not shown.
     */
    private boolean showToastAfterHeadsetPlugged = true;

    /**
     * Decides whether completeLeaveSession replaces the room tag; processMessage sets it to false
     * when another device joins, so the user's room tag is left as it is.
     */
    private boolean clearRoomInfoWhenLeaving = true;
    private boolean m_iscameraopened;
    private boolean m_previewopened;
    private boolean m_isaudioinited;
    private boolean isCallNegotiation;
    private boolean isInConference;

    public Context getContext()
    {
        return mContext;
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    /**
     * Must be called before onMainActivityCreated. It stores the Context, chains a logging crash
     * handler, creates the audio manager and settings, and creates the handler.
     */
    public void onCreate(Context context)
    {
        try
        {
            setContext(context);

            // This ensures that we get informed in the event of an uncaught exception, before the
            // handler that was set before this one ends the app
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e)
                {
                    // The stack trace is written into a string so the whole trace lands in one
                    // error log entry.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e(TAG, "UncaughtExceptionHandler threade = " + t + ", error " + sw.toString());
                    e.printStackTrace();
                    if (previousHandler != null)
                        previousHandler.uncaughtException(t, e);
                }
            });

            // If initAudioManager throws, settings stays null because the catch skips the next
            // line; the handler below is created in either case.
            initAudioManager();
            settings = new ApplicationSettings(getContext());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // A Handler built without a Looper binds to the calling thread, so onCreate needs a thread
        // with a Looper, such as the main thread.
        operation_handler = new Handler();
    }

    private ApplicationSettings settings;

    public ApplicationSettings getSettings() {
        return settings;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Stores identity, room and credentials, then configures the SDK and starts the login chain.
     * authSecret comes before authKey in the parameter list.
     */
    public void onMainActivityCreated(final Activity activity, final String user_id, final String user_name, final String room_id, final String room_name,
                                final String appID, final  String authSecret, final  String authKey, final  String accountKey) {
        userId = user_id;
        userName = user_name;
        roomId = room_id;
        roomName = room_name;
        AUTH_KEY = authKey;
        AUTH_SECRET = authSecret;
        ACCOUNT_KEY = accountKey;
        APP_ID = appID;
        mainActivity = activity;

        QBSettings.getInstance().init(mainActivity.getApplicationContext(), APP_ID, AUTH_KEY, AUTH_SECRET);
        QBSettings.getInstance().setAccountKey(ACCOUNT_KEY);
        QBSettings.getInstance().setLogLevel(LogLevel.DEBUG);

        // Sets how often statsCallback receives reports; each report feeds the network-quality
        // value.
        QBRTCConfig.setStatsReportInterval(5);

        // Notifies the listener of the idle state so the UI starts from disconnected.
        setConferenceStatus(CONFERENCE_DISCONNECTED);

        // Clears the flag left by a previous leave; without this, callUser and scheduleLoadUsers
        // would stay disabled.
        sessionDestroyed = false;

        //Create QB session
        createSession();
    }

    /**
     * First step of the chain. On success the session is kept and login follows; on error a fatal
     * message is shown and the chain stops.
     */
    public void createSession() {
        showStatusMessage(R.string.STATUS_STARTING);
        QBAuth.createSession().performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {
                currentSession = qbSession;
                login();
            }

            @Override
            public void onError(QBResponseException e) {
                showErrorMessage(e.getLocalizedMessage(), true);
            }
        });
    }

    /**
     * Builds the user from userId and the derived password and tags it with the room id, which is
     * what loadUsers searches by. A failure is reported as fatal.
     */
    private void login() {
        try {
            currentUser = new QBUser(userId, getPassword());
            currentUser.setFullName(userName);
            StringifyArrayList<String> tags = new StringifyArrayList<>();
            tags.add(roomId);
            currentUser.setTags(tags);

            QBUsers.signUpSignInTask(currentUser).performAsync(new QBEntityCallback<QBUser>() {
                @Override
                public void onSuccess(QBUser user, Bundle args) {
                    completeLogin();
                }

                @Override
                public void onError(QBResponseException error) {
                    // Status 422 is not treated as fatal: the chain goes on to completeLogin,
                    // which signs in on its own.
                    if(error.getHttpStatusCode() == 422)
                    {
                        completeLogin();
                    }
                    else
                    {
                        showErrorMessage(error.getLocalizedMessage(), true);
                    }
                }

            });
        } catch (Exception e) {
            showErrorMessage(e.getLocalizedMessage(), true);
            e.printStackTrace();
        }
    }

    /**
     * Depends only on userId, so every device using the same userId builds the same password;
     * login, completeLogin and joinChatService all use it.
     */
    private String getPassword()
    {
        return "iVi." + userId;
    }

    /**
     * Signs in and copies the server-assigned id into currentUser. That id is the recipient of the
     * join message and is what processMessage compares against.
     */
    public synchronized void completeLogin() {
        m_iscameraopened = false;
        m_previewopened = false;

        // The %@ marker in the string resource is replaced with the room name.
        showStatusMessage(getContext().getString(R.string.STATUS_JOINING_ROOM).replace("%@", roomName));
        currentUser.setPassword(getPassword());
        QBUsers.signIn(currentUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                currentUser.setId(qbUser.getId());

                joinChatService();
            }

            @Override
            public void onError(QBResponseException errors) {
                showErrorMessage(errors.getLocalizedMessage(), true);
            }
        });

    }

    /**
     * Both the success and the error path post joinConference to the main thread, so a failed chat
     * login is only logged and the join goes on.
     */
    private void joinChatService()
    {
        chatService = QBChatService.getInstance();

        currentUser.setPassword(getPassword());
        chatService.login(currentUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        joinConference();
                    }
                });
            }

            @Override
            public void onError(QBResponseException errors) {
                Log.e("Log in error:",errors.getMessage());

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        joinConference();
                    }
                });
            }
        });
    }

    /**
     * Registers for system messages, then rewrites the user's name and room tag;
     * conferenceUsersUpdated later compares users' update times to decide which side calls.
     */
    private void joinConference() {

        chatService.getSystemMessagesManager().addSystemMessageListener(this);

        showStatusMessage(getContext().getString(R.string.STATUS_JOINING_CONFERENCE));
        currentUser.setFullName(userName);
        // The password set for the chat login is cleared on the shared currentUser before the
        // profile update.
        currentUser.setPassword(null);
        StringifyArrayList<String> tags = new StringifyArrayList<>();
        tags.add(roomId);
        currentUser.setTags(tags);

        QBUsers.updateUser(currentUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle args) {
                // The order matters: announce the join to other devices, prepare the RTC client to
                // accept offers, then run the first user poll.
                sendJoinSystemMessage();
                // Call the users for slave mode if necessary
                initQBRTCClient();
                loadUsers();
            }

            @Override
            public void onError(QBResponseException error) {
                showErrorMessage(error.getLocalizedMessage(), true);
            }

        });
    }

    /**
     * The state listener acts only while the current session is active. The headset listener
     * restores the last chosen device after an unplug and reports plug state to the UI.
     */
    private void initAudioManager() {

        audioManager = AppRTCAudioManager.create(getContext(), new AppRTCAudioManager.OnAudioManagerStateListener() {

            @Override
            public void onAudioChangedState(AppRTCAudioManager.AudioDevice audioDevice) {
                if (currentRTCSession == null || currentRTCSession.getState() != QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_ACTIVE) {
                    return;
                }

                // Remembers whether earpiece or speaker was last selected, so the headset listener
                // can restore the same one after an unplug.
                if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
                    previousDeviceEarPiece = true;
                } else if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                    previousDeviceEarPiece = false;
                }

                if (showToastAfterHeadsetPlugged) {
                    Toaster.shortToast(mainActivity, "Audio device switched to  " + audioDevice);
                }
            }


        });

        // Speaker phone is used until another device is selected.
        audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        Log.d(TAG, "AppRTCAudioManager.AudioDevice.SPEAKER_PHONE");

        audioManager.setOnWiredHeadsetStateListener(new AppRTCAudioManager.OnWiredHeadsetStateListener() {
            @Override
            public void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone) {

                headsetPlugged = plugged;


                // The plug/unplug toast is shown only during an active session, but headsetPlugged
                // is updated in every case.
                if (currentRTCSession != null && currentRTCSession.getState() == QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_ACTIVE) {

                    Toaster.shortToast(mainActivity, "Headset "
                            + ((plugged) ? "plugged" : "unplugged"));
                }

                // On unplug, toasts are suppressed and the remembered device is selected again
                // after 500 ms.
                if (!plugged) {
                    showToastAfterHeadsetPlugged = false;

                    if (previousDeviceEarPiece) {
                        setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.EARPIECE);
                    } else {
                        setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                    }
                }
                // Lets the UI enable or disable its audio toggle from the plug state and the last
                // device choice.
                if (controllerListener != null)
                    controllerListener.enableDynamicToggle(plugged, previousDeviceEarPiece);
            }
        });

        // Both listeners are attached before init, so they are in place when it starts reporting.
        audioManager.init();
    }


    /**
     * Posts to a Handler on the calling thread's Looper. The toast flag is set again before
     * switching, so the restoring switch can show its toast.
     */
    private void setAudioDeviceDelayed(final AppRTCAudioManager.AudioDevice audioDevice) {
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        showToastAfterHeadsetPlugged = true;
                        audioManager.setAudioDevice(audioDevice);
                    }
                }, 500);
    }

    /**
     * Runs only while disconnected; otherwise it does nothing and schedules nothing, and polling
     * resumes only through scheduleLoadUsers in the disconnect callbacks. In slave mode it only
     * shows the waiting message.
     */
    private void loadUsers() {

        if (conferenceStatus == CONFERENCE_DISCONNECTED) {
            showStatusMessage(getContext().getString(R.string.STATUS_WAITING_PARTICIPANT));

            //Load users
            if (!forceSlaveMode) {
                StringifyArrayList<String> tags = new StringifyArrayList<>();
                tags.add(roomId);
                QBUsers.getUsersByTags(tags, null).performAsync(new QBEntityCallback<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> result, Bundle params) {
                        // conferenceUsersUpdated either calls a peer or schedules the next poll.
                        // The error path below only prints the trace and schedules no further
                        // poll.
                        conferenceUsersUpdated(result);
                    }

                    @Override
                    public void onError(QBResponseException responseException) {

                        responseException.printStackTrace();
                    }
                });

            }

        }
    }


    /**
     * Picks the other user with the latest update time as peer and checks whether this user's
     * update time is at least as late. Example: own update at t=105 and others at t=101 and t=103
     * picks the t=103 user; iWasLastUser is true, so this side calls. With own t=102 it waits and
     * polls again after SLAVE_INTERVAL.
     */
    private void conferenceUsersUpdated(ArrayList<QBUser> allUsers) {
        Date otherGreater = null;
        QBUser peerUser = null;
        Date myDate = null;

        for (QBUser user : allUsers) {
            // Users are matched by login, so the entry with this user's login supplies myDate.
            if (user.getLogin().compareTo(currentUser.getLogin()) == 0) {
                myDate = user.getUpdatedAt();
            } else {
                if ((otherGreater == null) || (otherGreater.getTime() < user.getUpdatedAt().getTime())) {
                    otherGreater = user.getUpdatedAt();
                    peerUser = user;
                }

            }
        }

        // When no other user is tagged with the room, otherGreater stays null, iWasLastUser is
        // false and the poll is simply rescheduled.
        iWasLastUser = otherGreater != null && (myDate.getTime() >= otherGreater.getTime());

        if ((peerUser != null) && (iWasLastUser || forceMasterMode)) //If I am the last user connected, try to request this user, just in case
        {
            Log.d(TAG, "Calling user " + peerUser.getLogin());
            callUser(peerUser);
        } else {
            scheduleLoadUsers();
        }
    }

    /**
     * Each poll that finds no one to call comes back here, forming a loop. The loop ends when
     * sessionDestroyed is set, when forceSlaveMode is on, or when loadUsers finds the status is no
     * longer disconnected.
     */
    private void scheduleLoadUsers() {
        if (sessionDestroyed || forceSlaveMode)
            return;

        int intervalMillis;

        if (iWasLastUser)
            intervalMillis = MASTER_INTERVAL;
        else
            intervalMillis = SLAVE_INTERVAL;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loadUsers();
            }
        }, intervalMillis);
    }


    /**
     * Does nothing after leaving and only logs when the chat connection is down. Otherwise it
     * replaces any held session with a new video session whose single opponent is the given user.
     */
    private void callUser(QBUser user) {
        if (sessionDestroyed) {
            return;
        }
        //Check if conference is alive
        if (!QBChatService.getInstance().isLoggedIn()) {
            Log.e(TAG, "QBChatService disconnected!");
        } else {
            List<Integer> opponentsUserId = new ArrayList<>();
            opponentsUserId.add(user.getId());

            Map<String, String> userInfo = new HashMap<>();
            userInfo.put("key", "value");

            // The old session is detached first, so its callbacks no longer change this object's
            // state.
            if (currentRTCSession != null) {
                releaseCurrentSession();
            }
            initCurrentSession(rtcClient.createNewSessionWithOpponents(opponentsUserId, QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO));
            if (controllerListener != null)
                controllerListener.onRTCSessionChanged(currentRTCSession);
            // CONNECTING is set before startCall, so onUserNotAnswer and onCallRejectByUser can
            // send it back to DISCONNECTED and resume polling.
            setConferenceStatus(CONFERENCE_CONNECTING);

            showStatusMessage(R.string.STATUS_JOINING_CONFERENCE);

            currentRTCSession.startCall(userInfo);
        }
    }

    public QBRTCSession getCurrentRTCSession() {
        return currentRTCSession;
    }

    public void leaveSession() {
        leaveSession(clearRoomInfoWhenLeaving);
    }

    /**
     * Sends the disconnect message, then stops video, hangs up and detaches the session.
     * completeLeaveSession runs 2 s later on the Timer's own thread, not the main thread.
     */
    public void leaveSession(boolean clearRoomInfo) {
        // Must come before releaseCurrentSession, because the recipient is read from the current
        // session's opponents.
        sendDisconnectSystemMessage();

        if (currentRTCSession != null) {
            currentRTCSession.getMediaStreamManager().stopVideoSource();
            currentRTCSession.hangUp(null);
            releaseCurrentSession();
        }

        final Timer leaveTimer = new Timer();
        leaveTimer.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     // Cancelling inside the one-shot task lets the Timer's thread
                                     // end after this run.
                                     leaveTimer.cancel();
                                     completeLeaveSession(clearRoomInfo);
                                 }
                             }
                , 2000);
    }

    /**
     * Stops the RTC client and destroys it, then sets sessionDestroyed so pending polls and calls
     * stop. It may clear the room tag, then logs out of chat. The tag update's result is ignored.
     */
    public void completeLeaveSession(boolean clearRoomInfo) {
        QBRTCClient.getInstance(mainActivity.getApplicationContext()).stopProcessCalls();
        QBRTCClient.getInstance(mainActivity.getApplicationContext()).destroy();
        sessionDestroyed = true;
        if (clearRoomInfo) {
            currentUser.setPassword(null);
            StringifyArrayList<String> tags = new StringifyArrayList<String>();
            // The room id is replaced by an empty tag, so a later tag query for this room no
            // longer returns this user.
            tags.add("");
            currentUser.setTags(tags);
            QBUsers.updateUser(currentUser).performAsync(new QBEntityCallback<QBUser>() {
                @Override
                public void onSuccess(QBUser qbUser, Bundle args) {
                }

                @Override
                public void onError(QBResponseException error) {

                }
            });
        }

        //Disconnect from XMPP
        try {
            chatService.logout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartConnectToUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.e("SessionCallbacks", "onStartConnectToUser:" + qbrtcSession.toString());
    }

    @Override
    public void onConnectedToUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.e("SessionCallbacks", "onConnectedToUser:" + qbrtcSession.toString());
        // Only this callback marks the media link as established and hides the status message.
        setConferenceStatus(CONFERENCE_CONNECTED);
        hideStatusMessage();
    }

    @Override
    public void onConnectionClosedForUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.e("SessionCallbacks", "onConnectionClosedForUser:" + qbrtcSession.toString());
        // Unlike the two disconnect callbacks below, this one does not schedule a new poll.
        setConferenceStatus(CONFERENCE_DISCONNECTED);
        showStatusMessage(getContext().getString(R.string.STATUS_WAITING_PARTICIPANT));
    }

    @Override
    public void onDisconnectedFromUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.e("SessionCallbacks", "onDisconnectedFromUser:" + qbrtcSession.toString());
        setConferenceStatus(CONFERENCE_DISCONNECTED);
        showStatusMessage(getContext().getString(R.string.STATUS_WAITING_PARTICIPANT));
        // Restarts user polling (returns at once in slave mode) so a new call can be placed.
        scheduleLoadUsers();
    }

    @Override
    public void onDisconnectedTimeoutFromUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.e("SessionCallbacks", "onDisconnectedTimeoutFromUser:" + qbrtcSession.toString());
        setConferenceStatus(CONFERENCE_DISCONNECTED);
        showStatusMessage(getContext().getString(R.string.STATUS_WAITING_PARTICIPANT));
        scheduleLoadUsers();
    }

    @Override
    public void onConnectionFailedWithUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.e("SessionCallbacks", "onConnectionFailedWithUser:" + qbrtcSession.toString());
    }

    @Override
    public void onError(QBRTCSession qbrtcSession, QBRTCException e) {
        Log.e("SessionCallbacks", "onError:" + qbrtcSession.toString());
    }

    /**
     * Accepts an offer when idle or when no session is held, replacing any held session. An offer
     * that arrives while connecting or connected is rejected.
     */
    @Override
    public void onReceiveNewSession(QBRTCSession qbrtcSession) {
        Log.e("SessionCallbacks", "onReceiveNewSession:" + qbrtcSession.toString());

        if ((conferenceStatus == CONFERENCE_DISCONNECTED) || (currentRTCSession == null)) {
            if (currentRTCSession != null) {
                releaseCurrentSession();
            }
            initCurrentSession(qbrtcSession);
            if (controllerListener != null)
                controllerListener.onRTCSessionChanged(currentRTCSession);
            currentRTCSession.acceptCall(null);
            // Status becomes CONNECTED as soon as the call is accepted, before onConnectedToUser
            // reports the link.
            setConferenceStatus(CONFERENCE_CONNECTED);
        } else {
            qbrtcSession.rejectCall(null);
        }
    }

    @Override
    public void onUserNotAnswer(QBRTCSession qbrtcSession, Integer integer) {
        Log.e("SessionCallbacks", "onUserNotAnswer:" + qbrtcSession.toString());
        // Ignored once connected; otherwise the state goes back to waiting and polling resumes.
        if (conferenceStatus != CONFERENCE_CONNECTED) {
            setConferenceStatus(CONFERENCE_DISCONNECTED);
            scheduleLoadUsers();
        }
    }

    @Override
    public void onCallRejectByUser(QBRTCSession qbrtcSession, Integer integer, Map<String, String> stringStringMap) {
        Log.e("SessionCallbacks", "onCallRejectByUser:" + qbrtcSession.toString());
        // Reacts only to a rejection of the current session, or when none is held, and only before
        // the connection is made.
        if (((currentRTCSession == null) || (currentRTCSession.equals(qbrtcSession))) && (conferenceStatus != CONFERENCE_CONNECTED)) {
            setConferenceStatus(CONFERENCE_DISCONNECTED);
            scheduleLoadUsers();
        }
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession qbrtcSession, Integer integer, Map<String, String> stringStringMap) {
        Log.e("SessionCallbacks", "onCallAcceptByUser:" + qbrtcSession.toString());
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession qbrtcSession, Integer integer, Map<String, String> stringStringMap) {
        Log.e("SessionCallbacks", "onReceiveHangUpFromUser:" + qbrtcSession.toString());
    }

    @Override
    public void onUserNoActions(QBRTCSession qbrtcSession, Integer integer) {
        Log.e("SessionCallbacks", "onUserNoActions:" + qbrtcSession.toString());
    }

    /**
     * For the current session it detaches, logs out of chat and logs in again through
     * joinChatService. That runs joinConference again, which resends the join message, prepares
     * the RTC client and restarts polling.
     */
    @Override
    public void onSessionClosed(QBRTCSession qbrtcSession) {
        Log.e("SessionCallbacks", "onSessionClosed:" + qbrtcSession.toString());

        if ((currentRTCSession != null) && (currentRTCSession.equals(qbrtcSession))) {
            Log.e(TAG, "Stop session");
            releaseCurrentSession();
            try {
                chatService.logout();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

            joinChatService();
        }
    }

    @Override
    public void onSessionStartClose(QBRTCSession qbrtcSession) {
        Log.e("SessionCallbacks", "onSessionStartClose:" + qbrtcSession.toString());
        // Detaches the session-level listener and marks the conference disconnected;
        // currentRTCSession stays set until onSessionClosed or another release clears it.
        if (qbrtcSession.equals(currentRTCSession)) {
            qbrtcSession.removeSessionCallbacksListener(this);

            setConferenceStatus(CONFERENCE_DISCONNECTED);
        }

    }

    /**
     * Only signaling created by the remote side is handed to the RTC client; locally created
     * signaling is left as it is.
     */
    QBVideoChatSignalingManagerListener signalingManagerListener = new QBVideoChatSignalingManagerListener() {
        @Override
        public void signalingCreated(QBSignaling qbSignaling, boolean createdLocally) {

            if (!createdLocally) {
                rtcClient.addSignaling((QBWebRTCSignaling) qbSignaling);
            }
        }
    };

    /**
     * Adopts the session and resets the packet counters, so quality is measured against the new
     * session's stats. A null session is ignored.
     */
    public void initCurrentSession(QBRTCSession session) {
        if (session != null) {
            Log.d(TAG, "Init new QBRTCSession");
            currentRTCSession = session;
            lastPacketsLost = 0;
            lastPacketsSent = 0;
            currentRTCSession.addSessionCallbacksListener(this);
            currentRTCSession.addSignalingCallback(this);

            currentRTCSession.addStatsReportCallback(statsCallback);
        }
    }

    /**
     * Sends "join" addressed to this user's own id, carrying this device's Android ID; other
     * devices signed in as the same user see it in processMessage.
     */
    public void sendJoinSystemMessage()
    {
            if(currentUser != null) {

                QBSystemMessagesManager systemMessagesManager = QBChatService.getInstance().getSystemMessagesManager();
                QBChatMessage chatMessage = new QBChatMessage();
                chatMessage.setBody("join");
                chatMessage.setDateSent(new Date().getTime());
                // The recipient is the user itself, so only sessions of the same account receive
                // this message.
                chatMessage.setRecipientId(currentUser.getId());
                chatMessage.setProperty("lastUUID", getDeviceID());
                try {
                    systemMessagesManager.sendSystemMessage(chatMessage);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * Sent only when the current session has at least one opponent, and addressed to the first
     * one; processMessage here acts only on "join" bodies.
     */
    public void sendDisconnectSystemMessage()
    {
        if(currentRTCSession != null && currentRTCSession.getOpponents() != null && currentRTCSession.getOpponents().size() != 0) {

            QBSystemMessagesManager systemMessagesManager = QBChatService.getInstance().getSystemMessagesManager();
            QBChatMessage chatMessage = new QBChatMessage();
            chatMessage.setBody("disconnect");
            chatMessage.setDateSent(new Date().getTime());
            chatMessage.setRecipientId(currentRTCSession.getOpponents().get(0));
            chatMessage.setProperty("lastUUID", getDeviceID());

            try {
                systemMessagesManager.sendSystemMessage(chatMessage);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Detaches all three listeners and clears the field, but does not hang up; callers that need a
     * hang-up do it first.
     */
    public void releaseCurrentSession() {
        Log.d(TAG, "Release current session");
        if (currentRTCSession != null) {
            currentRTCSession.removeSessionCallbacksListener(this);
            currentRTCSession.removeSignalingCallback(this);
            currentRTCSession.removeStatsReportCallback(statsCallback);
            currentRTCSession = null;
        }
    }

    /**
     * Each listener is removed before it is added, so running this again after a chat reconnect
     * does not register it twice. prepareToProcessCalls is needed before incoming offers are
     * handled.
     */
    private void initQBRTCClient() {
        rtcClient = QBRTCClient.getInstance(mainActivity.getApplicationContext());
        chatService.getVideoChatWebRTCSignalingManager().removeSignalingManagerListener(signalingManagerListener);
        chatService.getVideoChatWebRTCSignalingManager().addSignalingManagerListener(signalingManagerListener);
        rtcClient.removeSessionsCallbacksListener(this);
        rtcClient.addSessionCallbacksListener(this);
        rtcClient.prepareToProcessCalls();


        // Applies the default width and height to the static media config before any call is
        // placed.
        setDefaultVideoQuality();

        rtcClient.setCameraErrorHendler(new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String s) {
                Toaster.shortToast(mainActivity, "Camera error: " + s);
            }

            @Override
            public void onCameraFreezed(String s) {
                Toaster.shortToast(mainActivity, "Camera freezed: " + s);
                if (currentRTCSession != null) {
                    // A frozen camera ends the current call by hanging up.
                    currentRTCSession.hangUp(null);
                }
            }

            @Override
            public void onCameraOpening(int i) {

            }

            @Override
            public void onFirstFrameAvailable() {

            }

            @Override
            public void onCameraClosed() {

            }


        }
        );
    }

    /**
     * Writes the default width and height into the static media config; getActiveResolution reads
     * the width back.
     */
    private static void setDefaultVideoQuality() {
        QBRTCMediaConfig.setVideoWidth(QBRTCMediaConfig.VideoQuality.QBGA_VIDEO.width);
        QBRTCMediaConfig.setVideoHeight(QBRTCMediaConfig.VideoQuality.QBGA_VIDEO.height);
    }


    ////////////////////////////////////////// QBRTCSignalingCallback ////////////////////////////////////////////////
    @Override
    public void onSuccessSendingPacket(QBSignalingSpec.QBSignalCMD qbSignalCMD, Integer integer) {

    }

    @Override
    public void onErrorSendingPacket(QBSignalingSpec.QBSignalCMD qbSignalCMD, Integer integer, QBRTCSignalException e) {
        Log.e(TAG, e.getMessage());
    }

    /**
     * A "join" addressed to this user with a different device id means another device joined on
     * the same account. This side then hangs up, keeps the room tag for the coming leave, and
     * reports a fatal error using the error-title string.
     */
    @Override
    public void processMessage(QBChatMessage qbChatMessage) {
        //Process login from another device
        if (Objects.equals(qbChatMessage.getRecipientId(), currentUser.getId()))
            if (((qbChatMessage.getBody().compareTo("join") == 0) ) && (qbChatMessage.getProperty("lastUUID") != null))
            {
                // The device id is compared as a string; the same id means the message came from
                // this device and is ignored.
                if (((String) qbChatMessage.getProperty("lastUUID")).compareTo(getDeviceID()) != 0) {
                    Log.e(TAG, "User joined using another device.... silently disconnecting");
                    if (currentRTCSession != null) {
                        currentRTCSession.hangUp(null);
                    }
                    clearRoomInfoWhenLeaving = false;
                    showErrorMessage(getContext().getResources().getString(R.string.ALERT_ERROR_TITLE), true);
                }
            }
    }

    @Override
    public void processError(QBChatException e, QBChatMessage qbChatMessage) {
    }

    ////////////////////////////////////// Audio /////////////////

    public void onSwitchAudio() {
        if (audioManager == null) {
            Log.e(TAG, "AudioManager is NULL!!");
        } else {
            if ((audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.WIRED_HEADSET) ||
                    (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE)) {
                audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            } else {
                audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            }
        }
    }

    /**
     * Inverts the current mute state of the session's audio track and asks the UI to refresh.
     * Without a session, isMicMuted returns false and setMicMuted does nothing.
     */
    public void onMicrophoneClick() {
        boolean state = isMicMuted();

        Log.d(TAG, "Change record state from " + state + ", to " + !state);
        setMicMuted(!state);

        if (controllerListener != null)
            controllerListener.updateUIControls();

    }

    /**
     * Changes no audio state: it logs a fixed false-to-true transition and only asks the listener
     * to refresh its controls.
     */
    public void onSpeakerClick() {
        boolean state = false;

        Log.d(TAG,"Change playback state from " + state + ", to " + !state);
        if (controllerListener != null)
            controllerListener.updateUIControls();
    }

    /**
     * The switch callback reads currentRTCSession again, because the session may have been
     * released while the camera switched.
     */
    public void switchCamera()
    {
        if (currentRTCSession != null)
        {
            QBMediaStreamManager streamManager = currentRTCSession.getMediaStreamManager();

            streamManager.switchCameraInput(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean b) {
                    if (controllerListener != null && currentRTCSession != null) {
                        QBMediaStreamManager streamManager = currentRTCSession.getMediaStreamManager();
                        controllerListener.onCameraUpdated(streamManager.getCurrentCameraId());
                    }
                }

                @Override
                public void onCameraSwitchError(String s) {

                }
            });
        }
    }

    /**
     * Requires a current session; the camera id comes from its media stream manager.
     */
    public int getActiveCamera()
    {
        return currentRTCSession.getMediaStreamManager().getCurrentCameraId();
    }

    /**
     * The UI implements this; status, error, control-state, camera and quality updates reach it
     * here, and each call is skipped while no listener is set.
     */
    public interface CallControllerListener
    {
        void onConferenceStatusChanged(int status);
        void showErrorMessage(String errorMessage);
        void showErrorMessage(String errorMessage, boolean isFatal);
        void hideStatusMessage();
        void showStatusMessage(String message);
        void updateUIControls();
        void onCameraUpdated(int cameraId);
        void enableDynamicToggle(boolean headSetPlugged, boolean previousToggleState);
        void onRTCSessionChanged(QBRTCSession newSession);
        void onNetworkQualityChanged(int quality);
    }


    public void setControllerListener(CallControllerListener controllerListener){
        this.controllerListener = controllerListener;
    }

    /**
     * Muting disables the audio track. Without a session or stream manager nothing happens.
     */
    public void setMicMuted(boolean muted)
    {
        if(currentRTCSession == null)
            return;

        QBMediaStreamManager streamManager = currentRTCSession.getMediaStreamManager();

        if(streamManager != null)
            streamManager.setAudioEnabled(!muted);
    }

    /**
     * Returns true only when a session and stream manager exist and audio is disabled.
     */
    public boolean isMicMuted() {
        boolean ret = false;
        if(currentRTCSession != null)
        {
            QBMediaStreamManager streamManager = currentRTCSession.getMediaStreamManager();
            if((streamManager != null) && !streamManager.isAudioEnabled())
            {
                ret = true;
            }
        }

        return ret;
    }

    public void onMicrophoneStateChange(boolean state, Object source) {
        if (controllerListener != null)
            controllerListener.updateUIControls();
    }


    public void onSpeakerStateChange(boolean state, Object source) {
        if (controllerListener != null)
            controllerListener.updateUIControls();
    }

    /**
     * Reports true when the current session's video track is disabled, and false without a
     * session.
     */
    public boolean isCameraMuted()
    {
        boolean ret = false;
        if(currentRTCSession != null)
        {
            QBMediaStreamManager streamManager = currentRTCSession.getMediaStreamManager();
            if(!streamManager.isVideoEnabled())
            {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Disables or enables the video track, then reports the current camera id so the UI can update
     * its preview.
     */
    public void muteCamera(boolean mute) {
        if(currentRTCSession != null)
        {
            QBMediaStreamManager streamManager = currentRTCSession.getMediaStreamManager();
            streamManager.setVideoEnabled(!mute);

            if (controllerListener != null)
                controllerListener.onCameraUpdated(streamManager.getCurrentCameraId());
        }
    }

    /**
     * Updates the static config first, so getActiveResolution reports the new size, then changes
     * the capture format at the configured frame rate. Requires a current session.
     */
    public void changeResolution(QBRTCMediaConfig.VideoQuality quality)
    {
        QBRTCMediaConfig.setVideoWidth(quality.width);
        QBRTCMediaConfig.setVideoHeight(quality.height);

        QBMediaStreamManager streamManager = currentRTCSession.getMediaStreamManager();
        if (streamManager != null) {
            streamManager.changeCaptureFormat(quality.width, quality.height, QBRTCMediaConfig.getVideoFps());
        }
    }

    /**
     * Maps the configured width back to a quality; any width that matches neither QBGA nor VGA is
     * reported as HD.
     */
    public QBRTCMediaConfig.VideoQuality getActiveResolution()
    {
        int width = QBRTCMediaConfig.getVideoWidth();

        return QBRTCMediaConfig.VideoQuality.QBGA_VIDEO.width  == width ? QBRTCMediaConfig.VideoQuality.QBGA_VIDEO :
                (QBRTCMediaConfig.VideoQuality.VGA_VIDEO.width == width ? QBRTCMediaConfig.VideoQuality.VGA_VIDEO : QBRTCMediaConfig.VideoQuality.HD_VIDEO);
    }



    /**
     * Returns true only for an active network that is connected or connecting; any exception while
     * querying is logged and counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * Fills a Point with the default display's size in pixels.
     */
    public Point getDisplaySize() {

        WindowManager wm = (WindowManager) mainActivity.getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Forwards only the message, through the one-argument showErrorMessage; any exception thrown
     * by the listener is swallowed.
     */
    public void showErrorMessageBox(Activity activity, String title, String errorMessage) {
        try {
            if (controllerListener != null)
                controllerListener.showErrorMessage(errorMessage);
        } catch (Exception e) {
        }
    }


    /**
     * Get map of users muted
     */
    public Map<String, Boolean> getMuted() {
        return muted;
    }

    /**
     * The Android ID from Settings.Secure, used as lastUUID so processMessage can tell this device
     * from others on the same account. Needs mainActivity to be set.
     */
    public String getDeviceID() {
        return Settings.Secure.getString(mainActivity.getApplication().getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private void showStatusMessage(String message) {
        if (controllerListener != null)
            controllerListener.showStatusMessage(message);
    }

    /**
     * Resolves a string resource id through the stored Context before forwarding it.
     */
    private void showStatusMessage(int message) {
        String messageString = getContext().getResources().getString(message);

        if (controllerListener != null)
            controllerListener.showStatusMessage(messageString);

    }

    private void hideStatusMessage() {
        if (controllerListener != null)
            controllerListener.hideStatusMessage();
    }

    private void showErrorMessage(String message, boolean isFatal) {
        if (controllerListener != null)
            controllerListener.showErrorMessage(message, isFatal);
    }

    /**
     * Stores the status and then notifies the listener.
     */
    private void setConferenceStatus(int newStatus) {
        conferenceStatus = newStatus;
        if (controllerListener != null)
            controllerListener.onConferenceStatusChanged(conferenceStatus);
    }

    /**
     * Cumulative totals from the last report that was used; initCurrentSession resets them, so
     * each quality value covers only the packets since then.
     */
    int lastPacketsLost = 0;
    int lastPacketsSent = 0;
    /**
     * Runs only when both video send counters are present, and ignores reports whose sent count
     * did not grow; those reports leave the counters unchanged.
     */
    QBRTCStatsReportCallback statsCallback = new QBRTCStatsReportCallback() {
        @Override
        public void onStatsReportUpdate(QBRTCStatsReport qbrtcStatsReport, Integer id) {
            if ((qbrtcStatsReport.getVideoSendPacketsLost() != null) && (qbrtcStatsReport.getVideoSendPacketsSent() != null)) {
                int packetsLost = Integer.parseInt(qbrtcStatsReport.getVideoSendPacketsLost());
                int packetsSent = Integer.parseInt(qbrtcStatsReport.getVideoSendPacketsSent());


                if (packetsSent > lastPacketsSent) {
                    // Loss share since the last report, scaled by 4. Example: from 1000 sent and
                    // 10 lost to 1500 and 35 gives 4*25/500 = 0.2, rounded 0, reported as 1.
                    // Losing every packet gives 4, reported as 5.
                    float quality = 4.0F * (packetsLost - lastPacketsLost) / (packetsSent - lastPacketsSent);
                    lastPacketsLost = packetsLost;
                    lastPacketsSent = packetsSent;

                    Log.e(TAG, "sent=" + packetsSent + " lost=" + packetsLost + " q=" + quality + " r=" + Math.round(quality));
                    if (controllerListener != null) {
                        controllerListener.onNetworkQualityChanged(Math.round(quality) + 1);
                    }
                }
            }
        }
    };

    /**
     * Same as leaveSession(), so the room tag is cleared unless another device joined.
     */
    public void logout()
    {
        leaveSession();
    }
}
