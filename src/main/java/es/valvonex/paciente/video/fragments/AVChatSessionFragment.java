/*
 * Runs the video call screen. onCreateView inflates the layout, looks up the two video surfaces,
 * the popup, the message bar and the control menu, and creates mainHandler on the main looper.
 * Controller callbacks (status, network quality, camera changes, messages) and session video-track
 * callbacks store their input in fields and post runnables on mainHandler, which update the views
 * on the main thread. Buttons call back into the controller returned by app(). onCreateView must
 * run before any callback arrives, because the handler and views are created there. onResume
 * registers this fragment with the controller and onDestroy unregisters it.
 */
package es.valvonex.paciente.video.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quickblox.videochat.webrtc.QBRTCMediaConfig;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import es.valvonex.paciente.R;
import es.valvonex.paciente.video.ConferenceActivity;
import es.valvonex.paciente.video.ConferenceController;
import es.valvonex.paciente.video.controllers.ConferenceViewController;

import java.util.ArrayList;

import org.apache.cordova.LOG;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Plays four listener roles. Button clicks open context menus, clicks on the controller's view
 * hide the menu, session callbacks deliver video tracks, and controller callbacks deliver call
 * state.
 */
public class AVChatSessionFragment extends BaseFragment implements View.OnClickListener, ConferenceViewController.ConferenceViewControllerListener, QBRTCClientVideoTracksCallbacks, ConferenceController.CallControllerListener {

    protected static final String TAG = AVChatSessionFragment.class.getSimpleName();

    /**
     * Creates the fragment with no arguments bundle and hands the three menu items to the setters.
     * They live only in fields, so a fragment rebuilt by the system from its no-argument
     * constructor starts without them.
     */
    public static final AVChatSessionFragment newInstance(final MenuItem _signalStrengthMenuItem, final MenuItem _secureNetworkOption, final MenuItem _informationOption) {

        final AVChatSessionFragment fragment = new AVChatSessionFragment();

        fragment.setSignalStrengthMenuItem(_signalStrengthMenuItem);
        fragment.setSecureNetworkMenuItem(_secureNetworkOption);
        fragment.setInformationMenuItem(_informationOption);

        return fragment;

    }

    /**
     * Looks up the WebRTC device name for the session's current camera id and treats any name
     * containing "front" as the front camera. Any exception, including one thrown while
     * currentRTCSession is still null, returns true, so the local preview defaults to mirrored.
     */
    private boolean isCurrentCameraFront(){
        try {
            String camName = CameraEnumerationAndroid.getDeviceName(currentRTCSession.getMediaStreamManager().getCurrentCameraId());
            return (camName != null && camName.contains("front"));
        }catch(Exception err){
            return true;
        }
    };

    public void setSignalStrengthMenuItem(MenuItem _signalStrengthMenuItem) {
        signalStrengthMenuItem = _signalStrengthMenuItem;
    }

    public void setSecureNetworkMenuItem(MenuItem _secureNetworkMenuItem) {
        secureNetworkMenuItem = _secureNetworkMenuItem;
    }

    /**
     * Bound to the activity's main looper in onCreateView. Every view update in this class is
     * posted through it, so a callback that posts before onCreateView fails with a null handler.
     */
    Handler mainHandler = null;

    /**
     * Posted with a 2500 ms delay by doExitConference. onDestroy removes it so a pending run does
     * not finish the activity later.
     */
    Runnable doExitActivity = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG,"AVChatSessionFragment.doExitActivity()");
            getActivity().finish();
        }
    };


    public void setInformationMenuItem(MenuItem _informationMenuItem) {
        informationMenuItem = _informationMenuItem;
    }

    /**
     * Root view from onCreateView. Every findViewById in this class goes through it or through
     * callbar, which points to the same view.
     */
    private View self = null;

    private Button microphoneBttn = null;
    private Button cameraBttn = null;
    private  Button endOfCall = null;
    private Button menuButton = null;
    /**
     * Set to the root view by initControlBar. enableDynamicToggle and updateRouteButtonImage find
     * the audio-route button through it, so they need onCreateView to have run.
     */
    private View callbar = null;

    private MenuItem signalStrengthMenuItem = null;
    private MenuItem secureNetworkMenuItem = null;
    private MenuItem informationMenuItem = null;

    /**
     * Each state's int value is also the item id of its entry in the camera menu. The menu uses it
     * to check the active entry and to ignore a click on the camera already in use.
     */
    private CameraState cameraState = CameraState.FRONT_CAMERA;
    private boolean isLayoutFinished = false;
    /**
     * Sets isLayoutFinished on the first global layout it receives. Later calls leave it true.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!isLayoutFinished) {
                isLayoutFinished = true;
            }
        }
    };

    private ArrayList<Object> videoFilters = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment framework adds the returned view to the
        // container.
        this.self = inflater.inflate(R.layout.vc_avchat_fragment, container, false);
        // Saved for the error dialog, which is built later inside a posted runnable.
        this.dialogContext = getActivity();

        // Created before showStatusMessage and initControlBar, because both post to it.
        mainHandler = new Handler(getActivity().getMainLooper());

        this.conferenceView = (QBRTCSurfaceView) this.self.findViewById(R.id.conference_view);
        this.previewView = (QBRTCSurfaceView) this.self.findViewById(R.id.conference_preview);

        this.popupLayout = (LinearLayout) this.self.findViewById(R.id.popup_layout);
        this.popupLayout.setVisibility(LinearLayout.GONE);
        this.popupOkButton = (Button) this.self.findViewById(R.id.popup_ok_button);
        this.popupCancelButton = (Button) this.self.findViewById(R.id.popup_cancel_button);
        this.popupTitleLabel = (TextView) this.self.findViewById(R.id.popup_title_label);
        this.popupMessageLabel = (TextView) this.self.findViewById(R.id.popup_message_label);

        this.callMessageLayout = (LinearLayout) this.self.findViewById(R.id.call_message_layout);
        this.callMessageLayout.setVisibility(LinearLayout.GONE);
        this.callMessageLabel = (TextView) this.self.findViewById(R.id.call_message_label);

        // Must be looked up before initControlBar, whose first step hides this layout through
        // showMenu(false).
        this.menuLayout = (LinearLayout) this.self.findViewById(R.id.call_controll_layout);
        this.right_to_left_animation = AnimationUtils.loadAnimation(this.getActivity(), R.animator.right_to_left);
        // The hidden menu is INVISIBLE. The listener makes it visible when the slide-in starts so
        // the animation can be seen. Hiding in showMenu is immediate and does not use this
        // animation.
        this.right_to_left_animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                menuLayout.setVisibility(LinearLayout.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {}
        });

        // Finds the status icons that updateStatusIcons later reads. initControlBar also schedules
        // that refresh, 100 ms later.
        this.initStatusBar();

        this.initControlBar(this.self);

        TextView title = (TextView) this.self.findViewById(R.id.conferenceHeaderTitle);
        title.setText(app().getRoomName());

        // Starting visibility matches CONFERENCE_DISCONNECTED in updateVideoViewsLayout.
        this.previewView.setVisibility(View.INVISIBLE);
        this.conferenceView.setVisibility(View.GONE);

        // Shown through a posted runnable, so the text appears after onCreateView returns.
        showStatusMessage(this.getString(R.string.STATUS_STARTING));

        return this.self;
    }

    /**
     * Detaches from the previous session's video-track callbacks before attaching to the new one,
     * so tracks from an old session no longer replace the renderers. A null session is not
     * accepted, because the add call dereferences it.
     */
    @Override
    public void onRTCSessionChanged(QBRTCSession qbrtcSession) {
        if(this.currentRTCSession != null){
            this.currentRTCSession.removeVideoTrackCallbacksListener(this);
        }
        this.currentRTCSession = qbrtcSession;
        this.currentRTCSession.addVideoTrackCallbacksListener(this);
    }

    private LinearLayout callMessageLayout = null;
    private LinearLayout popupLayout = null;
    private Button popupOkButton = null;
    private Button popupCancelButton = null;
    private TextView callMessageLabel = null;
    private TextView popupTitleLabel = null;
    private TextView popupMessageLabel = null;
    private QBRTCSurfaceView conferenceView = null;
    private QBRTCSurfaceView previewView = null;
    private QBRTCSession currentRTCSession = null;
    /**
     * Sticky: only showErrorMessage writes it, with an OR, so once true it stays true for the
     * fragment's life.
     */
    private boolean errorWasFatal = false;

    /**
     * Written by the controller callback and read by updateVideoViewsLayout on the main thread.
     * The initial value matches the visibility set in onCreateView.
     */
    private int conferenceStatus = ConferenceController.CONFERENCE_DISCONNECTED;

    @Override
    public void onConferenceStatusChanged(int newConferenceStatus) {

        // CONFERENCE_DISCONNECTED hides both videos, CONFERENCE_CONNECTING shows only the local
        // preview at full size, and any other value shows the remote video with the preview as a
        // thumbnail. The view work is posted so it runs on the main thread.
        this.conferenceStatus = newConferenceStatus;

        this.mainHandler.post(updateVideoViewsLayout);

    }

    /**
     * Loaded once in onCreateView and replayed each time showMenu(true) runs, even when the menu
     * is already visible.
     */
    private Animation right_to_left_animation;
    private  Button microphoneStatus = null;
    private Button cameraStatus = null;
    private Button qualityStatus = null;
    private LinearLayout menuLayout = null;
    /**
     * Stored by enableDynamicToggle. The icon choice there uses the parameter, not this field.
     */
    private boolean headsetPlugged = false;
    /**
     * Read when doShowMessage runs, not when it is posted.
     */
    private String currentStatusMessage;
    private String currentErrorMessage;
    private Context dialogContext;
    private String lastActiveCameraID;

    @Override
    public void onCameraUpdated(int cameraId){
        String camName = CameraEnumerationAndroid.getDeviceName(cameraId);
        if(camName != null && camName.contains("front")){
            AVChatSessionFragment.this.cameraState = CameraState.FRONT_CAMERA;
        }else {
            AVChatSessionFragment.this.cameraState = CameraState.BACK_CAMERA;
        }
        if(app().isCameraMuted()){
            AVChatSessionFragment.this.cameraState = CameraState.MUTE_CAMERA;
        }
    }

    //QBRTCClientVideoTracksCallbacks
    @Override
    public void onLocalVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack qbrtcVideoTrack) {
        // Local tracks go to the small preview surface and get the mirroring step in
        // fillVideoView.
        fillVideoView(previewView, qbrtcVideoTrack, false);
    }

    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack qbrtcVideoTrack, Integer integer) {
        // Remote tracks go to the main conference surface. The Integer argument is not used.
        fillVideoView(conferenceView, qbrtcVideoTrack, true);
    }

    /**
     * Removes whatever renderer the track currently has before adding a renderer for this surface,
     * so a track delivered again does not keep drawing into a renderer set up by an earlier call.
     * Only the local view gets scaling and mirroring, mirrored when the current camera is
     * front-facing. The remote view keeps its existing settings.
     */
    private void fillVideoView(QBRTCSurfaceView videoView, QBRTCVideoTrack videoTrack, boolean remoteRenderer) {
        videoTrack.removeRenderer(videoTrack.getRenderer());
        videoTrack.addRenderer(new VideoRenderer(videoView));
        if (!remoteRenderer){
            updateVideoView(videoView, isCurrentCameraFront());
        }
        Log.d(TAG, (remoteRenderer ? "remote" : "local") + " Track is rendering");
    }

    /**
     * Uses aspect-fill scaling, which crops the frame to fill the surface instead of letting it
     * fit with borders.
     */
    protected void updateVideoView(SurfaceViewRenderer surfaceViewRenderer, boolean mirror) {
        updateVideoView(surfaceViewRenderer, mirror, RendererCommon.ScalingType.SCALE_ASPECT_FILL);
    }

    protected void updateVideoView(SurfaceViewRenderer surfaceViewRenderer,
                                   boolean mirror, RendererCommon.ScalingType scalingType) {
        Log.i(TAG , "updateVideoView mirror:"+mirror+", scalingType = "+scalingType);
        // Scaling and mirror are applied before requestLayout so the next layout pass uses both.
        surfaceViewRenderer.setScalingType(scalingType);
        surfaceViewRenderer.setMirror(mirror);
        surfaceViewRenderer.requestLayout();
    }


    /**
     * Width and height of the area below the content view's top, in pixels. They stay 0 until
     * updateDisplayMetrics succeeds.
     */
    private int clientWidth = 0;
    private int clientHeight = 0;
    private DisplayMetrics displayMetrics = null;

    /**
     * Takes the default display's size and subtracts the top offset of the window's content view.
     * Example: a 1080 x 1920 display with content starting at 75 px gives clientWidth 1080 and
     * clientHeight 1845. On any exception the stack trace is printed and the previous values
     * remain.
     */
    private void updateDisplayMetrics(){

        try {
            int contentViewTop = getActivity().getWindow().findViewById(android.R.id.content).getTop();
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            this.clientWidth = size.x;
            this.clientHeight = size.y - contentViewTop;
        }catch(Exception err){
            err.printStackTrace();
        }

    }

    /**
     * Lays out and shows or hides the two surfaces for the current conferenceStatus. It runs only
     * through mainHandler, so it always executes on the main thread.
     */
    Runnable updateVideoViewsLayout = new Runnable() {
        @Override
        public void run() {

            // displayMetrics is never assigned in this class, so this condition holds on every run
            // and the size is re-read each time.
            if(AVChatSessionFragment.this.displayMetrics == null || AVChatSessionFragment.this.clientWidth == 0){
                updateDisplayMetrics();
            }

            switch (AVChatSessionFragment.this.conferenceStatus) {


                case ConferenceController.CONFERENCE_DISCONNECTED:
                {
                    // Preview is INVISIBLE and keeps its layout space, while the conference view
                    // is GONE and takes none.
                    AVChatSessionFragment.this.previewView.setVisibility(View.INVISIBLE);
                    AVChatSessionFragment.this.conferenceView.setVisibility(View.GONE);
                    showMenu(false);
                    break;
                }

                case ConferenceController.CONFERENCE_CONNECTING:

                    // The cast requires the preview's parent to supply FrameLayout params.
                    // Existing params are edited in place and new ones are created only when none
                    // are set.
                    FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) previewView.getLayoutParams();
                    if (lparams == null) {
                        lparams = new FrameLayout.LayoutParams(clientWidth, clientHeight);
                    }
                    // Header height in pixels, from a dimension resource. Example: 1080 x 1845
                    // with a 150 px header gives a preview of 1086 x 1701.
                    int headerHeight = (int) AVChatSessionFragment.this.getActivity().getResources().getDimension(R.dimen.vc_header_height);  //Top margin.
                    lparams.width = clientWidth + 6;
                    lparams.height = clientHeight - headerHeight + 6;

                    AVChatSessionFragment.this.previewView.setLayoutParams(lparams);
                    AVChatSessionFragment.this.previewView.setVisibility(View.VISIBLE);

                    AVChatSessionFragment.this.conferenceView.setVisibility(View.GONE);
                    showMenu(false);
                    break;

                default: {
                    // Preview shrinks to a thumbnail of one third of the client area in each
                    // dimension, with the margin resource applied at the bottom and left. Example:
                    // 1080 x 1845 gives 360 x 615, since integer division drops the remainder.
                    FrameLayout.LayoutParams plparams = (FrameLayout.LayoutParams) previewView.getLayoutParams();
                    if (plparams == null) {
                        // The 200 x 200 fallback is only a starting object: both sizes are
                        // overwritten just below.
                        plparams = new FrameLayout.LayoutParams(200, 200);
                    }
                    int margin = (int) AVChatSessionFragment.this.getActivity().getResources().getDimension(R.dimen.vc_preview_margin);
                    plparams.height = clientHeight / 3;
                    plparams.width = clientWidth / 3;
                    plparams.bottomMargin = margin;
                    plparams.leftMargin = margin;

                    AVChatSessionFragment.this.previewView.setLayoutParams(plparams);
                    AVChatSessionFragment.this.previewView.setVisibility(View.VISIBLE);
                    showMenu(true);

                    // The conference surface's parent is expected to supply LinearLayout params,
                    // unlike the preview's FrameLayout params.
                    LinearLayout.LayoutParams sparams = (LinearLayout.LayoutParams) conferenceView.getLayoutParams();
                    if (sparams == null) {
                        sparams = new LinearLayout.LayoutParams(clientWidth, clientHeight);
                    }
                    // headerHeight is the variable declared in the previous case. Switch cases
                    // share one scope, so it is assigned here rather than declared again. Example:
                    // 1080 x 1845 with a 150 px header gives 1086 x 1699.
                    headerHeight = (int) AVChatSessionFragment.this.getActivity().getResources().getDimension(R.dimen.vc_header_height);  //Top margin.
                    sparams.width = clientWidth + 6;
                    sparams.height = clientHeight - headerHeight + 4;
                    AVChatSessionFragment.this.conferenceView.setLayoutParams(sparams);
                    AVChatSessionFragment.this.conferenceView.setVisibility(View.VISIBLE);

                    break;
                }
            }
        }
    };

    /**
     * Showing starts the slide-in, and the animation listener makes the layout visible. Hiding
     * sets INVISIBLE at once, so the menu keeps its layout space.
     */
    private void showMenu(boolean show) {

        if (show) {
            AVChatSessionFragment.this.menuLayout.startAnimation(right_to_left_animation);
        } else {
            AVChatSessionFragment.this.menuLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void initStatusBar() {

        microphoneStatus = (Button) this.self.findViewById(R.id.microphoneStatus);
        // Only toggles the microphone through the controller. The icons are refreshed later, when
        // the controller or another path posts updateStatusIcons.
        microphoneStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app().onMicrophoneClick();
            }
        });

        this.cameraStatus = (Button) this.self.findViewById(R.id.cameraStatus);
        // Tapping the muted-camera icon unmutes the camera. onCameraUpdated then recomputes
        // cameraState from the session's current camera; it picks MUTE_CAMERA only while the
        // controller still reports the camera muted.
        this.cameraStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AVChatSessionFragment.this.app().muteCamera(false);

                if(AVChatSessionFragment.this.currentRTCSession != null && AVChatSessionFragment.this.currentRTCSession.getMediaStreamManager() != null) {
                    AVChatSessionFragment.this.onCameraUpdated(AVChatSessionFragment.this.currentRTCSession.getMediaStreamManager().getCurrentCameraId());
                }
                // Both icon refreshes run one second later rather than at once.
                mainHandler.postDelayed(updateStatusIcons, 1000);
                mainHandler.postDelayed(updateQualityIcon, 1000);
            }
        });

        this.qualityStatus = (Button) this.self.findViewById(R.id.qualityStatus);
        // Stays hidden until updateQualityIcon runs for the first time.
        this.qualityStatus.setVisibility(View.GONE);

    }

    /**
     * Smaller is better. updateQualityIcon maps 1 to four bars, 2 to three and 3 to two, and any
     * other value, including 0, negatives and 4 or more, to one bar.
     */
    private int currentNetworkQualityLevel = 1;

    /**
     * Makes the icon visible on its first run, then picks the drawable. Example: a quality level
     * of 5 falls to the default case and shows vc_signal_1.
     */
    Runnable updateQualityIcon = new Runnable() {
        @Override
        public void run() {
            if (AVChatSessionFragment.this.qualityStatus != null) {
                int qId = 0;
                switch(AVChatSessionFragment.this.currentNetworkQualityLevel){
                    case 1:{
                        qId = R.drawable.vc_signal_4;
                        break;
                    }
                    case 2:{
                        qId = R.drawable.vc_signal_3;
                        break;
                    }
                    case 3:{
                        qId = R.drawable.vc_signal_2;
                        break;
                    }
                    default: {
                        qId = R.drawable.vc_signal_1;
                        break;
                    }
                }
                AVChatSessionFragment.this.qualityStatus.setVisibility(View.VISIBLE);
                AVChatSessionFragment.this.qualityStatus.setBackgroundResource(qId);
            }
        }
    };

    /**
     * A status icon is visible only while its device is muted. The control buttons mirror the same
     * mute states through their selected flag. Only microphoneStatus is null-checked, and the
     * other views are expected to exist by the time this runs.
     */
    Runnable updateStatusIcons = new Runnable() {
        @Override
        public void run() {
            if (AVChatSessionFragment.this.microphoneStatus != null) {
                AVChatSessionFragment.this.microphoneStatus.setVisibility(AVChatSessionFragment.this.app().isMicMuted() ? View.VISIBLE : View.GONE);
                AVChatSessionFragment.this.cameraStatus.setVisibility(AVChatSessionFragment.this.app().isCameraMuted() ? View.VISIBLE : View.GONE);
                // Re-enables the microphone button each refresh; nothing in this class disables
                // it.
                AVChatSessionFragment.this.microphoneBttn.setEnabled(true);
                AVChatSessionFragment.this.microphoneBttn.setSelected(AVChatSessionFragment.this.app().isMicMuted());
                AVChatSessionFragment.this.cameraBttn.setSelected(AVChatSessionFragment.this.app().isCameraMuted());
            }
        }
    };


    private void initControlBar(View self){
        // Hides the menu first, so the control menu is never visible before the first status
        // change.
        this.showMenu(false);

        this.callbar = self;
        this.menuButton = (Button) self.findViewById(R.id.settingsHeaderButton);

        // Widens the menu button's touch area from its hit rect once it is laid out: 10 px above
        // and below, 20 px left and 10 px right. The parent forwards touches in that area.
        this.menuButton.post(new Runnable() {
            public void run() {
                Rect bounds = new Rect();
                AVChatSessionFragment.this.menuButton.getHitRect(bounds);
                bounds.top -= 10;
                bounds.left -= 20;
                bounds.bottom += 10;
                bounds.right += 10;
                TouchDelegate touchDelegate = new TouchDelegate(bounds, AVChatSessionFragment.this.menuButton);
                ((View) AVChatSessionFragment.this.menuButton.getParent()).setTouchDelegate(touchDelegate);
            }
        });

        this.menuButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                LOG.d(TAG, "settings menu clicked");

                // Toggles the menu: it opens unless it is already visible.
                AVChatSessionFragment.this.showMenu(AVChatSessionFragment.this.menuLayout.getVisibility() != LinearLayout.VISIBLE);
            }
        });

        this.microphoneBttn = (Button) self.findViewById(R.id.microphoneButton);
        this.microphoneBttn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's selected state is not set here. updateStatusIcons sets it from the
                // controller's mute flag.
                app().onMicrophoneClick();
                AVChatSessionFragment.this.showMenu(false);
            }
        });

        Button audioRouteBttn = (Button) self.findViewById(R.id.audioRoutes);
        audioRouteBttn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The route button's image is changed elsewhere, through enableDynamicToggle.
                app().onSwitchAudio();
                AVChatSessionFragment.this.showMenu(false);
            }
        });

        this.cameraBttn = (Button) self.findViewById(R.id.cameraButton);

        // The camera menu is built each time it opens. While the camera is muted, opening it shows
        // no list: it unmutes the camera and closes instead.
        prepareButtonMenu(this.cameraBttn, new ConferenceActivity.MenuList() {

            @Override
            public void fill(View v, ContextMenu menu) {

                try {

                        if(!AVChatSessionFragment.this.app().isCameraMuted()) {
                            menu.setHeaderTitle(R.string.change_camera);

                            // The result is discarded. If no session has been set, this throws and
                            // the catch below leaves the menu with only its title.
                            AVChatSessionFragment.this.currentRTCSession.getMediaStreamManager();
                            String[] cameraList = CameraEnumerationAndroid.getDeviceNames();

                            // Item ids are CameraState values, so a tap switches only when the
                            // tapped id differs from cameraState. Example: cameraState
                            // FRONT_CAMERA (1) and a tap on the back item (0) calls switchCamera.
                            // A tap on the front item does nothing but consume the click.
                            if (isCameraAvailable(CameraState.FRONT_CAMERA, cameraList)) {

                                MenuItem front = menu.add(v.getId(), CameraState.FRONT_CAMERA.getValue(), 0, R.string.front_camera);
                                front.setOnMenuItemClickListener(new CameraMenuClickListener(CameraState.FRONT_CAMERA) {

                                    @Override
                                    public boolean onMenuItemClick(CameraState camera, MenuItem item) {
                                        if (item.getItemId() != AVChatSessionFragment.this.cameraState.getValue()) {
                                            AVChatSessionFragment.this.app().switchCamera();
                                            AVChatSessionFragment.this.cameraBttn.setSelected(false);
                                            AVChatSessionFragment.this.showMenu(false);
                                        }
                                        return true;
                                    }
                                });
                            }
                            if (isCameraAvailable(CameraState.BACK_CAMERA, cameraList)) {

                                MenuItem back = menu.add(v.getId(), CameraState.BACK_CAMERA.getValue(), 0, R.string.back_camera);
                                back.setOnMenuItemClickListener(new CameraMenuClickListener(CameraState.BACK_CAMERA) {

                                    @Override
                                    public boolean onMenuItemClick(CameraState camera, MenuItem item) {
                                        if (item.getItemId() != AVChatSessionFragment.this.cameraState.getValue()) {
                                            AVChatSessionFragment.this.app().switchCamera();
                                            AVChatSessionFragment.this.cameraBttn.setSelected(false);
                                            AVChatSessionFragment.this.showMenu(false);
                                        }
                                        return true;
                                    }
                                });
                            }

                            // The mute item always appears. The listener base passes the negated
                            // mute flag, which this override ignores: it mutes only when
                            // cameraState is not already MUTE_CAMERA.
                            MenuItem item = menu.add(v.getId(), CameraState.MUTE_CAMERA.getValue(), 0, R.string.mute_camera);
                            item.setOnMenuItemClickListener(new MuteCameraMenuClickListener(AVChatSessionFragment.this.app()) {

                                @Override
                                public boolean onMenuItemClick(boolean _status, MenuItem item) {

                                    AVChatSessionFragment.this.showMenu(false);

                                    if (item.getItemId() != AVChatSessionFragment.this.cameraState.getValue()) {
                                        AVChatSessionFragment.this.cameraState = CameraState.MUTE_CAMERA;
                                        AVChatSessionFragment.this.app().muteCamera(true);
                                        AVChatSessionFragment.this.cameraBttn.setSelected(true);
                                        AVChatSessionFragment.this.mainHandler.post(updateStatusIcons);
                                    }
                                    return true;
                                }
                            });

                            // Checks only the first item whose id equals cameraState. If no camera
                            // matched the filters, no item is checked.
                            for (int i = 0; i < menu.size(); i++) {

                                MenuItem mi = menu.getItem(i);

                                if (AVChatSessionFragment.this.cameraState.getValue() == mi.getItemId()) {
                                    mi.setChecked(true);
                                    break;
                                }
                            }

                            boolean exclusiveCheckable = true;
                            // All items were added under the button's id as group, so this makes
                            // them one exclusive, radio-style group.
                            menu.setGroupCheckable(v.getId(), true, exclusiveCheckable);
                        }else {
                            // This branch runs while the camera is muted: opening the menu unmutes
                            // the camera, closes the menu and resets the button and icons.
                            AVChatSessionFragment.this.app().muteCamera(false);
                            menu.close();
                            AVChatSessionFragment.this.cameraBttn.setSelected(false);
                            AVChatSessionFragment.this.mainHandler.post(updateStatusIcons);
                            AVChatSessionFragment.this.showMenu(false);
                        }
                    }catch(Exception err){
                      err.printStackTrace();
                }
            }
        });

        endOfCall = (Button) self.findViewById(R.id.endOfCallButton);
        // Only opens the confirmation popup. The call ends when OK is pressed there.
        endOfCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestExitConference();
            }
        });

        Button resolutionButton = (Button) self.findViewById(R.id.videoResolution);

        // The resolution menu lists every VideoQuality value and marks the active one as checked.
        prepareButtonMenu(resolutionButton, new ConferenceActivity.MenuList() {

            @Override
            public void fill(View _view, ContextMenu menu) {
                try {
                    menu.setHeaderTitle(R.string.resolution);
                    menu.setGroupCheckable(_view.getId(), true, true);

                    // Matching is by label. Any value other than QBGA_VIDEO or VGA_VIDEO maps to
                    // the high label, so every entry with that label is checked when any of them
                    // is active.
                    String activeResolutionName = AVChatSessionFragment.this.toResolutionString(AVChatSessionFragment.this.app().getActiveResolution());

                    for (QBRTCMediaConfig.VideoQuality resolution : QBRTCMediaConfig.VideoQuality.values()) {
                        MenuItem item = menu.add(AVChatSessionFragment.this.toResolutionString(resolution));

                        item.setOnMenuItemClickListener(new ResolutionMenuClickListener(resolution) {

                            @Override
                            public boolean onMenuItemClick(QBRTCMediaConfig.VideoQuality resolution, MenuItem item) {
                                // Returns false, so the menu system continues its normal handling
                                // of the item after this listener.
                                AVChatSessionFragment.this.app().changeResolution(resolution);
                                item.setChecked(true);
                                AVChatSessionFragment.this.showMenu(false);
                                return false;
                            }
                        });

                        if ((item.getTitle().toString()).equals(activeResolutionName)) {
                            item.setChecked(true);
                        }
                        item.setCheckable(true);
                    }
                }catch(Exception err){
                    err.printStackTrace();
                }
            }

        });

        // Schedules the first icon refresh 100 ms later, after both initStatusBar and this method
        // have set up the buttons.
        this.updateUIControls();
    }

    /**
     * Substring match on device names. MUTE_CAMERA is searched as "front". Example: for the names
     * "Camera 0, Facing back" and "Camera 1, Facing front", both directions return true. An empty
     * list returns false.
     */
    private boolean isCameraAvailable(CameraState state,String[] cameraList){
            String direction = (state == CameraState.BACK_CAMERA) ? "back" : "front";
            for(String camName : cameraList){
                if( camName.contains(direction) ) return true;
            }
            return false;
    }

    /**
     * Uses the legacy Camera API's facing field. Any failure to read camera info returns false.
     */
    private boolean isCameraFront(int deviceId) {
        boolean isFront = false;
        Camera.CameraInfo info = null;
        try {
            info = new Camera.CameraInfo();
            Camera.getCameraInfo(deviceId, info);
        } catch(Exception err){
          info = null;
          Log.e(TAG,"getCameraInfo failed on device "+deviceId);
        }
        if(info != null){
            isFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        return isFront;
    }

    /**
     * Attaches the listeners again on each request, then fills and shows the popup. Tapping its
     * background or Cancel hides it with INVISIBLE, and OK starts the exit before hiding it.
     */
    private void requestExitConference() {

        this.popupLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupLayout.setVisibility(LinearLayout.INVISIBLE);
            }
        });
        this.popupCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(LinearLayout.INVISIBLE);
            }
        });
        this.popupOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                doExitConference();

                popupLayout.setVisibility(LinearLayout.INVISIBLE);

            }
        });

        this.popupOkButton.setText(getString(R.string.ALERT_EXIT_EXIT));
        this.popupCancelButton.setText(getString(R.string.ALERT_EXIT_CANCEL));
        this.popupTitleLabel.setText(getString(R.string.ALERT_EXIT_TITLE));
        this.popupMessageLabel.setText(getString(R.string.ALERT_EXIT_MESSAGE));
        this.popupLayout.setVisibility(LinearLayout.VISIBLE);
    }

    private void doExitConference(){
        this.doExitConference(true);
    }

    /**
     * Disables the end-call button so a second tap cannot start another leave. The activity
     * finishes 2500 ms later through doExitActivity. A user exit passes true for clearRoomInfo and
     * a fatal error passes false.
     */
    private void doExitConference(boolean clearRoomInfo){
        this.endOfCall.setEnabled(false);
        app().leaveSession(clearRoomInfo);
        mainHandler.postDelayed(doExitActivity, 2500);
    }

    /**
     * Maps the low and medium qualities to their labels, and every other VideoQuality value to the
     * high label.
     */
    private String toResolutionString(QBRTCMediaConfig.VideoQuality resolution) {

        String str = "";
        if (resolution == QBRTCMediaConfig.VideoQuality.QBGA_VIDEO) {
            str = getString(R.string.RES_LOW);
        } else if (resolution == QBRTCMediaConfig.VideoQuality.VGA_VIDEO) {
            str = getString(R.string.RES_MEDIUM);
        } else {
            str = getString(R.string.RES_HIGH);
        }

        return str;
    }

    /**
     * A plugged headset or the earpiece route shows the speakers icon. Otherwise the headphone
     * icon shows. This needs callbar, so it must follow onCreateView.
     */
    public void enableDynamicToggle(boolean headsetPlugged, boolean isEarpiece) {

        Button audioRoutesBttn = (Button) this.callbar.findViewById(R.id.audioRoutes);

        this.headsetPlugged = headsetPlugged;

        if (headsetPlugged) {
            audioRoutesBttn.setBackgroundResource(R.drawable.vc_speakers_selector);
        } else {

            if (isEarpiece) {
                audioRoutesBttn.setBackgroundResource(R.drawable.vc_speakers_selector);
            } else {
                audioRoutesBttn.setBackgroundResource(R.drawable.vc_headphone_selector);
            }

        }
    }

    public void onResume() {

        try {
            // Registers for controller callbacks each resume. A failure is logged and resume goes
            // on.
            this.app().setControllerListener(this);
        } catch (Exception err) {
            Log.e(TAG, "onResume" + err);
        }

        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        // Clears the controller listener so no further callbacks arrive, then removes the pending
        // finish. Any exception in these steps is swallowed.
        Log.e(TAG,"AVChatSessionFragment.onDestroy()");
        try {
            this.app().setControllerListener(null);
            super.onDestroy();
            this.mainHandler.removeCallbacks(doExitActivity);
        } catch (Exception err) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        this.updateDisplayMetrics();
        this.mainHandler.post(updateVideoViewsLayout);
    }

    public void updateUIControls() {
        try {
            this.mainHandler.postDelayed(updateStatusIcons, 100);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public void onDestroyView() {
        Log.e(TAG,"AVChatSessionFragment.onDestroyView()");
        // Empties the status message layout before the view is released.
        this.callMessageLayout.removeAllViews();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v instanceof Button) {
            Object obj = v.getTag();
            if (obj instanceof ConferenceActivity.MenuList) {
                v.showContextMenu();
            }
        }
    }

    /**
     * Prepares the given Button to show a context menu. The MenuList that builds the menu
     * is stored as the Button's tag.
     */
    private void prepareButtonMenu(Button b, ConferenceActivity.MenuList menuList) {

        // Register onClickListener, which will construct the Menu
        b.setOnClickListener(this);

        // Set as the tag object 'menuList", which will be used to build the whole menu.
        b.setTag(menuList);

        // Register to Activity for Menu callbacks.
        getActivity().registerForContextMenu(b);
    }

    /***** MENU CLICK ******/

    /**
     * abstract class to define a general implementation for Device listeners.
     */
    abstract class DeviceMenuClickListener implements MenuItem.OnMenuItemClickListener {

        /**
         * Stored at construction. The single-argument onMenuItemClick below neither reads it nor
         * calls the two-argument overload.
         */
        private Object device = null;

        DeviceMenuClickListener(Object device) {
            this.device = device;
        }

        public final boolean onMenuItemClick(MenuItem item) {
            return false;
        }

        public abstract boolean onMenuItemClick(Object device, MenuItem item);
    }

    /**
     * Each state's value doubles as the camera menu item id, so BACK_CAMERA, FRONT_CAMERA and
     * MUTE_CAMERA give ids 0, 1 and 2.
     */
    public enum CameraState {

        BACK_CAMERA(0),
        FRONT_CAMERA(1),
        MUTE_CAMERA(2);

        private final int value;

        CameraState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * abstract class defining a general implementation to switch between the different camera types.
     */
    abstract class CameraMenuClickListener implements MenuItem.OnMenuItemClickListener {
        protected CameraState device = null;

        CameraMenuClickListener(CameraState device) {
            this.device = device;
        }

        /**
         * Forwards the camera this listener was built with, so the item id and the camera state
         * reach the override together.
         */
        public final boolean onMenuItemClick(MenuItem item) {
            return onMenuItemClick(device, item);
        }

        public abstract boolean onMenuItemClick(CameraState device, MenuItem item);
    }

    /**
     * abstract class defining a general implementation to select an audio route.
     */
    abstract class AudioRouteMenuClickListener implements MenuItem.OnMenuItemClickListener {
        private Object route = null;

        AudioRouteMenuClickListener(Object route) {
            this.route = route;
        }

        public final boolean onMenuItemClick(MenuItem item) {
            // Forwards the stored route object unchanged to the two-argument handler.
            return onMenuItemClick(route, item);
        }

        public abstract boolean onMenuItemClick(Object route, MenuItem item);
    }

    /**
     * abstract class to mute the camera; passes the toggled mute state to the handler.
     */
    abstract class MuteCameraMenuClickListener implements MenuItem.OnMenuItemClickListener {
        ConferenceController app = null;

        MuteCameraMenuClickListener(ConferenceController app) {
            this.app = app;
        }

        /**
         * Reads the controller's mute flag when the item is tapped and passes its negation.
         */
        public final boolean onMenuItemClick(MenuItem item) {
            return onMenuItemClick(!app.isCameraMuted(), item);
        }

        public abstract boolean onMenuItemClick(boolean isMute, MenuItem item);
    }

    /**
     * abstract class defining a general implementation to switch between screen resolutions.
     */
    abstract class ResolutionMenuClickListener implements MenuItem.OnMenuItemClickListener {
        private QBRTCMediaConfig.VideoQuality resolution = null;

        ResolutionMenuClickListener(QBRTCMediaConfig.VideoQuality resolution) {
            this.resolution = resolution;
        }

        public final boolean onMenuItemClick(MenuItem item) {
            // Passes the quality bound when the item was created, not the item's label.
            return onMenuItemClick(resolution, item);
        }

        public abstract boolean onMenuItemClick(QBRTCMediaConfig.VideoQuality res, MenuItem item);
    }

    /**
     * a callback from the controller once an audio device has been changed.
     *
     * @param data        the previous selected AudioDevice.
     * @param audioDevice the new Audio Device
     */
    protected void onAudioRouteChangedEvent(Object data, Object audioDevice) {
        // Only the new device is forwarded; the previous one is not used.
        updateRouteButtonImage(audioDevice);
    }

    /**
     * Looks up the audio route button; its image is not changed here.
     *
     * @param audioDevice
     */
    private void updateRouteButtonImage(Object audioDevice) {
        try {

            Button buttonAudioRoutes = (Button) this.callbar.findViewById(R.id.audioRoutes);

        }catch(Exception err){
            err.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back press shows the same exit confirmation as the end-call button.
        this.requestExitConference();
        return false;
    }

    @Override
    public void onNetworkQualityChanged(int newQuality) {
        // Stored first so updateQualityIcon reads the new level when it runs.
        this.currentNetworkQualityLevel = newQuality;
        this.mainHandler.post(updateQualityIcon);
    }

    @Override
    public void onViewClicked(View v) {
        // Any click reported by the controller's view closes the control menu.
        this.showMenu(false);
    }

    Runnable doHideMessage = new Runnable() {
        @Override
        public void run() {
            // GONE, so the message bar gives up its layout space.
            AVChatSessionFragment.this.callMessageLayout.setVisibility(LinearLayout.GONE);
        }
    };

    Runnable doShowMessage = new Runnable() {
        @Override
        public void run() {
            // Reads the latest message at run time. Two quick showStatusMessage calls both display
            // the second text.
            AVChatSessionFragment.this.callMessageLabel.setText(AVChatSessionFragment.this.currentStatusMessage);
            AVChatSessionFragment.this.callMessageLayout.setVisibility(LinearLayout.VISIBLE);
        }
    };

    @Override
    public void showStatusMessage(String message) {
        Log.e(TAG,"AVChatSessionFragment.showStatusMessage()");
        // Stored before posting so doShowMessage reads this text when it runs.
        this.currentStatusMessage = message;
        this.mainHandler.post(doShowMessage);
    }

    @Override
    public void hideStatusMessage() {
        Log.e(TAG,"AVChatSessionFragment.hideStatusMessage()");
        // Posted, so it runs after any show already queued on the handler.
        this.mainHandler.post(doHideMessage);
    }

    Runnable doShowErrorMessage = new Runnable() {
        @Override
        public void run() {
            // Uses the activity captured in onCreateView. The message is read when this runs, so a
            // later showErrorMessage posted before it overwrites the text. OK leaves the
            // conference once any error has been fatal, and keeps room info.
            new AlertDialog.Builder(AVChatSessionFragment.this.dialogContext).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Error").setMessage(AVChatSessionFragment.this.currentErrorMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(errorWasFatal) {
                                AVChatSessionFragment.this.doExitConference(false);
                            }
                        }
                    }).show();
        }
    };

    @Override
    public void showErrorMessage(String errorMessage){
        // Defaults to non-fatal, which keeps errorWasFatal at its current value.
        this.showErrorMessage(errorMessage,false);
    }

    @Override
    public void showErrorMessage(String errorMessage, boolean isFatalError) {
        Log.e(TAG,"AVChatSessionFragment.showStatusMessage()");
        this.currentErrorMessage = errorMessage;
        // Sticky OR: after showErrorMessage("a", true) and then showErrorMessage("b", false),
        // pressing OK on b's dialog still exits.
        errorWasFatal = errorWasFatal || isFatalError;
        this.mainHandler.post(doShowErrorMessage);
    }
}
