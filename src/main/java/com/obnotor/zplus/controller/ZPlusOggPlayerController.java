/*
 * Java side of a native Ogg player. When the class loads it loads the JNI library. The constructor
 * hands this object to native code, creates the engine and a buffer-queue player, then builds a
 * headphone EQ from a bundled JSON asset. Playback calls go straight to native methods.
 * handleEndOfFile posts to a Handler, so the completion listener runs on the thread that
 * constructed this controller.
 */
package com.obnotor.zplus.controller;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ZPlusOggPlayerController {
    private static final String DEBUG_TAG = "ZPlusOggPlayerController";


    // load native library
    static {
        // Runs once, when the class is first used; a missing library throws UnsatisfiedLinkError
        // there.
        System.loadLibrary("ZPlusOggPlayer-jni");
    }

    // native functions
    private native void createEngine();
    private native void createBufferQueueAudioPlayer();
    private native void setJavaThis();
    public native int loadOggFile(String path);
    public native void play();
    public native void pause();
    public native boolean isPlaying();
    public native void seek(float position);
    public native float getProgress();
    private native int createHeadPhoneEQ(String jsonStr, String headphoneModel);

    public native int setHeadphoneModel(String headphoneModel);
    private native void setShouldUse44k(boolean useNative44k);
    public native void enableEQ(boolean enable);
    public native boolean isEQEnabled();

    private Context _context;


    final Runnable onCompletionRunnable = new Runnable() {
        @Override
        public void run() {

                // The listener is read when the runnable runs, not when it was posted. If none is
                // set, completion is dropped.
                if(_onCompletionListener != null) {
                    _onCompletionListener.onCompletion(ZPlusOggPlayerController.this);
                }
        }

    };

    public ZPlusOggPlayerController(Context context, String headphoneModelName) {
        _context = context;
        setJavaThis();

        // Only a device whose model matches "Nexus 7" (any case) turns the 44k setting on. This
        // happens before createEngine runs.
        if(Build.MODEL.equalsIgnoreCase("Nexus 7")) {
            setShouldUse44k(true);
        }
        createEngine();
        createBufferQueueAudioPlayer();

        String json = parseHeadphoneConfig();
        // Without the JSON the EQ is not created, but the player is still built.
        if(json == null) {
            Log.e(DEBUG_TAG, "can't parse headphone config");
        }else {
            // The native return code is only logged.
            int ret = createHeadPhoneEQ(json, headphoneModelName);
            Log.i(DEBUG_TAG, "createHeadPhoneEQ: " + ret );
        }
    }

    /**
     * Field initializers run on the constructing thread, so that thread must have a Looper, or the
     * Handler constructor throws.
     */
    private final Handler _handler = new Handler();

    public interface OnCompletionOggListener {
        void onCompletion(ZPlusOggPlayerController mp);

    }

    private OnCompletionOggListener _onCompletionListener = null;

    public OnCompletionOggListener getOnCompletionListener() {
        return _onCompletionListener;
    }

    public void setOnCompletionListener(OnCompletionOggListener _onCompletionListener) {
        this._onCompletionListener = _onCompletionListener;
    }



    private String parseHeadphoneConfig() {
        String json;
        try {
            InputStream is = _context.getAssets().open("HeadphoneEQ/Headphone.json");
            // The buffer is sized from available() and filled by a single read. Any IOException
            // makes this return null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public void handleEndOfFile() {
        // Posting instead of calling directly means the listener runs on the handler's thread,
        // whichever thread calls this.
        _handler.post(onCompletionRunnable);
    }
}
