/*
 * Lays out a conference's video tiles: one preview tile kept in a FrameLayout, plus a list of
 * participant tiles, each an inflated item view with a name label, an avatar and a no-video
 * message. Display metrics and the content view's top give a client size. A global layout listener
 * sets that size once, and a configuration change sets it again. onResize then stretches the
 * preview layout's first child to that size less a header dimension. Calls that name a user go to
 * the preview tile when the id matches previewUserId, otherwise to the first list item with that
 * id, and clicks on any tile are forwarded to an optional listener.
 */
package es.valvonex.paciente.video.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;

import es.valvonex.paciente.R;
import es.valvonex.paciente.video.ConferenceController;

import java.util.LinkedList;
import java.util.List;

public class ConferenceViewController implements View.OnClickListener {

    private static final int COLUMNS_NUMBER = 2;

    public static final String TAG = "ConferenceViewController";
    private int clientWidth;
    private int clientHeight;

    private ConferenceController application = null;
    // Contenedor de elementos de video
    private QBRTCSurfaceView conferenceView = null;
    /**
     * Participant tiles in insertion order; the preview tile is held apart and is not added to
     * this list.
     */
    private List<VideoViewItem> items = new LinkedList<>();
    private LayoutInflater inflater = null;
    private VideoViewItem previewVideoItem;
    /**
     * Compared against incoming user ids to send message calls to the preview tile instead of the
     * list.
     */
    private String previewUserId;
    private boolean isFullScreenMode = false;
    private View clickedView = null;
    /**
     * Stops the global layout listener from overwriting the client size after its first run.
     */
    private boolean isMeasured = false;
    private int contentViewTop;
    private int contentViewBottom = 0;
    private DisplayMetrics displayMetrics = null;
    private Handler mainHandler = null;
    private FrameLayout previewLayout;

    private ConferenceViewControllerListener listener;


    public ConferenceViewController(View view, Context context, ConferenceController application) {
        this.conferenceView = (QBRTCSurfaceView)view.findViewById(R.id.conference_view);
        this.previewLayout = (FrameLayout)view.findViewById(R.id.call_preview_layout);
        this.inflater = LayoutInflater.from(context);
        this.application = application;
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Tomamos algunos datos iniciales
        this.contentViewTop = ((Activity)application.getContext()).getWindow().findViewById(android.R.id.content).getTop();

        this.displayMetrics = new DisplayMetrics();
        ((Activity)application.getContext()).getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        // Removed again in onDestroyFragment; only its first callback sets the client size.
        this.conferenceView.getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener);
    }

    public void setClientSize(int width, int height){
        this.clientWidth = width;
        this.clientHeight = height;
    }

    public View getConferenceView() {
        return this.conferenceView;
    }

    @SuppressLint("NewApi")
    public void onDestroyFragment() {

        for(VideoViewItem item: this.items) {
        }
        this.items.clear();
        this.previewLayout.removeAllViews();
        // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older platforms use the
        // earlier removeGlobalOnLayoutListener name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.conferenceView.getViewTreeObserver().removeOnGlobalLayoutListener(this.globalLayoutListener);
        } else {
            this.conferenceView.getViewTreeObserver().removeGlobalOnLayoutListener(this.globalLayoutListener);
        }
    }

    @SuppressLint("NewApi")
    public void addParticipantPreview(String userId, String userData) {
        this.previewVideoItem = new VideoViewItem(userId, userData);
        this.previewUserId = userId;
        // The first preview size is a third of the display each way, e.g. 1080 by 1920 pixels
        // gives 360 by 640; the onResize call below then replaces this width and height with the
        // client size.
        int previewWidth = this.displayMetrics.widthPixels / 3;
        int previewHeight = this.displayMetrics.heightPixels / 3;

        // Clearing first keeps the preview as the only child, which customChildResize relies on
        // when it reads child 0.
        this.previewLayout.removeAllViews();
        this.previewVideoItem.view.setOnClickListener(this);
        this.previewLayout.addView(this.previewVideoItem.view, previewWidth, previewHeight);

        this.previewVideoItem.showVideo();
        this.onResize();
    }

    private ContextThemeWrapper getActivity() {
        return null;
    }

    public void addParticipant(String userId, String userData) {
        VideoViewItem item = new VideoViewItem(userId, userData);
        items.add(item);
        item.view.setOnClickListener(this);
        if(userId.isEmpty()) {
        }
        item.showVideo();
        // onResize resizes only the preview layout's first child, not the tile just added.
        this.onResize();
    }

    public void removeParticipant(String userId) {
        VideoViewItem item = this.findItem(userId);
        if(item != null) {
            this.items.remove(item);
            // Full-screen mode ends when the removed tile was the clicked one; onResize runs even
            // when no item matched.
            if(item.view == this.clickedView) {
                this.isFullScreenMode = false;
            }
        }
        this.onResize();
    }

    public void showNoVideoMessage(String userId) {

        // The preview id is checked first, so a preview user who is also in the list gets the
        // message only on the preview tile.
        if(TextUtils.equals(userId, this.previewUserId)) {
            this.previewVideoItem.showNoVideoMessage();
        }
        else {
            VideoViewItem item = this.findItem(userId);
            if(item != null) {
                item.showNoVideoMessage();
            }
        }
    }

    public void hideNoVideoMessage(String userId) {

        if(TextUtils.equals(userId, this.previewUserId)) {
            this.previewVideoItem.hideNoVideoMessage();
        }
        else {
            VideoViewItem item = this.findItem(userId);
            if(item != null) {
                item.hideNoVideoMessage();
            }
        }
    }

    public void showAvatar(String userId) {

        // Unlike the message calls, the avatar calls look only in the participant list, so the
        // preview tile's avatar is not toggled here.
        VideoViewItem item = this.findItem(userId);
        if(item != null) {
            item.showAvatar();
        }
    }

    public void hideAvatar(String userId) {

        VideoViewItem item = this.findItem(userId);
        if(item != null) {
            item.hideAvatar();
        }
    }

    /**
     * Linear search that returns the first tile whose id equals the argument, or null when none
     * does; callers skip null.
     */
    private VideoViewItem findItem(String userId) {
        for (VideoViewItem item : this.items) {
            if (item.userId.equals(userId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Tile for one user; as an inner class it reads the controller's application settings and
     * inflater, so it can only be built after the controller's constructor has set them.
     */
    public class VideoViewItem {

        private View view = null;
        private TextView displayNameTextView = null;
        private TextView noVideoMessage = null;
        private ImageView avatarImageView = null;
        private final String userData;
        private final String userId;

        public VideoViewItem(String userId, String userData) {

            this.userId = userId;
            this.userData = userData;

            String useCustomRender = application.getSettings().get("use_custom_render");
            // Boolean.valueOf treats null and any text other than "true" (ignoring case) as false,
            // so a missing setting counts as off.
            if(useCustomRender == null || !Boolean.valueOf(useCustomRender)) {

                String videoModeValue = application.getSettings().get("video_mode_key");
                boolean videoOrientationLock = Boolean.valueOf(application.getSettings().get("video_orientation_lock"));
                boolean videoOrientationAnim = Boolean.valueOf(application.getSettings().get("video_orientation_anim"));
            }

            // Inflated with no parent, so the tile gets its layout params when a container adds
            // it.
            this.view = inflater.inflate(R.layout.vc_video_item, null);
            this.displayNameTextView = (TextView)this.view.findViewById(R.id.display_name_text_view);

            this.avatarImageView = (ImageView)this.view.findViewById(R.id.avatar_image_view);

            this.noVideoMessage = (TextView)this.view.findViewById(R.id.no_video_message);

            this.setDisplayName(this.userData);
        }

        public void showVideo() {
        }

        public void setVideoRenderStateChangeListener(Object videoTrack) {
        }

        public void setVideoRenderStateChangeListener(Object videoTrack, Object opponentVideoViewListener) {
        }

        public void showAvatar() {
            this.avatarImageView.setVisibility(View.VISIBLE);

            // Only the avatar's parent is used, so the name and message views must share it; each
            // bringChildToFront lifts a view above the others, leaving the message on top, then
            // the name, then the avatar.
            ViewGroup vg = (ViewGroup)this.avatarImageView.getParent();
            vg.bringChildToFront(this.avatarImageView);
            vg.bringChildToFront(this.displayNameTextView);
            vg.bringChildToFront(this.noVideoMessage);

            this.displayNameTextView.setVisibility(View.INVISIBLE);
            this.avatarImageView.invalidate();
        }

        public void hideAvatar() {
            this.avatarImageView.setVisibility(View.INVISIBLE);
        }

        public void setDisplayName(String displayName) {
            this.displayNameTextView.setText(displayName);
            // The label is hidden every time its text is set, including at construction, and no
            // shown path makes it visible again.
            this.displayNameTextView.setVisibility(View.INVISIBLE);
        }

        public void showNoVideoMessage() {

            this.noVideoMessage.setVisibility(View.VISIBLE);

            ViewGroup vg = (ViewGroup)this.noVideoMessage.getParent();
            // Raised above its siblings so the avatar or name does not cover it.
            vg.bringChildToFront(this.noVideoMessage);
        }

        public void hideNoVideoMessage() {
            this.noVideoMessage.setVisibility(View.INVISIBLE);
        }
    }

    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Every layout pass calls this, but only the first sets the size; e.g. a 1920 pixel
            // tall display with a content top of 63 gives a client height of 1857.
            if (isMeasured == false) {
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels - contentViewTop;

                setClientSize(width, height);
                isMeasured = true;
            }
        }
    };

    private void customChildResize() {

        // Header height in pixels from a dimension resource, taken off the client height below.
        int actionBarHeight = (int)this.application.getContext().getResources().getDimension(R.dimen.vc_header_height);

        // Precondition: the preview layout must already hold a child, as added by
        // addParticipantPreview.
        View previewView = this.previewLayout.getChildAt(0);

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)previewView.getLayoutParams();
        if(p == null) {
            p = new FrameLayout.LayoutParams(clientWidth, clientHeight);
        };

        // The tile is made 6 pixels larger than the client area in each direction; e.g. a client
        // of 1080 by 1857 with a 150 pixel header gives 1086 by 1713.
        p.width = this.clientWidth + 6;
        p.height = this.clientHeight - actionBarHeight + 6;

        previewView.setLayoutParams(p);
    }

    public void onResize() {

        // With visibleItems fixed at 1 the branch always runs, so every resize reaches
        // customChildResize.
        int visibleItems = 1;

        if(visibleItems < 3) {
            this.customChildResize();
        }

    }

    public void onConfigurationChanged() {

        // This local copy shadows the field, so the field keeps its constructor value.
        int contentViewTop = ((Activity)this.application.getContext()).getWindow().findViewById(android.R.id.content).getTop();
        ((Activity)this.application.getContext()).getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels - contentViewTop;
        // Set directly, ignoring isMeasured, so a rotation updates the size after the layout
        // listener has stopped.
        this.setClientSize(width, height);
        this.onResize();
    }

    /**
     * The preview and participant tiles both register this controller; with no listener set,
     * clicks are dropped.
     */
    public void onClick(View view) {
        if(this.listener != null) {
            this.listener.onViewClicked(view);
        }
    }

    public interface ConferenceViewControllerListener {
        public void onViewClicked(View view);
    }

    /**
     * Replaces any earlier listener; passing null stops clicks from being forwarded.
     */
    public void setListener(ConferenceViewControllerListener listener) {
        this.listener = listener;
    }
}
