/*
 * QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt):
 * the call's audio route, switched on the device's AudioManager between speaker and earpiece.
 * No wired headset is watched here.
 */
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.media.AudioManager;

public class AppRTCAudioManager {
    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
    }

    public interface OnAudioManagerStateListener {
        void onAudioChangedState(AudioDevice audioDevice);
    }

    public interface OnWiredHeadsetStateListener {
        void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone);
    }

    private final AudioManager audioManager;
    private final OnAudioManagerStateListener listener;
    private AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice selectedAudioDevice;

    private AppRTCAudioManager(Context context, OnAudioManagerStateListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public static AppRTCAudioManager create(Context context, OnAudioManagerStateListener listener) {
        return new AppRTCAudioManager(context, listener);
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        defaultAudioDevice = device;
    }

    public void setOnWiredHeadsetStateListener(OnWiredHeadsetStateListener listener) {
    }

    public void init() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setAudioDevice(defaultAudioDevice);
    }

    public void setAudioDevice(AudioDevice device) {
        selectedAudioDevice = device;
        // Only the speakerphone flag is switched: WIRED_HEADSET and EARPIECE both just turn it
        // off, and the listener hears the choice at once.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        listener.onAudioChangedState(device);
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }
}
