/*
 * A LinearLayout that inflates a subclass-chosen layout with four audio-output buttons, keeps
 * their enabled and selected states in step with the shared headphones controller, and writes the
 * user's choice back to it. Construction runs initialise(), which inflates and wires the buttons;
 * the host then calls onResumeView() and onPauseView() in pairs. While resumed, headphone state
 * reaches adjustSoundConfig() from a broadcast receiver and from a task reposted every INTERVAL
 * milliseconds. Clicks update the controller, the selection and the ConfigurationViewListener.
 */
package com.obnotor.zplus.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.controller.ZPlusHeadphonesController;
import com.obnotor.zplus.receiver.HeadphoneBroadcastReceiver;

public class ConfigurationView extends LinearLayout implements View.OnClickListener {

    protected final static String DEBUG_TAG = ConfigurationView.class.getSimpleName();
    private final static int INTERVAL = 500; //check headphone status every 1/2 second for updates
    private ConfigurationViewListener _configurationViewListener;
    protected ZPlusHeadphonesController _headphonesController;

    protected Context _context;
    /**
     * Layout inflated by initialise(); subclasses assign it in their initialise() override before
     * calling this class's version, since the constructors call initialise() before any subclass
     * constructor body runs.
     */
    protected int _layoutResourceId;
    protected LinearLayout _headphonesButtonLayout;
    protected Space _headphonesButtonLayoutSpacer;
    protected Button _onEarButton;
    protected Button _overEarButton;
    protected Button _inEarButton;
    protected Button _phoneButton;

    public interface ConfigurationViewListener {
        public abstract void onConfigurationSelected(int selection);
    }

    public void setConfigurationViewListener(ConfigurationViewListener configurationViewListener){
        _configurationViewListener = configurationViewListener;
    }

    public ConfigurationView(Context context) {
		super(context);
        _context = context;
        initialise();
    }

    public ConfigurationView(Context context, AttributeSet attrs) {
		super(context, attrs);
        _context = context;
        initialise();
    }

    public ConfigurationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        _context = context;
        initialise();
    }

    protected void initialise(){
        // Taken from the application object, so every ConfigurationView shares one controller and
        // its stored headphone type.
        _headphonesController = ZPlusApplication.getZPlusApplication().getHeadphonesController();
        LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Setup layout
        inflater.inflate(_layoutResourceId, this, true);

        // The inflated layout must contain all four button ids, since each lookup is followed at
        // once by setOnClickListener on the result.
        _headphonesButtonLayout = (LinearLayout)findViewById(R.id.headphonesButtonLayout);
        _headphonesButtonLayoutSpacer = (Space)findViewById(R.id.headphonesButtonsLayoutSpacer);
        _onEarButton = (Button)findViewById(R.id.buttonAudioOutOnEar);
        _onEarButton.setOnClickListener(this);
        _overEarButton = (Button)findViewById(R.id.buttonAudioOutOverEar);
        _overEarButton.setOnClickListener(this);
        _inEarButton = (Button)findViewById(R.id.buttonAudioOutEarBuds);
        _inEarButton.setOnClickListener(this);
        _phoneButton = (Button)findViewById(R.id.buttonAudioOutPhone);
        _phoneButton.setOnClickListener(this);
    }

    /**
     * Registered only between onResumeView() and onPauseView(); it reads the connection flag from
     * the broadcast's extras.
     */
    private BroadcastReceiver _headphoneChangeBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION)){
                //Get headphone status from intent and adjust button states
                Bundle bundle = intent.getExtras();
                // The extra is cast to Boolean and unboxed inside adjustSoundConfig(), so the
                // sender must put a boolean under this key.
                adjustSoundConfig((Boolean)bundle.get("headphonesConnected"));
            }
        }
    };

    //Minimal handler to periodically check whether headphones are available and adjust buttons accordingly
    Handler m_handler = new Handler();
    private Boolean _kill = false;
    Runnable m_handlerTask = new Runnable()
    {
        @Override
        public void run()
        {
            if(!_kill){
                // Polling only re-applies state while the controller reports headphones connected;
                // a false reading is left to the broadcast receiver and onResumeView().
                if(_headphonesController.getHeadphonesConnected()){
                    adjustSoundConfig(_headphonesController.getHeadphonesConnected());
                }
                // Reposts itself, giving one run every 500 ms on the thread whose looper m_handler
                // was created on.
                m_handler.postDelayed(m_handlerTask, INTERVAL);
            }
        }
    };

    private void startRepeatingTask() {
        _kill = false;
        m_handlerTask.run();
    }

    private void stopRepeatingTask() {
        _kill = true;
        m_handler.removeCallbacks(m_handlerTask);
        // Passing null clears every pending callback and message on this handler, not just
        // m_handlerTask.
        m_handler.removeCallbacksAndMessages(null);
    }

    /**
     * Applies the current state at once, so the buttons are right before the first broadcast or
     * poll arrives.
     */
    public void onResumeView(){
        //Check if headphones connected and adjust button states accordingly
        adjustSoundConfig(_headphonesController.getHeadphonesConnected());
        //Register broadcast receiver for Headphones
        _context.registerReceiver(_headphoneChangeBroadcastReceiver, new IntentFilter(HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION));
        //Check headphone changes every 0.5 second
        startRepeatingTask();
    }

    /**
     * Must follow a matching onResumeView(), because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public void onPauseView(){
        //UnRegister broadcast receiver for Headphones
        _context.unregisterReceiver(_headphoneChangeBroadcastReceiver);
        stopRepeatingTask();
    }

    @Override
    public void onClick(View view) {
        //Reset all buttons
        resetSoundConfigButtons();

        //Headphone types: 0 = phone, 1 = on ear, 2 = over ear, 3 = ear buds
        switch (view.getId()) {
            // Example: tapping the ear-buds button stores HEADPHONE_TYPE_EARBUDS, then only that
            // button is selected and the listener gets the type read back from the controller.
            case R.id.buttonAudioOutEarBuds:
                _headphonesController.setHeadphoneType(ZPlusHeadphonesController.HEADPHONE_TYPE_EARBUDS);
                break;
            case R.id.buttonAudioOutOnEar:
                _headphonesController.setHeadphoneType(ZPlusHeadphonesController.HEADPHONE_TYPE_ONEAR);
                break;
            case R.id.buttonAudioOutOverEar:
                _headphonesController.setHeadphoneType(ZPlusHeadphonesController.HEADPHONE_TYPE_OVEREAR);
                break;
            case R.id.buttonAudioOutPhone:
                _headphonesController.setHeadphoneType(ZPlusHeadphonesController.HEADPHONE_TYPE_NONE);
                break;
            default:
                break;
        }

        // The clicked view is looked up again by id; only the four buttons have this listener, so
        // the cast holds.
        Button clickedButton = (Button)findViewById(view.getId());
        //Mark the clicked button as selected
        clickedButton.setSelected(true);
        //Notify listener that a configuration has been selected
        _configurationViewListener.onConfigurationSelected(_headphonesController.getHeadphoneType());
        Log.d(DEBUG_TAG, "onClick ");
    }

    //Sets buttons to pressed off state before selected button pressed state is set
    protected void resetSoundConfigButtons(){
        _onEarButton.setSelected(false);
        _overEarButton.setSelected(false);
        _inEarButton.setSelected(false);
        _phoneButton.setSelected(false);
    }

    /**
     * The phone button stays enabled whatever the connection state, so phone output is always
     * selectable; the three headphone buttons follow the flag.
     */
    protected void adjustSoundConfig(Boolean headphonesConnected){

        _onEarButton.setEnabled(headphonesConnected);
        _overEarButton.setEnabled(headphonesConnected);
        _inEarButton.setEnabled(headphonesConnected);

        setSelectedButton();

    }

    protected void setSelectedButton(){
        // Marks the button matching the controller's stored type and clears nothing; a type equal
        // to none of the four constants leaves the selection as it was.
        if (_headphonesController.getHeadphoneType() == ZPlusHeadphonesController.HEADPHONE_TYPE_NONE)
            _phoneButton.setSelected(true);
        else if (_headphonesController.getHeadphoneType() == ZPlusHeadphonesController.HEADPHONE_TYPE_ONEAR)
            _onEarButton.setSelected(true);
        else if (_headphonesController.getHeadphoneType() == ZPlusHeadphonesController.HEADPHONE_TYPE_OVEREAR)
            _overEarButton.setSelected(true);
        else if (_headphonesController.getHeadphoneType() == ZPlusHeadphonesController.HEADPHONE_TYPE_EARBUDS)
            _inEarButton.setSelected(true);
    }
}
