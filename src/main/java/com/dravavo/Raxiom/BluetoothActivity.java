/*
 * Drives a Bluetooth serial link to a remote device that has four outputs, each with a power
 * switch, a strobe switch and a slider, and shows the device's reported state on portrait,
 * landscape, setup and help screens. A link is opened either by tapping a bonded device in the
 * list or automatically when discovery finds a bonded device named "Trigger". In both cases a
 * worker thread connects the socket, stores its output in BOutStream and starts bluetoothMsgThread
 * with the input stream and bluetoothMessageHandle, whose 0x1234 messages feed show_result.
 * MyThread ticks every 500 ms: it writes 0xde and posts to statehandler, which runs connect_state
 * to blink the scan icon or switch the header between Connected and Connect, depending on whether
 * a frame arrived since the last tick. Switches and sliders write single command bytes, but the
 * on/off images and flags change only when the next status frame arrives, and setup_en pauses the
 * ticks and status updates while the setup or help screen is up.
 */
package com.dravavo.Raxiom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavo.Raxiom.base.BluetoothManagerListener;
import com.dravavo.Raxiom.base.MBluetoothManager;
import com.dravavo.trigger.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * State is held in fields shared by the UI thread, MyThread and the short-lived connect threads.
 * View fields such as powerT1 and seek1 are looked up again after each setContentView, so a
 * reference is valid only for the layout that was showing when it was last assigned.
 */
@SuppressLint("ResourceAsColor")
public class BluetoothActivity extends BaseMenuActivity {

    /**
     * Created in init with a BluetoothListener. onCreate starts MyThread only after init, so the
     * periodic connect_state call, which asks this manager whether Bluetooth is enabled, never
     * finds it null.
     */
    private MBluetoothManager bluetoothM = null;
    /**
     * The one socket field used by every connect path. dealOnClick, searchNewDevice, sendText and
     * sendPicture each overwrite it, and cancelconnect closes whatever it holds at that moment, so
     * opening a new link either closes the previous socket or drops the reference to it.
     */
    private BluetoothSocket connectServerSocket = null;

    /**
     * Request code that onActivityResult matches in order to pass the returned item's Uri to
     * sendPicture.
     */
    private final int SEND_IMAGE_REQUEST_CODE = 200;

    /**
     * Item ids for the options menu that createMenu builds and that menuItemSelected dispatches
     * on, so each value must differ from the others.
     */
    private final int MENU_OPEN = 1;
    private final int MENU_CLOSE = 2;
    private final int MENU_DISCOVERY = 3;
    private final int MENU_SEARCH = 4;
    private final int MENU_SEND = 5;

    /**
     * Created in init and shown as non-cancelable by the open and close menu items. The
     * bluetoothOn and bluetoothOff callbacks dismiss it, and onActivityResult dismisses it when
     * request 0 returns without RESULT_OK.
     */
    private ProgressDialog dialog = null;

    /**
     * Backs the device list: row i of doAdapter's output is element i here, which is why
     * dealOnClick and the long-click handler index it by list position. Refreshes replace the list
     * object with bluetoothM.getBondDevices() and fall back to a new empty list when that returns
     * null, so the field is not null after init.
     */
    private List<BluetoothDevice> searchedDevices = new ArrayList<BluetoothDevice>();

    private TextView AACNAME1, AACNAME2, AACNAME3, AACNAME4;
    private EditText AAC1Name, AAC2Name, AAC3Name, AAC4Name;
    private ImageButton powerT1, powerT2, powerT3, powerT4, ImageButtonmain,
            ImageButtonsave, ImageButtonsetup, ImageButtonscanning, ImageButtontap;

    private ImageButton powerT12, powerT22, powerT32, powerT42;
    /**
     * Last on/off state of each output, decoded by show_result from status byte 1. The switch
     * handlers read these flags to choose which of their two command bytes to send, so a status
     * frame must refresh a flag before a second tap sends the opposite code.
     */
    private boolean led1onoff = false, led2onoff = false, led3onoff = false, led4onoff = false;
    /**
     * setup_en is true while the setup or help screen is shown. It stops MyThread from writing,
     * keeps status frames and connection ticks away from views that are not in that layout, and
     * makes set_btn_status return early. port_land picks LAND ids over PORT ids, and landinit and
     * portinit set it.
     */
    private boolean setup_en = false, port_land = false;
    /**
     * Strobe counterparts of the led on/off flags, decoded from bits 0x10 to 0x80 of status byte
     * 1.
     */
    private boolean led1strobe = false, led2strobe = false, led3strobe = false, led4strobe = false;
    private SeekBar seek1, seek2, seek3, seek4;
    /**
     * Output stream of the current control socket, null until a connect thread succeeds. The UI
     * thread writes to it from the switches and sliders, and MyThread writes to it as well. Before
     * a connection each write throws a NullPointerException, and the surrounding catch absorbs it.
     */
    private OutputStream BOutStream;

    private TextView myTextView;

    /**
     * show_result flips LEDstate once per status frame, and connect_state keeps the last value it
     * saw in LEDstatebuf. A difference between the two on a tick counts as a live link. An even
     * number of frames between two ticks leaves them equal, which looks the same as no frame.
     */
    private boolean LEDstate = false, LEDstatebuf = false;
    /**
     * The Go button sets scan_state, and searchNewDevice clears it when it connects. connect_state
     * here is the field, not the method of the same name, and it is set at that connect. portinit
     * and landinit read both fields to pick the header look. scanning makes connect_state blink
     * the scan icon and is cleared by a status frame, the end of discovery, a successful
     * initServer, a connect, or ten ticks with Bluetooth off. connectbox is the blink phase.
     */
    private boolean scan_state = false, connect_state = false, scanning = false, connectbox = false;
    private int function = 0;
    /**
     * Tick counters for connect_state, where each tick is 500 ms. time_out counts ticks without a
     * new frame and trips at 5, which is 2.5 s. scantime_out counts ticks with Bluetooth off.
     */
    private int time_out = 0, scantime_out = 0;
    /**
     * Holds the last status frame. Byte 1 is the bitmask of switch states, byte 2 must equal 0x33
     * for that bitmask to be applied, and byte 3 equal to 0x11 enables the switches.
     */
    private byte[] StateBuffer = new byte[4];
    /**
     * Each slider sends one byte per progress change, offset so the four sliders use separate
     * bands of one byte range. For progress 0 to 51, seek1 sends 51 down to 0, seek2 103 to 52,
     * seek3 155 to 104 and seek4 207 to 156. OutputStream.write(int) keeps only the low 8 bits, so
     * progress above 51 on seek1 wraps: 52 gives -1, which goes out as 0xff.
     */
    private SeekBar.OnSeekBarChangeListener seek1Listener = new SeekBar.OnSeekBarChangeListener() {
        //跟踪当前进度
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                // Example: progress 20 sends 31. The slider starts at 51, which maps to 0, but
                // bottonctl sets that value before it attaches this listener, so the reset sends
                // nothing.
                BOutStream.write(51 - progress);
            } catch (Exception e) {
                // A failed write is only logged and is not retried, so the byte for this progress
                // value is lost until the slider moves again.
                e.printStackTrace();
            }

        }

        //单击(触碰)滑动条
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        //放开滑动条
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };
    /**
     * Same scheme as seek1Listener shifted up by 52: progress 0 sends 103 and progress 51 sends
     * 52.
     */
    private SeekBar.OnSeekBarChangeListener seek2Listener = new SeekBar.OnSeekBarChangeListener() {

        //跟踪当前进度
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                BOutStream.write(103 - progress);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        //单击(触碰)滑动条
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        //放开滑动条
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };
    /**
     * Shifted up by 104: progress 0 sends 155 and progress 51 sends 104.
     */
    private SeekBar.OnSeekBarChangeListener seek3Listener = new SeekBar.OnSeekBarChangeListener() {

        //跟踪当前进度
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                BOutStream.write(155 - progress);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        //单击(触碰)滑动条
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        //放开滑动条
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };
    /**
     * Shifted up by 156: progress 0 sends 207 and progress 51 sends 156, the top band of the four.
     */
    private SeekBar.OnSeekBarChangeListener seek4Listener = new SeekBar.OnSeekBarChangeListener() {

        //跟踪当前进度
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                BOutStream.write(207 - progress);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        //单击(触碰)滑动条
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        //放开滑动条
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };
    /**
     * Buffered data view of the control socket's input, handed to bluetoothMsgThread at connect
     * time.
     */
    DataInputStream mmInStream;
    /**
     * Reader for the current link. Each connect path assigns a new thread here and starts it.
     */
    bluetoothMsgThread blue_tooth_msg_thread;
    /**
     * Set to the device chosen in dealOnClick or found by searchNewDevice, even when
     * connectBySPPUUID returned null.
     */
    private BluetoothDevice mmdevice;
    private String bname;
    private BluetoothDevice sendPicDevice = null;
    /**
     * Receives frames posted by bluetoothMsgThread under what 0x1234 and applies them on the UI
     * thread. show_result copies exactly 4 bytes, so msg.obj must hold at least that many. While
     * setup_en is true the setup screen is shown, which has none of the views show_result sets.
     */
    Handler bluetoothMessageHandle = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0x1234 && setup_en == false) {
                show_result((byte[]) msg.obj, 4);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission request is asynchronous, so init runs before the user answers. The 500 ms
        // ticker starts only after init, once bluetoothM exists and a main screen has been set up.
        checkBluetoothPermission();
        init();

        new Thread(new MyThread()).start();   //启动新线程
    }

    /**
     * Built while the activity is constructed on the main thread, so its messages run on the UI
     * thread, where view updates are allowed. MyThread posts 0x55 here every 500 ms. While
     * setup_en is true the tick is dropped, because connect_state looks up main-screen views.
     */
    Handler statehandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0x55) {
                if (setup_en == false) connect_state();  // refresh connection status display
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Loops with no exit condition; the System.exit(0) call in doExit ends it. Each pass sleeps
     * 500 ms, posts a tick to statehandler and, outside setup, writes 0xde, the same byte every
     * switch sends after its command. The write uses BOutStream from this background thread.
     */
    public class MyThread implements Runnable {
        public void run() {

            while (true) {
                try {
                    Thread.sleep(500);//线程暂停500毫秒，单位毫秒
                    try {
                        // The message is posted before the write, so the UI tick still happens
                        // when the write throws because no connection exists yet.
                        Message msg = new Message();
                        msg.what = 0x55;
                        statehandler.sendMessage(msg);
                        if (setup_en == false) BOutStream.write(0xde);
                    } catch (Exception e) {
                        // Any write failure skips to the next pass. With no connection this
                        // happens every 500 ms, with nothing logged.
                        continue;
                    }

                } catch (InterruptedException e) {
                    // Only Thread.sleep throws this, and the loop carries on afterwards.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // setContentView discards all old views, so landinit or portinit must run next to look up
        // views again and reattach listeners. The lines after it force the connect and go images
        // opaque and make the Go button visible, overriding the look that init chose from
        // scan_state and connect_state. Rotating while on the setup screen leaves setup, because
        // landinit and portinit clear setup_en.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            setContentView(R.layout.land1);  //调用横屏的配置
            landinit();
            ImageView LAND1ENconnect = (ImageView) findViewById(R.id.LAND1ENconnectimage);
            LAND1ENconnect.getBackground().setAlpha(255);
            ImageView LAND1ENgo = (ImageView) findViewById(R.id.LAND1ENGOimage);
            LAND1ENgo.getBackground().setAlpha(255);
            ImageButton landgo = (ImageButton) findViewById(R.id.LANDGO1);
            landgo.setVisibility(View.VISIBLE);

        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            // Orientations other than landscape and portrait leave the current layout in place.
            setContentView(R.layout.menu_main);  //调用竖屏的配置
            portinit();
            ImageView PORT1ENconnect = (ImageView) findViewById(R.id.PORT1ENconnectimage);
            PORT1ENconnect.getBackground().setAlpha(255);
            ImageView PORT1ENgoimage = (ImageView) findViewById(R.id.PORT1ENGOimage);
            PORT1ENgoimage.getBackground().setAlpha(255);
            ImageButton portgo = (ImageButton) findViewById(R.id.PORTGO1);
            portgo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables or disables the eight portrait power and strobe buttons. The powerT fields are
     * reassigned here, so they always point at the current layout's views. Setup and help have no
     * such buttons, so nothing is done while setup_en is true.
     */
    public void set_btn_status(boolean status) {
        if (setup_en == true) return;

        powerT1 = (ImageButton) findViewById(R.id.PORTButtonpower11);
        powerT1.setEnabled(status);

        powerT2 = (ImageButton) findViewById(R.id.PORTButtonpower12);
        powerT2.setEnabled(status);

        powerT3 = (ImageButton) findViewById(R.id.PORTButtonpower13);
        powerT3.setEnabled(status);

        powerT4 = (ImageButton) findViewById(R.id.PORTButtonpower14);
        powerT4.setEnabled(status);

        powerT12 = (ImageButton) findViewById(R.id.PORTButtonstrobe11);
        powerT12.setEnabled(status);
        powerT22 = (ImageButton) findViewById(R.id.PORTButtonstrobe12);
        powerT22.setEnabled(status);
        powerT32 = (ImageButton) findViewById(R.id.PORTButtonstrobe13);
        powerT32.setEnabled(status);
        powerT42 = (ImageButton) findViewById(R.id.PORTButtonstrobe14);
        powerT42.setEnabled(status);

    }

    /**
     * Landscape counterpart of set_btn_status. It looks the buttons up into local variables, so
     * the powerT fields keep pointing at whatever bottonctl or LAND1bottonctl last assigned.
     */
    public void LAND1set_btn_status(boolean status) {
        // Returns early on the setup and help screens, which have none of these ids, so
        // findViewById would give null there.
        if (setup_en == true) return;


        ImageButton LAND1powerT1 = (ImageButton) findViewById(R.id.LANDButtonpower11);
        LAND1powerT1.setEnabled(status);

        ImageButton LAND1powerT2 = (ImageButton) findViewById(R.id.LANDButtonpower12);
        LAND1powerT2.setEnabled(status);

        ImageButton LAND1powerT3 = (ImageButton) findViewById(R.id.LANDButtonpower13);
        LAND1powerT3.setEnabled(status);

        ImageButton LAND1powerT4 = (ImageButton) findViewById(R.id.LANDButtonpower14);
        LAND1powerT4.setEnabled(status);

        ImageButton LAND1powerT12 = (ImageButton) findViewById(R.id.LANDButtonstrobe11);
        LAND1powerT12.setEnabled(status);
        ImageButton LAND1powerT22 = (ImageButton) findViewById(R.id.LANDButtonstrobe12);
        LAND1powerT22.setEnabled(status);
        ImageButton LAND1powerT32 = (ImageButton) findViewById(R.id.LANDButtonstrobe13);
        LAND1powerT32.setEnabled(status);
        ImageButton LAND1powerT42 = (ImageButton) findViewById(R.id.LANDButtonstrobe14);
        LAND1powerT42.setEnabled(status);

    }

    /**
     * Applies one status frame. byteCount must be at most 4, the length of StateBuffer, and buffer
     * must hold at least byteCount bytes; a smaller byteCount leaves the rest of StateBuffer from
     * the previous frame. Every frame that gets past the copy sets the switches' enabled state
     * from byte 3, clears scanning and flips LEDstate for connect_state. Only frames whose byte 2
     * is 0x33 update the eight switch images and flags.
     */
    public void show_result(byte[] buffer, int byteCount) {
        for (int i = 0; i < byteCount; ++i) {
            StateBuffer[i] = buffer[i];
        }
        // The switches are enabled only while byte 3 equals 0x11; any other value disables all
        // eight, even in a frame whose byte 2 is not 0x33.
        if (StateBuffer[3] == 0x11) {
            if (port_land == true) LAND1set_btn_status(true);
            else set_btn_status(true);
        } else {
            if (port_land == true) LAND1set_btn_status(false);
            else set_btn_status(false);
        }
        scanning = false;
        LEDstate = !LEDstate;
        if (port_land == true) {

            // Example: byte 1 = 0x25 sets bits 0x01, 0x04 and 0x20, so power 1, power 3 and strobe
            // 2 show on and the other five show off. Bits 0x01 to 0x08 map to power 1 to 4, and
            // bits 0x10 to 0x80 map to strobe 1 to 4.
            if (StateBuffer[2] == 0x33) {
                ImageView LAND1power1state = (ImageView) findViewById(R.id.LANDpower11_image);
                ImageView LAND1power2state = (ImageView) findViewById(R.id.LANDpower12_image);
                ImageView LAND1power3state = (ImageView) findViewById(R.id.LANDpower13_image);
                ImageView LAND1power4state = (ImageView) findViewById(R.id.LANDpower14_image);
                ImageView LAND1strobe1state = (ImageView) findViewById(R.id.LANDstrobe11_image);
                ImageView LAND1strobe2state = (ImageView) findViewById(R.id.LANDstrobe12_image);
                ImageView LAND1strobe3state = (ImageView) findViewById(R.id.LANDstrobe13_image);
                ImageView LAND1strobe4state = (ImageView) findViewById(R.id.LANDstrobe14_image);
                // The byte is widened to int with sign extension, but masking with a single bit
                // makes that harmless. The 0x80 test still works when byte 1 is negative because
                // that bit is set.
                if ((StateBuffer[1] & 0x01) == 0x01) {
                    led1onoff = true;
                    LAND1power1state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led1onoff = false;
                    LAND1power1state.setImageResource(R.drawable.ios7_switch_off);
                }

                if ((StateBuffer[1] & 0x02) == 0x02) {
                    led2onoff = true;
                    LAND1power2state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led2onoff = false;
                    LAND1power2state.setImageResource(R.drawable.ios7_switch_off);
                }

                if ((StateBuffer[1] & 0x04) == 0x04) {
                    led3onoff = true;
                    LAND1power3state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led3onoff = false;
                    LAND1power3state.setImageResource(R.drawable.ios7_switch_off);
                }

                if ((StateBuffer[1] & 0x08) == 0x08) {
                    led4onoff = true;
                    LAND1power4state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led4onoff = false;
                    LAND1power4state.setImageResource(R.drawable.ios7_switch_off);
                }
                ///////////////////////////////////////////////////////////////////////////////////////////////
                if ((StateBuffer[1] & 0x10) == 0x10) {
                    led1strobe = true;
                    LAND1strobe1state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led1strobe = false;
                    LAND1strobe1state.setImageResource(R.drawable.ios7_switch_off);
                }

                if ((StateBuffer[1] & 0x20) == 0x20) {
                    led2strobe = true;
                    LAND1strobe2state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led2strobe = false;
                    LAND1strobe2state.setImageResource(R.drawable.ios7_switch_off);
                }

                // Bit 0x80 (strobe 4) is tested before bit 0x40 (strobe 3). The tests are
                // independent, so the order does not change the result.
                if ((StateBuffer[1] & 0x80) == 0x80) {
                    led4strobe = true;
                    LAND1strobe4state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led4strobe = false;
                    LAND1strobe4state.setImageResource(R.drawable.ios7_switch_off);
                }

                if ((StateBuffer[1] & 0x40) == 0x40) {
                    led3strobe = true;
                    LAND1strobe3state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led3strobe = false;
                    LAND1strobe3state.setImageResource(R.drawable.ios7_switch_off);
                }
            }
        } else {
            // Portrait branch: the same decoding as the landscape branch, applied to the PORT
            // image ids.
            if (StateBuffer[2] == 0x33) {
                ImageView power1state = (ImageView) findViewById(R.id.PORTpower11_image);
                ImageView power2state = (ImageView) findViewById(R.id.PORTpower12_image);
                ImageView power3state = (ImageView) findViewById(R.id.PORTpower13_image);
                ImageView power4state = (ImageView) findViewById(R.id.PORTpower14_image);
                ImageView strobe1state = (ImageView) findViewById(R.id.PORTstrobe11_image);
                ImageView strobe2state = (ImageView) findViewById(R.id.PORTstrobe12_image);
                ImageView strobe3state = (ImageView) findViewById(R.id.PORTstrobe13_image);
                ImageView strobe4state = (ImageView) findViewById(R.id.PORTstrobe14_image);
                if ((StateBuffer[1] & 0x01) == 0x01) {
                    led1onoff = true;
                    power1state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led1onoff = false;
                    power1state.setImageResource(R.drawable.ios7_switch_off);
                }

                if ((StateBuffer[1] & 0x02) == 0x02) {
                    led2onoff = true;
                    power2state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led2onoff = false;
                    power2state.setImageResource(R.drawable.ios7_switch_off);
                }

                if ((StateBuffer[1] & 0x04) == 0x04) {
                    led3onoff = true;
                    power3state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led3onoff = false;
                    power3state.setImageResource(R.drawable.ios7_switch_off);
                }

                if ((StateBuffer[1] & 0x08) == 0x08) {
                    led4onoff = true;
                    power4state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led4onoff = false;
                    power4state.setImageResource(R.drawable.ios7_switch_off);
                }
                ///////////////////////////////////////////////////////////////////////////////////////////////
                if ((StateBuffer[1] & 0x10) == 0x10) {
                    led1strobe = true;
                    strobe1state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led1strobe = false;
                    strobe1state.setImageResource(R.drawable.ios7_switch_off);
                }

                if ((StateBuffer[1] & 0x20) == 0x20) {
                    led2strobe = true;
                    strobe2state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led2strobe = false;
                    strobe2state.setImageResource(R.drawable.ios7_switch_off);
                }

                if ((StateBuffer[1] & 0x80) == 0x80) {
                    led4strobe = true;
                    strobe4state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led4strobe = false;
                    strobe4state.setImageResource(R.drawable.ios7_switch_off);
                }

                if ((StateBuffer[1] & 0x40) == 0x40) {
                    led3strobe = true;
                    strobe3state.setImageResource(R.drawable.ios7_switch_on);
                } else {
                    led3strobe = false;
                    strobe3state.setImageResource(R.drawable.ios7_switch_off);
                }
            }
            ///////////////////////////////////////////////////////////////////////////////////////////////
        }


    }

    /**
     * Handles a selection at position in the device list. The only check is for an empty list, so
     * position must be below searchedDevices.size().
     */
    @Override
    protected void dealOnClick(AdapterView<?> parent, View v,
                               final int position, long id) {
        // With Bluetooth off nothing can connect, so the switches are disabled in whichever
        // orientation is showing.
        if (!bluetoothM.isEnabled()) {
            Toast.makeText(this, "No Bluetooth Opened", Toast.LENGTH_SHORT).show();
            if (port_land == true) LAND1set_btn_status(false);
            else set_btn_status(false);
            return;
        }
        if (searchedDevices.size() == 0) {
            return;
        }

        final BluetoothDevice device = searchedDevices.get(position);
        // Only bonded devices get the connect menu. An unbonded device gets a toast here, and
        // pairing is left to the long-click handler set in init.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            new AlertDialog.Builder(BluetoothActivity.this).setItems(new String[]{"Connected", "Unconnected"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {

                                case 0:
                                    // Closes any previous link first. cancelconnect does not clear
                                    // the field; the next line overwrites it.
                                    if (connectServerSocket != null) cancelconnect();
                                    connectServerSocket = bluetoothM.connectBySPPUUID(device);
                                    if (connectServerSocket != null) {
                                        // BluetoothSocket.connect() blocks until the link is up or
                                        // fails, so it runs on its own thread. BOutStream stays as
                                        // it was until the connect succeeds, and a failure is only
                                        // logged.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (connectServerSocket != null) {
                                                    try {
                                                        connectServerSocket.connect();
                                                        BOutStream = connectServerSocket.getOutputStream();
                                                        mmInStream = new DataInputStream(new BufferedInputStream(connectServerSocket.getInputStream()));
                                                        // The reader hands incoming frames to
                                                        // bluetoothMessageHandle, which runs show_result on
                                                        // the UI thread.
                                                        blue_tooth_msg_thread = new bluetoothMsgThread(mmInStream, bluetoothMessageHandle);
                                                        blue_tooth_msg_thread.start();

                                                        try {
                                                            // A single 0xde goes out right after connecting, the
                                                            // same byte MyThread sends on each tick, so the
                                                            // first one does not wait up to 500 ms for the
                                                            // ticker.
                                                            BOutStream.write(0xde);
                                                        } catch (Exception e) {

                                                        }

                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            }
                                        }.start();

                                    }
                                    // Recorded even when connectBySPPUUID returned null and no
                                    // thread was started.
                                    mmdevice = device;
                                    break;
                                // The second item disables the switches but leaves any open socket
                                // in place.
                                case 1:

                                    if (port_land == true) LAND1set_btn_status(false);
                                    else set_btn_status(false);

                                    break;
                            }
                        }
                    }
            ).setPositiveButton("Back", null).setTitle("Please Select").show();

        } else {
            // Unbonded devices get this toast and no connection attempt.
            Toast.makeText(this, "Bond Succese And Connect...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the current socket and swallows any IOException. The caller must make sure
     * connectServerSocket is not null. The field keeps the closed socket afterwards, so later null
     * checks on it still pass.
     */
    public void cancelconnect() {
        try {
            connectServerSocket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Asks for text in a dialog prefilled with "a" and, on confirm, opens a separate link to
     * device. The frame is a single 0 byte followed by the text in the platform default charset,
     * with no length field; sendPicture's frames start with 1 instead. The socket stays open after
     * the flush, and the field points at it.
     */
    private void sendText(final BluetoothDevice device) {
        final EditText input = new EditText(this);
        input.setText("a");
        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(BluetoothActivity.this).
                setView(input).
                setPositiveButton("发送",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Overwrites connectServerSocket without closing the socket it
                                // held.
                                connectServerSocket = bluetoothM.connectBySPPUUID(device);
                                if (connectServerSocket != null) {
                                    new Thread() {
                                        public void run() {
                                            if (connectServerSocket != null) {
                                                try {
                                                    // The text is read on the worker thread after the
                                                    // button press; the dialog has closed by then, so
                                                    // the value is whatever was typed at that moment.
                                                    connectServerSocket.connect();
                                                    OutputStream o = connectServerSocket.getOutputStream();
                                                    String str = input.getText().toString();
                                                    o.write(0);
                                                    o.write(str.getBytes());
                                                    o.flush();

                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                    }.start();
                                }
                            }
                        }
                ).setNegativeButton("取消", null).setTitle("发送文本").show();
    }

    /**
     * Sends the file behind uri to sendPicDevice on an AsyncTask. onPreExecute shows a progress
     * dialog on the UI thread, doInBackground connects and streams the file, and onPostExecute
     * dismisses the dialog and reports the Boolean result in a toast. The result is false when no
     * socket could be created or any step inside the try throws.
     */
    private void sendPicture(final Uri uri) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean success = false;
                // Util turns the Uri into a file path. For a path that does not exist,
                // File.length() is 0 and the FileInputStream below throws, which gives a false
                // result.
                File file = new File(new Util(BluetoothActivity.this)
                        .getRealPathFromURI(uri));
                connectServerSocket = bluetoothM.connectBySPPUUID(sendPicDevice);
                if (connectServerSocket != null) {
                    FileInputStream fileIn = null;
                    try {
                        connectServerSocket.connect();
                        OutputStream o = connectServerSocket.getOutputStream();
                        BufferedOutputStream outputStream = new BufferedOutputStream(o);
                        // The length is cast to int, so it is exact only for files below 2^31
                        // bytes. Example: a 1000-byte file gives the little-endian bytes e8 03 00
                        // 00.
                        byte[] length = int2bytes((int) file.length());
                        fileIn = new FileInputStream(file);
                        BufferedInputStream inputStream = new BufferedInputStream(fileIn);
                        // Frame layout: type byte 1, then the four length bytes, then the raw file
                        // bytes.
                        outputStream.write(1);

                        outputStream.write(length);
                        int len = 0;
                        // Copies in 512-byte chunks and flushes after each one, so a 1000-byte
                        // file goes out as 512 bytes and then 488, each pushed through the
                        // BufferedOutputStream to the socket at once.
                        byte[] b = new byte[512];
                        while ((len = inputStream.read(b)) != -1) {
                            outputStream.write(b, 0, len);
                            outputStream.flush();
                        }
                        success = true;
                    } catch (Exception e) {
                        success = false;
                        e.printStackTrace();
                    } finally {
                        // Closes the file whether or not the send worked, then closes the socket
                        // through cancelconnect. This runs only in the branch where the socket was
                        // created. cancelconnect closes whatever connectServerSocket holds at that
                        // moment, which is this transfer's socket unless another connect path has
                        // replaced it meanwhile.
                        try {
                            if (fileIn != null) fileIn.close();
                        } catch (IOException e) {
                        }
                        cancelconnect();
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // progressDialog was created in onPreExecute, which AsyncTask runs before
                // doInBackground, so it is set by the time this runs.
                progressDialog.dismiss();
                if (result) {
                    Toast.makeText(BluetoothActivity.this, "文件发送成功！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BluetoothActivity.this, "文件发送失败！", Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(BluetoothActivity.this, "提示", "正在发送文件...");
                progressDialog.setCancelable(true);
                super.onPreExecute();
            }

        };
        task.execute();
    }

    // little-endian: b[0] holds the lowest byte
    private int bytes2int(byte[] b) {
        // Example: {0xe8, 0x03, 0x00, 0x00} gives 232 | 768 = 1000. Each byte is masked after
        // shifting so the sign extension of a negative byte cannot spill into higher bits; b[0] =
        // (byte) 0xe8 is -24 and would otherwise set every upper bit. b must hold at least four
        // bytes.
        int n = b[0] & 0xff;
        n |= (b[1] << 8) & 0xff00;
        n |= (b[2] << 16) & 0xff0000;
        n |= (b[3] << 24) & 0xff000000;
        return n;
    }

    /**
     * Inverse of bytes2int: it stores the low byte four times and shifts right by 8 bits after
     * each one. Example: 1000 gives {0xe8, 0x03, 0x00, 0x00}, and -1 gives four 0xff bytes,
     * because the arithmetic shift keeps the sign bits and only the low byte of each step is
     * stored.
     */
    private byte[] int2bytes(int num) {
        byte[] b = new byte[4];
        int mask = 0xff;
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (num & mask);
            num >>= 8;
        }
        return b;
    }

    @Override
    protected int getItemIconVisable() {
        return View.GONE;
    }

    @Override
    protected List<ItemAdapter> initMenuItem() {
        Object[][] fixedmenu = {{-1, "No Bluetooth devices were found", -1, null}};
        return bulidMenuItemList(fixedmenu);
    }


    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;

    /**
     * Runtime permission checks exist only from Android 6.0 (API 23); below that, manifest
     * permissions are granted at install. From that version coarse location is required for
     * discovery to report nearby devices, and the user's answer comes back through
     * onRequestPermissionsResult.
     */
    private void checkBluetoothPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    /**
     * Acts only on its own request code. A grant needs no further step, and a denial or a
     * cancelled request just shows a toast, so discovery may report nothing until the permission
     * is allowed.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
            // an empty result means the request was cancelled
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
            } else {
                denyPermission();
            }
        }
    }

    private void denyPermission() {
        Toast.makeText(this, "Please approve the location permission", Toast.LENGTH_SHORT).show();

    }


    /**
     * Sets up the portrait main screen after setContentView(R.layout.menu_main). It clears
     * setup_en and port_land first because set_btn_status returns early while setup_en is true. It
     * then loads the saved names, wires the setup and Go buttons, styles the header from
     * scan_state and connect_state, and attaches the switch and slider handlers in bottonctl.
     */
    private void portinit() {
        setup_en = false;
        port_land = false;
        set_btn_status(false);
        AACNAMEUPDATA();
        ImageButtonsetup = (ImageButton) findViewById(R.id.PORTmainButtonsetup);
        ImageButtonsetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setup_en is set before the layout changes, so MyThread stops writing and
                // statehandler stops looking up main-screen views straight away.
                setup_en = true;
                setuplayout();

            }
        });
        ImageButtonscanning = (ImageButton) findViewById(R.id.PORTGO1);

        // Starts a search: the list is emptied, discovery is started and the list is refilled at
        // once with the bonded devices. The automatic connect in searchNewDevice acts only when
        // this refill left the list non-empty, so at least one bonded device is needed for it to
        // happen.
        ImageButtonscanning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchedDevices.clear();
                refreshMenuItems(null);
                bluetoothM.searchDevice();
                searchedDevices = bluetoothM.getBondDevices();
                if (searchedDevices == null)
                    searchedDevices = new ArrayList<BluetoothDevice>();
                else {
                    refreshMenuItems(doAdapter());
                }
                // Header look while scanning: connect image opaque, go image clear, Go hidden and
                // disabled, setup enabled, and the caption set to Connecting.
                ImageView PORT1ENconnect = (ImageView) findViewById(R.id.PORT1ENconnectimage);
                PORT1ENconnect.getBackground().setAlpha(255);
                ImageView PORT1ENgoimage = (ImageView) findViewById(R.id.PORT1ENGOimage);
                PORT1ENgoimage.getBackground().setAlpha(0);
                ImageButton portgo = (ImageButton) findViewById(R.id.PORTGO1);
                portgo.setVisibility(View.GONE);
                ImageView PORT1home = (ImageView) findViewById(R.id.PORTmainACChome);
                PORT1home.setImageResource(R.drawable.homelow);
                ImageView PORT1connect = (ImageView) findViewById(R.id.PORTmainACCscan);

                PORT1connect.setImageResource(R.drawable.scan);
                ImageView PORT1setup = (ImageView) findViewById(R.id.PORTmainACCsetup);
                PORT1setup.setImageResource(R.drawable.setup);
                TextView PORT1Texthome = (TextView) findViewById(R.id.PORTmainTexthome);
                // The alpha argument of Color.argb sets how strongly a caption shows: 100 gives
                // the dimmed look and 255 full strength, with the same grey for both.
                PORT1Texthome.setTextColor(Color.argb(100, 149, 152, 154));
                TextView PORTTextscan = (TextView) findViewById(R.id.PORTmainTextconnect);
                PORTTextscan.setTextColor(Color.argb(255, 149, 152, 154));
                TextView PORTTextsetup = (TextView) findViewById(R.id.PORTmaintextViewsetup);
                PORTTextsetup.setTextColor(Color.argb(255, 149, 152, 154));
                ImageButton PORTsetup_en = (ImageButton) findViewById(R.id.PORTmainButtonsetup);
                PORTsetup_en.setEnabled(true);
                ImageButton go = (ImageButton) findViewById(R.id.PORTGO1);
                go.setEnabled(false);
                // scanning starts the icon blink in connect_state, and setting scantime_out to 0
                // restarts its Bluetooth-off tick count.
                scan_state = true;
                connect_state = false;
                scanning = true;
                PORTTextscan.setText("Connecting");
                scantime_out = 0;


            }
        });
        // Three header looks. Connected shows both images clear with Go hidden. Idle shows both
        // images opaque, Go visible and enabled, setup disabled, and the icons and captions
        // dimmed. Scanning is the else branch below and matches the Go handler. scan_state takes
        // priority over connect_state.
        if (scan_state == false) {
            if (connect_state == true) {
                ImageView PORT1ENconnect = (ImageView) findViewById(R.id.PORT1ENconnectimage);
                PORT1ENconnect.getBackground().setAlpha(0);
                ImageView PORT1ENgoimage = (ImageView) findViewById(R.id.PORT1ENGOimage);
                PORT1ENgoimage.getBackground().setAlpha(0);
                ImageButton portgo = (ImageButton) findViewById(R.id.PORTGO1);
                portgo.setVisibility(View.GONE);
                ImageView PORT1home = (ImageView) findViewById(R.id.PORTmainACChome);
                PORT1home.setImageResource(R.drawable.homelow);
                ImageView PORT1connect = (ImageView) findViewById(R.id.PORTmainACCscan);
                PORT1connect.setImageResource(R.drawable.scan);
                ImageView PORT1setup = (ImageView) findViewById(R.id.PORTmainACCsetup);
                PORT1setup.setImageResource(R.drawable.setup);
                TextView PORT1Texthome = (TextView) findViewById(R.id.PORTmainTexthome);
                PORT1Texthome.setTextColor(Color.argb(100, 149, 152, 154));
                TextView PORTTextscan = (TextView) findViewById(R.id.PORTmainTextconnect);
                PORTTextscan.setTextColor(Color.argb(255, 149, 152, 154));
                TextView PORTTextsetup = (TextView) findViewById(R.id.PORTmaintextViewsetup);
                PORTTextsetup.setTextColor(Color.argb(255, 149, 152, 154));
                ImageButton PORTsetup_en = (ImageButton) findViewById(R.id.PORTmainButtonsetup);
                PORTsetup_en.setEnabled(true);
                ImageButton go = (ImageButton) findViewById(R.id.PORTGO1);
                go.setEnabled(false);

            } else {
                ImageView PORT1ENconnect = (ImageView) findViewById(R.id.PORT1ENconnectimage);
                PORT1ENconnect.getBackground().setAlpha(255);
                ImageView PORT1ENgoimage = (ImageView) findViewById(R.id.PORT1ENGOimage);
                PORT1ENgoimage.getBackground().setAlpha(255);
                ImageButton portgo = (ImageButton) findViewById(R.id.PORTGO1);
                portgo.setVisibility(View.VISIBLE);
                ImageView PORT1home = (ImageView) findViewById(R.id.PORTmainACChome);
                PORT1home.setImageResource(R.drawable.homelow);
                ImageView PORT1connect = (ImageView) findViewById(R.id.PORTmainACCscan);

                PORT1connect.setImageResource(R.drawable.scanlow);
                ImageView PORT1setup = (ImageView) findViewById(R.id.PORTmainACCsetup);
                PORT1setup.setImageResource(R.drawable.setuplow);
                TextView PORT1Texthome = (TextView) findViewById(R.id.PORTmainTexthome);
                PORT1Texthome.setTextColor(Color.argb(100, 149, 152, 154));
                TextView PORTTextscan = (TextView) findViewById(R.id.PORTmainTextconnect);
                PORTTextscan.setTextColor(Color.argb(100, 149, 152, 154));
                TextView PORTTextsetup = (TextView) findViewById(R.id.PORTmaintextViewsetup);
                PORTTextsetup.setTextColor(Color.argb(100, 149, 152, 154));
                ImageButton PORTsetup_en = (ImageButton) findViewById(R.id.PORTmainButtonsetup);
                PORTsetup_en.setEnabled(false);
                ImageButton go = (ImageButton) findViewById(R.id.PORTGO1);
                go.setEnabled(true);

            }
        } else {
            ImageView PORT1ENconnect = (ImageView) findViewById(R.id.PORT1ENconnectimage);
            PORT1ENconnect.getBackground().setAlpha(255);
            ImageView PORT1ENgoimage = (ImageView) findViewById(R.id.PORT1ENGOimage);
            PORT1ENgoimage.getBackground().setAlpha(0);
            ImageButton portgo = (ImageButton) findViewById(R.id.PORTGO1);
            portgo.setVisibility(View.GONE);
            ImageView PORT1home = (ImageView) findViewById(R.id.PORTmainACChome);
            PORT1home.setImageResource(R.drawable.homelow);
            ImageView PORT1connect = (ImageView) findViewById(R.id.PORTmainACCscan);
            PORT1connect.setImageResource(R.drawable.scan);
            ImageView PORT1setup = (ImageView) findViewById(R.id.PORTmainACCsetup);
            PORT1setup.setImageResource(R.drawable.setup);
            TextView PORT1Texthome = (TextView) findViewById(R.id.PORTmainTexthome);
            PORT1Texthome.setTextColor(Color.argb(100, 149, 152, 154));
            TextView PORTTextscan = (TextView) findViewById(R.id.PORTmainTextconnect);
            PORTTextscan.setTextColor(Color.argb(255, 149, 152, 154));
            TextView PORTTextsetup = (TextView) findViewById(R.id.PORTmaintextViewsetup);
            PORTTextsetup.setTextColor(Color.argb(255, 149, 152, 154));
            ImageButton PORTsetup_en = (ImageButton) findViewById(R.id.PORTmainButtonsetup);
            PORTsetup_en.setEnabled(true);
            ImageButton go = (ImageButton) findViewById(R.id.PORTGO1);
            go.setEnabled(false);
            PORTTextscan.setText("Connecting");

        }
        // Called last so the buttons and sliders it looks up belong to this layout.
        bottonctl();

    }

    /**
     * Landscape counterpart of portinit for the R.layout.land1 ids, with the same precondition
     * that the landscape layout is already set. It also styles an info icon and caption and ends
     * by wiring the landscape handlers in LAND1bottonctl.
     */
    private void landinit() {

        setup_en = false;
        port_land = true;
        LAND1set_btn_status(false);
        LAND1AACNAMEUPDATA();


        ImageButtonsetup = (ImageButton) findViewById(R.id.LAND1mainButtonsetup);
        ImageButtonsetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setup_en = true;
                LAND1setuplayout();
            }
        });
        ImageButtonscanning = (ImageButton) findViewById(R.id.LANDGO1);

        // Same search steps as the portrait Go handler, restyled with LAND1 ids.
        ImageButtonscanning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchedDevices.clear();
                refreshMenuItems(null);
                bluetoothM.searchDevice();
                searchedDevices = bluetoothM.getBondDevices();
                if (searchedDevices == null)
                    searchedDevices = new ArrayList<BluetoothDevice>();
                else {
                    refreshMenuItems(doAdapter());
                }
                ImageView LAND1ENconnect = (ImageView) findViewById(R.id.LAND1ENconnectimage);
                LAND1ENconnect.getBackground().setAlpha(255);
                ImageView LAND1ENgo = (ImageView) findViewById(R.id.LAND1ENGOimage);
                LAND1ENgo.getBackground().setAlpha(0);
                ImageButton landgo = (ImageButton) findViewById(R.id.LANDGO1);
                landgo.setVisibility(View.GONE);
                ImageView LAND1home = (ImageView) findViewById(R.id.LAND1mainACChome);
                LAND1home.setImageResource(R.drawable.homelow);
                ImageView LAND1connect = (ImageView) findViewById(R.id.LAND1mainACCscan);
                LAND1connect.setImageResource(R.drawable.scan);
                ImageView LAND1setup = (ImageView) findViewById(R.id.LAND1mainACCsetup);
                LAND1setup.setImageResource(R.drawable.setup);
                ImageView LAND1info = (ImageView) findViewById(R.id.LAND1mainACCinfo);
                LAND1info.setImageResource(R.drawable.infolow);
                TextView LAND1Texthome = (TextView) findViewById(R.id.LAND1mainTexthome);
                LAND1Texthome.setTextColor(Color.argb(100, 149, 152, 154));
                TextView LAND1Textscan = (TextView) findViewById(R.id.LAND1mainTextconnect);
                LAND1Textscan.setTextColor(Color.argb(255, 149, 152, 154));
                TextView LAND1Textsetup = (TextView) findViewById(R.id.LAND1maintextViewsetup);
                LAND1Textsetup.setTextColor(Color.argb(255, 149, 152, 154));
                TextView LAND1Textinfo = (TextView) findViewById(R.id.LAND1mainTextinfo);
                LAND1Textinfo.setTextColor(Color.argb(100, 149, 152, 154));
                ImageButton LAND1setup_en = (ImageButton) findViewById(R.id.LAND1mainButtonsetup);
                LAND1setup_en.setEnabled(true);
                ImageButton go = (ImageButton) findViewById(R.id.LANDGO1);
                go.setEnabled(false);

                scan_state = true;
                connect_state = false;
                scanning = true;

                LAND1Textscan.setText("Connecting");
                scantime_out = 0;


            }
        });


        // Same three header looks as in portinit, plus the info icon and caption, which stay
        // dimmed in all three.
        if (scan_state == false) {
            if (connect_state == true) {
                ImageView LAND1ENconnect = (ImageView) findViewById(R.id.LAND1ENconnectimage);
                LAND1ENconnect.getBackground().setAlpha(0);
                ImageView LAND1ENgo = (ImageView) findViewById(R.id.LAND1ENGOimage);
                LAND1ENgo.getBackground().setAlpha(0);
                ImageButton landgo = (ImageButton) findViewById(R.id.LANDGO1);
                landgo.setVisibility(View.GONE);
                ImageView LAND1home = (ImageView) findViewById(R.id.LAND1mainACChome);
                LAND1home.setImageResource(R.drawable.homelow);
                ImageView LAND1connect = (ImageView) findViewById(R.id.LAND1mainACCscan);
                LAND1connect.setImageResource(R.drawable.scan);
                ImageView LAND1setup = (ImageView) findViewById(R.id.LAND1mainACCsetup);
                LAND1setup.setImageResource(R.drawable.setup);
                ImageView LAND1info = (ImageView) findViewById(R.id.LAND1mainACCinfo);
                LAND1info.setImageResource(R.drawable.infolow);
                TextView LAND1Texthome = (TextView) findViewById(R.id.LAND1mainTexthome);
                LAND1Texthome.setTextColor(Color.argb(100, 149, 152, 154));
                TextView LAND1Textscan = (TextView) findViewById(R.id.LAND1mainTextconnect);
                LAND1Textscan.setTextColor(Color.argb(255, 149, 152, 154));
                TextView LAND1Textsetup = (TextView) findViewById(R.id.LAND1maintextViewsetup);
                LAND1Textsetup.setTextColor(Color.argb(255, 149, 152, 154));
                TextView LAND1Textinfo = (TextView) findViewById(R.id.LAND1mainTextinfo);
                LAND1Textinfo.setTextColor(Color.argb(100, 149, 152, 154));
                ImageButton LAND1setup_en = (ImageButton) findViewById(R.id.LAND1mainButtonsetup);
                LAND1setup_en.setEnabled(true);
                ImageButton go = (ImageButton) findViewById(R.id.LANDGO1);
                go.setEnabled(false);

            } else {
                ImageView LAND1ENconnect = (ImageView) findViewById(R.id.LAND1ENconnectimage);
                LAND1ENconnect.getBackground().setAlpha(255);
                ImageView LAND1ENgo = (ImageView) findViewById(R.id.LAND1ENGOimage);
                LAND1ENgo.getBackground().setAlpha(255);
                ImageButton landgo = (ImageButton) findViewById(R.id.LANDGO1);
                landgo.setVisibility(View.VISIBLE);
                ImageView LAND1home = (ImageView) findViewById(R.id.LAND1mainACChome);
                LAND1home.setImageResource(R.drawable.homelow);
                ImageView LAND1connect = (ImageView) findViewById(R.id.LAND1mainACCscan);

                LAND1connect.setImageResource(R.drawable.scanlow);
                ImageView LAND1setup = (ImageView) findViewById(R.id.LAND1mainACCsetup);
                LAND1setup.setImageResource(R.drawable.setuplow);
                ImageView LAND1info = (ImageView) findViewById(R.id.LAND1mainACCinfo);
                LAND1info.setImageResource(R.drawable.infolow);
                TextView LAND1Texthome = (TextView) findViewById(R.id.LAND1mainTexthome);
                LAND1Texthome.setTextColor(Color.argb(100, 149, 152, 154));
                TextView LAND1Textscan = (TextView) findViewById(R.id.LAND1mainTextconnect);
                LAND1Textscan.setTextColor(Color.argb(100, 149, 152, 154));
                TextView LAND1Textsetup = (TextView) findViewById(R.id.LAND1maintextViewsetup);
                LAND1Textsetup.setTextColor(Color.argb(100, 149, 152, 154));
                TextView LAND1Textinfo = (TextView) findViewById(R.id.LAND1mainTextinfo);
                LAND1Textinfo.setTextColor(Color.argb(100, 149, 152, 154));
                ImageButton LAND1setup_en = (ImageButton) findViewById(R.id.LAND1mainButtonsetup);
                LAND1setup_en.setEnabled(false);
                ImageButton go = (ImageButton) findViewById(R.id.LANDGO1);
                go.setEnabled(true);

            }
        } else {
            ImageView LAND1ENconnect = (ImageView) findViewById(R.id.LAND1ENconnectimage);
            LAND1ENconnect.getBackground().setAlpha(255);
            ImageView LAND1ENgo = (ImageView) findViewById(R.id.LAND1ENGOimage);
            LAND1ENgo.getBackground().setAlpha(0);
            ImageButton landgo = (ImageButton) findViewById(R.id.LANDGO1);
            landgo.setVisibility(View.GONE);
            ImageView LAND1home = (ImageView) findViewById(R.id.LAND1mainACChome);
            LAND1home.setImageResource(R.drawable.homelow);
            ImageView LAND1connect = (ImageView) findViewById(R.id.LAND1mainACCscan);
            LAND1connect.setImageResource(R.drawable.scan);
            ImageView LAND1setup = (ImageView) findViewById(R.id.LAND1mainACCsetup);
            LAND1setup.setImageResource(R.drawable.setup);
            ImageView LAND1info = (ImageView) findViewById(R.id.LAND1mainACCinfo);
            LAND1info.setImageResource(R.drawable.infolow);
            TextView LAND1Texthome = (TextView) findViewById(R.id.LAND1mainTexthome);
            LAND1Texthome.setTextColor(Color.argb(100, 149, 152, 154));
            TextView LAND1Textscan = (TextView) findViewById(R.id.LAND1mainTextconnect);
            LAND1Textscan.setTextColor(Color.argb(255, 149, 152, 154));
            TextView LAND1Textsetup = (TextView) findViewById(R.id.LAND1maintextViewsetup);
            LAND1Textsetup.setTextColor(Color.argb(255, 149, 152, 154));
            TextView LAND1Textinfo = (TextView) findViewById(R.id.LAND1mainTextinfo);
            LAND1Textinfo.setTextColor(Color.argb(100, 149, 152, 154));
            ImageButton LAND1setup_en = (ImageButton) findViewById(R.id.LAND1mainButtonsetup);
            LAND1setup_en.setEnabled(true);
            ImageButton go = (ImageButton) findViewById(R.id.LANDGO1);
            go.setEnabled(false);
            LAND1Textscan.setText("Connecting");

        }
        LAND1bottonctl();

    }

    /**
     * Runs once from onCreate. bluetoothM is created first because every later step here uses it.
     * Next come the long-click pairing handler and the main screen matching the current
     * orientation. Then the progress dialog is created, the server side is started if Bluetooth is
     * already on, and the list is filled with bonded devices.
     */
    private void init() {

        bluetoothM = new MBluetoothManager(this,
                new BluetoothListener());

        // A long press toggles bonding for its row. A bonded device is unpaired, an unbonded one
        // is paired, and one that is mid-bonding only gets a toast. A position past the end of the
        // list gives a null device and nothing happens. Returning true consumes the long press.
        menuListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                BluetoothDevice device = null;
                if (position < searchedDevices.size()) {
                    device = searchedDevices.get(position);
                }

                if (device != null) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

                        // Exceptions from unpair and pair are swallowed, so a failure shows only
                        // the toast already displayed. The row text changes when
                        // deviceBondStateChanged reports the new state.
                        try {
                            Toast.makeText(BluetoothActivity.this, "Cancel Bond...", Toast.LENGTH_SHORT).show();
                            bluetoothM.unpair(device);
                        } catch (Exception e) {
                        }
                    } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        try {
                            Toast.makeText(BluetoothActivity.this, "Starting Bond...", Toast.LENGTH_SHORT).show();
                            bluetoothM.pair(device);
                        } catch (Exception e) {
                        }
                    } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        Toast.makeText(BluetoothActivity.this, "Bonding...", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });
        // Same forced look as in onConfigurationChanged: after the init method runs, the connect
        // and go images are opaque and Go is visible.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landinit();
            ImageView LAND1ENconnect = (ImageView) findViewById(R.id.LAND1ENconnectimage);
            LAND1ENconnect.getBackground().setAlpha(255);
            ImageView LAND1ENgo = (ImageView) findViewById(R.id.LAND1ENGOimage);
            LAND1ENgo.getBackground().setAlpha(255);
            ImageButton landgo = (ImageButton) findViewById(R.id.LANDGO1);
            landgo.setVisibility(View.VISIBLE);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            portinit();
            ImageView PORT1ENconnect = (ImageView) findViewById(R.id.PORT1ENconnectimage);
            PORT1ENconnect.getBackground().setAlpha(255);
            ImageView PORT1ENgoimage = (ImageView) findViewById(R.id.PORT1ENGOimage);
            PORT1ENgoimage.getBackground().setAlpha(255);
            ImageButton portgo = (ImageButton) findViewById(R.id.PORTGO1);
            portgo.setVisibility(View.VISIBLE);
        }

        dialog = new ProgressDialog(BluetoothActivity.this);

        // With Bluetooth off, initServer runs later from the bluetoothOn callback.
        if (bluetoothM.isEnabled()) {
            initServer();
        }

        // A null result leaves an empty list and skips the refresh.
        searchedDevices = bluetoothM.getBondDevices();
        if (searchedDevices == null) searchedDevices = new ArrayList<BluetoothDevice>();
        else {
            refreshMenuItems(doAdapter());
        }

    }

    /**
     * Attaches the portrait switch and slider handlers. Each switch sends one of a pair of command
     * bytes chosen by its flag, then 0xde. The pairs run from 0xe6/0xe7 for power 1 to 0xf4/0xf5
     * for strobe 4, and the first byte of a pair is sent when the flag is false. A tap does not
     * change the flag; the flag and image change only when a status frame reaches show_result.
     */
    public void bottonctl() {

        powerT1 = (ImageButton) findViewById(R.id.PORTButtonpower11);
        powerT1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: with led1onoff false a tap sends 0xe6 then 0xde. Tapping again before a
                // status frame arrives sends 0xe6 again, because led1onoff is still false.
                if (led1onoff != true) try {
                    BOutStream.write(0xe6);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xe7);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The trailing 0xde is sent whether or not the command write failed, and a failure
                // of this write is ignored without logging.
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });
        powerT12 = (ImageButton) findViewById(R.id.PORTButtonstrobe11);
        powerT12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led1strobe != true) try {
                    BOutStream.write(0xe8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xe9);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });
        powerT2 = (ImageButton) findViewById(R.id.PORTButtonpower12);
        powerT2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led2onoff != true) try {
                    BOutStream.write(0xea);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xeb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });
        powerT22 = (ImageButton) findViewById(R.id.PORTButtonstrobe12);
        powerT22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led2strobe != true) try {
                    BOutStream.write(0xec);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });

        powerT3 = (ImageButton) findViewById(R.id.PORTButtonpower13);
        powerT3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led3onoff != true) try {
                    BOutStream.write(0xee);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xef);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }

            }
        });
        powerT32 = (ImageButton) findViewById(R.id.PORTButtonstrobe13);
        powerT32.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led3strobe != true) try {
                    BOutStream.write(0xf0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xf1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });


        powerT4 = (ImageButton) findViewById(R.id.PORTButtonpower14);
        powerT4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led4onoff != true) try {
                    BOutStream.write(0xf2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xf3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });
        powerT42 = (ImageButton) findViewById(R.id.PORTButtonstrobe14);
        powerT42.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led4strobe != true) try {
                    BOutStream.write(0xf4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xf5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });
        // Each slider is set to 51 before its listener is attached, so the reset itself sends no
        // byte. The four listener objects are the same ones LAND1bottonctl attaches to the
        // landscape sliders.
        seek1 = (SeekBar) findViewById(R.id.PORTdim11);
        seek1.setProgress(51);
        seek1.setOnSeekBarChangeListener(seek1Listener);
        seek2 = (SeekBar) findViewById(R.id.PORTdim12);
        seek2.setProgress(51);
        seek2.setOnSeekBarChangeListener(seek2Listener);
        seek3 = (SeekBar) findViewById(R.id.PORTdim13);
        seek3.setProgress(51);
        seek3.setOnSeekBarChangeListener(seek3Listener);
        seek4 = (SeekBar) findViewById(R.id.PORTdim14);
        seek4.setProgress(51);
        seek4.setOnSeekBarChangeListener(seek4Listener);
    }

    /**
     * Landscape copy of bottonctl with the same command bytes and slider listeners, looked up by
     * LAND ids. It reassigns the same powerT and seek fields.
     */
    public void LAND1bottonctl() {


        powerT1 = (ImageButton) findViewById(R.id.LANDButtonpower11);
        powerT1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led1onoff != true) try {
                    BOutStream.write(0xe6);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xe7);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });
        powerT12 = (ImageButton) findViewById(R.id.LANDButtonstrobe11);
        powerT12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led1strobe != true) try {
                    BOutStream.write(0xe8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xe9);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });
        powerT2 = (ImageButton) findViewById(R.id.LANDButtonpower12);
        powerT2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led2onoff != true) try {
                    BOutStream.write(0xea);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xeb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });
        powerT22 = (ImageButton) findViewById(R.id.LANDButtonstrobe12);
        powerT22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led2strobe != true) try {
                    BOutStream.write(0xec);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });

        powerT3 = (ImageButton) findViewById(R.id.LANDButtonpower13);
        powerT3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led3onoff != true) try {
                    BOutStream.write(0xee);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xef);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }

            }
        });
        powerT32 = (ImageButton) findViewById(R.id.LANDButtonstrobe13);
        powerT32.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led3strobe != true) try {
                    BOutStream.write(0xf0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xf1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });


        powerT4 = (ImageButton) findViewById(R.id.LANDButtonpower14);
        powerT4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led4onoff != true) try {
                    BOutStream.write(0xf2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xf3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });
        powerT42 = (ImageButton) findViewById(R.id.LANDButtonstrobe14);
        powerT42.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (led4strobe != true) try {
                    BOutStream.write(0xf4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else try {
                    BOutStream.write(0xf5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BOutStream.write(0xde);
                } catch (Exception e) {

                }
            }
        });
        seek1 = (SeekBar) findViewById(R.id.LANDdim11);
        seek1.setProgress(51);
        seek1.setOnSeekBarChangeListener(seek1Listener);
        seek2 = (SeekBar) findViewById(R.id.LANDdim12);
        seek2.setProgress(51);
        seek2.setOnSeekBarChangeListener(seek2Listener);
        seek3 = (SeekBar) findViewById(R.id.LANDdim13);
        seek3.setProgress(51);
        seek3.setOnSeekBarChangeListener(seek3Listener);
        seek4 = (SeekBar) findViewById(R.id.LANDdim14);
        seek4.setProgress(51);
        seek4.setOnSeekBarChangeListener(seek4Listener);
    }

    /**
     * Fills the four landscape labels from the "strings" preferences under keys aac1 to aac4; a
     * key that was never saved gives an empty label. The setup screens write these keys, so
     * returning from setup shows the new names.
     */
    public void LAND1AACNAMEUPDATA() {

        AACNAME1 = (TextView) findViewById(R.id.LANDACC11);
        AACNAME2 = (TextView) findViewById(R.id.LANDACC12);
        AACNAME3 = (TextView) findViewById(R.id.LANDACC13);
        AACNAME4 = (TextView) findViewById(R.id.LANDACC14);

        SharedPreferences setting = BluetoothActivity.this.getSharedPreferences("strings", MODE_PRIVATE);
        String AAC1value = setting.getString("aac1", "");
        String AAC2value = setting.getString("aac2", "");
        String AAC3value = setting.getString("aac3", "");
        String AAC4value = setting.getString("aac4", "");

        AACNAME1.setText(AAC1value);
        AACNAME2.setText(AAC2value);
        AACNAME3.setText(AAC3value);
        AACNAME4.setText(AAC4value);


    }

    /**
     * Portrait version of LAND1AACNAMEUPDATA, reading the same four keys into the PORT labels.
     */
    public void AACNAMEUPDATA() {

        AACNAME1 = (TextView) findViewById(R.id.PORTACC11);
        AACNAME2 = (TextView) findViewById(R.id.PORTACC12);
        AACNAME3 = (TextView) findViewById(R.id.PORTACC13);
        AACNAME4 = (TextView) findViewById(R.id.PORTACC14);

        SharedPreferences setting = BluetoothActivity.this.getSharedPreferences("strings", MODE_PRIVATE);
        String AAC1value = setting.getString("aac1", "");
        String AAC2value = setting.getString("aac2", "");
        String AAC3value = setting.getString("aac3", "");
        String AAC4value = setting.getString("aac4", "");

        AACNAME1.setText(AAC1value);
        AACNAME2.setText(AAC2value);
        AACNAME3.setText(AAC3value);
        AACNAME4.setText(AAC4value);


    }

    /**
     * Replaces the screen with the portrait setup layout. Callers set setup_en to true first, so
     * the ticker and status frames leave alone the main-screen views this layout lacks. The four
     * name fields are loaded from preferences, the save button writes them back, and the text
     * watchers light the save indicator after any edit.
     */
    public void setuplayout() {
        setContentView(R.layout.setup);
        ImageView PORT1home = (ImageView) findViewById(R.id.PORT1setACChome);
        PORT1home.setImageResource(R.drawable.home);
        ImageView PORT1save = (ImageView) findViewById(R.id.PORT1ACCsave);

        PORT1save.setImageResource(R.drawable.savelow);
        ImageView PORT1setup = (ImageView) findViewById(R.id.PORT1ACCsetup);
        PORT1setup.setImageResource(R.drawable.setuplow);
        TextView PORT1Texthome = (TextView) findViewById(R.id.PORT1setTexthome);
        PORT1Texthome.setTextColor(Color.argb(255, 149, 152, 154));
        TextView PORT1Textsave = (TextView) findViewById(R.id.PORT1Textsave);
        PORT1Textsave.setTextColor(Color.argb(146, 149, 152, 154));
        TextView PORTTextsetup = (TextView) findViewById(R.id.PORT1textViewsetup);
        PORTTextsetup.setTextColor(Color.argb(146, 149, 152, 154));
        AAC1Name = (EditText) findViewById(R.id.PORTeditAAC11Name);
        AAC2Name = (EditText) findViewById(R.id.PORTeditAAC12Name);
        AAC3Name = (EditText) findViewById(R.id.PORTeditAAC13Name);
        AAC4Name = (EditText) findViewById(R.id.PORTeditAAC14Name);

        SharedPreferences setting = BluetoothActivity.this.getSharedPreferences("strings", MODE_PRIVATE);
        String AAC1value = setting.getString("aac1", "");
        String AAC2value = setting.getString("aac2", "");
        String AAC3value = setting.getString("aac3", "");
        String AAC4value = setting.getString("aac4", "");

        AAC1Name.setText(AAC1value);
        AAC2Name.setText(AAC2value);
        AAC3Name.setText(AAC3value);
        AAC4Name.setText(AAC4value);


        // The 20-character limit is installed after the stored text is loaded, so it applies to
        // edits made from here on. setFilters replaces any filters declared in the layout.
        AAC1Name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        AAC2Name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        AAC3Name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        AAC4Name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        ImageButtonmain = (ImageButton) findViewById(R.id.PORT1setButtonhome);
        ImageButtonmain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mainlayout();
                setup_en = false;
            }
        });
        // Opens the help screen; setup_en stays true there.
        Button PORTButtontap = (Button) findViewById(R.id.PORTButtontap1);
        PORTButtontap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                taplayout();
            }
        });

        // Writes all four names with commit, which saves synchronously on the UI thread. The
        // fields are then made non-focusable, so they cannot be edited again until the setup
        // layout is rebuilt, and the save indicator returns to its dimmed look.
        ImageButtonsave = (ImageButton) findViewById(R.id.PORT1Buttonsave);
        ImageButtonsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences setting = BluetoothActivity.this.getSharedPreferences("strings", MODE_PRIVATE);
                String s1 = AAC1Name.getText().toString();
                String s2 = AAC2Name.getText().toString();
                String s3 = AAC3Name.getText().toString();
                String s4 = AAC4Name.getText().toString();
                SharedPreferences.Editor editer = setting.edit();
                editer.putString("aac1", s1);
                editer.putString("aac2", s2);
                editer.putString("aac3", s3);
                editer.putString("aac4", s4);
                editer.commit();
                AAC1Name.clearFocus();
                AAC1Name.setFocusable(false);
                AAC2Name.setFocusable(false);
                AAC3Name.setFocusable(false);
                AAC4Name.setFocusable(false);
                AAC2Name.clearFocus();
                AAC3Name.clearFocus();
                AAC4Name.clearFocus();

                TextView PORT1Textsave = (TextView) findViewById(R.id.PORT1Textsave);
                PORT1Textsave.setTextColor(Color.argb(146, 149, 152, 154));
                ImageView PORT1ACCsave = (ImageView) findViewById(R.id.PORT1ACCsave);
                PORT1ACCsave.setImageResource(R.drawable.savelow);
            }
        });


        // The watchers are added after setText, so loading the stored names does not light the
        // save indicator, but any later change to any field does.
        AAC1Name.clearFocus();
        AAC2Name.clearFocus();
        AAC3Name.clearFocus();
        AAC4Name.clearFocus();

        // Alpha 255 marks unsaved edits; saving sets the caption back to 146.
        AAC1Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView PORT1Textsave = (TextView) findViewById(R.id.PORT1Textsave);
                PORT1Textsave.setTextColor(Color.argb(255, 149, 152, 154));
                ImageView PORT1ACCsave = (ImageView) findViewById(R.id.PORT1ACCsave);
                PORT1ACCsave.setImageResource(R.drawable.save);
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        AAC2Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView PORT1Textsave = (TextView) findViewById(R.id.PORT1Textsave);
                PORT1Textsave.setTextColor(Color.argb(255, 149, 152, 154));
                ImageView PORT1ACCsave = (ImageView) findViewById(R.id.PORT1ACCsave);
                PORT1ACCsave.setImageResource(R.drawable.save);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        AAC3Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView PORT1Textsave = (TextView) findViewById(R.id.PORT1Textsave);
                PORT1Textsave.setTextColor(Color.argb(255, 149, 152, 154));
                ImageView PORT1ACCsave = (ImageView) findViewById(R.id.PORT1ACCsave);
                PORT1ACCsave.setImageResource(R.drawable.save);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        AAC4Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView PORT1Textsave = (TextView) findViewById(R.id.PORT1Textsave);
                PORT1Textsave.setTextColor(Color.argb(255, 149, 152, 154));
                ImageView PORT1ACCsave = (ImageView) findViewById(R.id.PORT1ACCsave);
                PORT1ACCsave.setImageResource(R.drawable.save);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Landscape setup screen: the same load, limit, save and watcher steps as setuplayout, applied
     * to LAND ids. Its info button opens the landscape help screen instead of a tap button.
     */
    public void LAND1setuplayout() {
        setContentView(R.layout.landsetup1);
        ImageView LAND1home = (ImageView) findViewById(R.id.LAND1setACChome);
        LAND1home.setImageResource(R.drawable.home);
        ImageView LAND1save = (ImageView) findViewById(R.id.LAND1setACCsave);
        LAND1save.setImageResource(R.drawable.savelow);
        ImageView LAND1setup = (ImageView) findViewById(R.id.LAND1setACCsetup);
        LAND1setup.setImageResource(R.drawable.setuplow);
        ImageView LAND1info = (ImageView) findViewById(R.id.LAND1setACCinfo);
        LAND1info.setImageResource(R.drawable.info);
        TextView LAND1Texthome = (TextView) findViewById(R.id.LAND1setTexthome);
        LAND1Texthome.setTextColor(Color.argb(255, 149, 152, 154));
        TextView LAND1Textsave = (TextView) findViewById(R.id.LAND1setTextsave);
        LAND1Textsave.setTextColor(Color.argb(146, 149, 152, 154));
        TextView LAND1Textsetup = (TextView) findViewById(R.id.LAND1settextViewsetup);
        LAND1Textsetup.setTextColor(Color.argb(146, 149, 152, 154));
        TextView LAND1Textinfo = (TextView) findViewById(R.id.LAND1setTextinfo);
        LAND1Textinfo.setTextColor(Color.argb(255, 149, 152, 154));
        AAC1Name = (EditText) findViewById(R.id.LANDeditAAC11Name);
        AAC2Name = (EditText) findViewById(R.id.LANDeditAAC12Name);
        AAC3Name = (EditText) findViewById(R.id.LANDeditAAC13Name);
        AAC4Name = (EditText) findViewById(R.id.LANDeditAAC14Name);

        SharedPreferences setting = BluetoothActivity.this.getSharedPreferences("strings", MODE_PRIVATE);
        String AAC1value = setting.getString("aac1", "");
        String AAC2value = setting.getString("aac2", "");
        String AAC3value = setting.getString("aac3", "");
        String AAC4value = setting.getString("aac4", "");

        AAC1Name.setText(AAC1value);
        AAC2Name.setText(AAC2value);
        AAC3Name.setText(AAC3value);
        AAC4Name.setText(AAC4value);
        AAC1Name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        AAC2Name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        AAC3Name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        AAC4Name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        ImageButtonmain = (ImageButton) findViewById(R.id.LAND1setButtonhome);
        ImageButtonmain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LAND1mainlayout();
                setup_en = false;
            }
        });
        ImageButton LAND1Buttoninfo = (ImageButton) findViewById(R.id.LAND1setButtoninfo);
        LAND1Buttoninfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                land1taplayout();
            }
        });

        ImageButtonsave = (ImageButton) findViewById(R.id.LAND1setButtonsave);
        ImageButtonsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences setting = BluetoothActivity.this.getSharedPreferences("strings", MODE_PRIVATE);
                String s1 = AAC1Name.getText().toString();
                String s2 = AAC2Name.getText().toString();
                String s3 = AAC3Name.getText().toString();
                String s4 = AAC4Name.getText().toString();
                SharedPreferences.Editor editer = setting.edit();
                editer.putString("aac1", s1);
                editer.putString("aac2", s2);
                editer.putString("aac3", s3);
                editer.putString("aac4", s4);
                editer.commit();
                AAC1Name.clearFocus();
                AAC1Name.setFocusable(false);
                AAC2Name.setFocusable(false);
                AAC3Name.setFocusable(false);
                AAC4Name.setFocusable(false);
                AAC2Name.clearFocus();
                AAC3Name.clearFocus();
                AAC4Name.clearFocus();

                TextView LAND1Textsave = (TextView) findViewById(R.id.LAND1setTextsave);
                LAND1Textsave.setTextColor(Color.argb(146, 149, 152, 154));
                ImageView LAND1ACCsave = (ImageView) findViewById(R.id.LAND1setACCsave);
                LAND1ACCsave.setImageResource(R.drawable.savelow);
            }
        });


        AAC1Name.clearFocus();
        AAC2Name.clearFocus();
        AAC3Name.clearFocus();
        AAC4Name.clearFocus();

        AAC1Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView LAND1Textsave = (TextView) findViewById(R.id.LAND1setTextsave);
                LAND1Textsave.setTextColor(Color.argb(255, 149, 152, 154));
                ImageView LAND1ACCsave = (ImageView) findViewById(R.id.LAND1setACCsave);
                LAND1ACCsave.setImageResource(R.drawable.save);
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        AAC2Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView LAND1Textsave = (TextView) findViewById(R.id.LAND1setTextsave);
                LAND1Textsave.setTextColor(Color.argb(255, 149, 152, 154));
                ImageView LAND1ACCsave = (ImageView) findViewById(R.id.LAND1setACCsave);
                LAND1ACCsave.setImageResource(R.drawable.save);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        AAC3Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView LAND1Textsave = (TextView) findViewById(R.id.LAND1setTextsave);
                LAND1Textsave.setTextColor(Color.argb(255, 149, 152, 154));
                ImageView LAND1ACCsave = (ImageView) findViewById(R.id.LAND1setACCsave);
                LAND1ACCsave.setImageResource(R.drawable.save);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        AAC4Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView LAND1Textsave = (TextView) findViewById(R.id.LAND1setTextsave);
                LAND1Textsave.setTextColor(Color.argb(255, 149, 152, 154));
                ImageView LAND1ACCsave = (ImageView) findViewById(R.id.LAND1setACCsave);
                LAND1ACCsave.setImageResource(R.drawable.save);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Rebuilds the portrait main screen. The order matters because portinit looks up views in the
     * layout just set.
     */
    public void mainlayout() {
        setContentView(R.layout.menu_main);
        portinit();

    }

    /**
     * Landscape counterpart of mainlayout: sets land1, then runs landinit against it.
     */
    public void LAND1mainlayout() {
        setContentView(R.layout.land1);
        landinit();

    }

    /**
     * Portrait help screen. ScrollingMovementMethod lets the text view scroll through text longer
     * than its height. Only the setup button is wired, and it returns to setuplayout. setup_en
     * stays true, so the ticker and status frames remain paused while this screen is shown.
     */
    public void taplayout() {
        setContentView(R.layout.tap);

        TextView tap = (TextView) findViewById(R.id.PORTtapTextview);
        tap.setMovementMethod(new ScrollingMovementMethod());
        ImageView PORT1home = (ImageView) findViewById(R.id.PORT1tapACChome);
        PORT1home.setImageResource(R.drawable.homelow);
        ImageView PORT1connect = (ImageView) findViewById(R.id.PORT1tapACCscan);

        PORT1connect.setImageResource(R.drawable.scanlow);
        ImageView PORT1setup = (ImageView) findViewById(R.id.PORT1tapACCsetup);
        PORT1setup.setImageResource(R.drawable.setup);
        TextView PORT1Texthome = (TextView) findViewById(R.id.PORT1tapTexthome);
        PORT1Texthome.setTextColor(Color.argb(100, 149, 152, 154));
        TextView PORTTextscan = (TextView) findViewById(R.id.PORT1tapTextconnect);
        PORTTextscan.setTextColor(Color.argb(100, 149, 152, 154));
        TextView PORTTextsetup = (TextView) findViewById(R.id.PORT1taptextViewsetup);
        PORTTextsetup.setTextColor(Color.argb(255, 149, 152, 154));
        ImageButtonsetup = (ImageButton) findViewById(R.id.PORT1tapButtonsetup);
        ImageButtonsetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setuplayout();
            }
        });
    }

    /**
     * Landscape help screen, reached from the info button of the landscape setup screen and
     * leading back to LAND1setuplayout.
     */
    public void land1taplayout() {
        setContentView(R.layout.landtap);
        TextView tap = (TextView) findViewById(R.id.LANDtapTextview);
        tap.setMovementMethod(new ScrollingMovementMethod());
        ImageView LAND1home = (ImageView) findViewById(R.id.LAND1tapACChome);
        LAND1home.setImageResource(R.drawable.homelow);
        ImageView LAND1connect = (ImageView) findViewById(R.id.LAND1tapACCconnect);
        LAND1connect.setImageResource(R.drawable.scanlow);
        ImageView LAND1setup = (ImageView) findViewById(R.id.LAND1tapACCsetup);
        LAND1setup.setImageResource(R.drawable.setup);
        ImageView LAND1info = (ImageView) findViewById(R.id.LAND1tapACCinfo);
        LAND1info.setImageResource(R.drawable.infolow);
        TextView LAND1Texthome = (TextView) findViewById(R.id.LAND1tapTexthome);
        LAND1Texthome.setTextColor(Color.argb(100, 149, 152, 154));
        TextView LAND1Textscan = (TextView) findViewById(R.id.LAND1tapButtonconnect);
        LAND1Textscan.setTextColor(Color.argb(100, 149, 152, 154));
        TextView LAND1Textsetup = (TextView) findViewById(R.id.LAND1taptextViewsetup);
        LAND1Textsetup.setTextColor(Color.argb(255, 149, 152, 154));
        TextView LAND1Textinfo = (TextView) findViewById(R.id.LAND1tapTextinfo);
        LAND1Textinfo.setTextColor(Color.argb(100, 149, 152, 154));
        ImageButtonsetup = (ImageButton) findViewById(R.id.LAND1tapButtonsetup);
        ImageButtonsetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LAND1setuplayout();
            }
        });
    }


    /**
     * Builds one row per device in searchedDevices, in list order, as {-1, name plus newline plus
     * bond state, -1, null}. An empty list returns null, the same value the refresh paths pass to
     * clear the list. A device whose getName() returns null shows the word null, through string
     * concatenation. Listing any unbonded device also disables the switches.
     */
    private Object[][] doAdapter() {
        if (searchedDevices.size() == 0)
            return null;
        Object[][] items = new Object[searchedDevices.size()][4];
        for (int i = 0; i < searchedDevices.size(); i++) {
            BluetoothDevice device = searchedDevices.get(i);
            items[i][0] = -1;
            String state = "";
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDED:
                    state = "Have Bonded";
                    break;
                case BluetoothDevice.BOND_BONDING:
                    state = "Bonding...";
                    break;
                case BluetoothDevice.BOND_NONE:
                    state = "No Bonded";
                    if (port_land == true) LAND1set_btn_status(false);
                    else set_btn_status(false);

                    break;
                default:
                    break;
            }
            items[i][1] = device.getName() + "\n" + state;
            items[i][2] = -1;
            items[i][3] = null;
        }
        return items;
    }

    /**
     * Called on each onPrepareOptionsMenu, so the menu is cleared first. Exactly one of open and
     * close is visible, depending on whether Bluetooth is enabled. The search and discoverable
     * items are enabled from bluetoothM's isSearch and isDiscovery.
     */
    private void createMenu(Menu menu) {
        menu.clear();
        MenuItem itemOpen = menu.add(0, MENU_OPEN, 0, R.string.open_bluetooth);
        MenuItem itemClose = menu.add(0, MENU_CLOSE, 0, R.string.close_bluetooth);
        if (bluetoothM.isEnabled()) {
            itemOpen.setVisible(false);
        } else {
            itemClose.setVisible(false);
        }
        MenuItem itemSearch = menu.add(0, MENU_SEARCH, 0, R.string.search_device);
        itemSearch.setEnabled(bluetoothM.isSearch());
        MenuItem itemEnable = menu.add(0, MENU_DISCOVERY, 0, R.string.checked_enable);
        itemEnable.setEnabled(bluetoothM.isDiscovery());
    }

    private void menuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_OPEN:
                // The dialog is non-cancelable. The bluetoothOn callback dismisses it, and so does
                // onActivityResult when request 0 returns without RESULT_OK.
                dialog.setCancelable(false);
                dialog.setTitle("Please Wait");
                dialog.setMessage("Opening Bluetooth...");
                dialog.show();
                bluetoothM.enable();
                break;
            case MENU_CLOSE:
                dialog.setCancelable(false);
                dialog.setTitle("Please Wait");
                dialog.setMessage("Closeing Bluetooth...");
                dialog.show();
                bluetoothM.disable();
                // The switches are disabled at once rather than waiting for the off callback.
                if (port_land == true) LAND1set_btn_status(false);
                else set_btn_status(false);
                break;
            case MENU_DISCOVERY:
                bluetoothM.setBluetoothDiscovering(120);
                break;
            // Same search steps as the Go buttons, without restyling the header or setting the
            // scanning flags.
            case MENU_SEARCH:
                searchedDevices.clear();
                refreshMenuItems(null);
                bluetoothM.searchDevice();
                searchedDevices = bluetoothM.getBondDevices();
                if (searchedDevices == null)
                    searchedDevices = new ArrayList<BluetoothDevice>();
                else {
                    refreshMenuItems(doAdapter());
                }
                break;
            // Sends a fixed ASCII text on a worker thread through connectServerSocket, then closes
            // the stream and the socket, so afterwards the field holds a closed socket.
            case MENU_SEND:
                new Thread() {
                    @Override
                    public void run() {
                        if (connectServerSocket != null) {
                            try {
                                connectServerSocket.connect();
                                OutputStream o = connectServerSocket.getOutputStream();
                                String str = "hello world";
                                o.write(str.getBytes());
                                o.flush();
                                o.close();
                                connectServerSocket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }.start();
                break;
        }
    }

    /**
     * Paired with onResume so each registerBluetooth call is matched by one unregisterBluetooth
     * call.
     */
    @Override
    protected void onPause() {
        bluetoothM.unregisterBluetooth();
        super.onPause();
    }

    @Override
    protected void onResume() {
        bluetoothM.registerBluetooth();
        super.onResume();
    }

    /**
     * Confirm dialog for leaving. On confirm it closes the socket if one was ever created,
     * finishes the activity and calls System.exit(0), which also ends MyThread's loop and any
     * reader thread. The cancel button does nothing.
     */
    protected void doExit() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.exit_message))
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface,
                                                int i) {
                                if (connectServerSocket != null) {
                                    cancelconnect();
                                }
                                finish();
                                System.exit(0);
                            }
                        }
                )
                .setNeutralButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                            }
                        }
                )
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held Back key opens the dialog; repeats and other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            doExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        menuItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        createMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For request code 0, success only shows a toast and leaves the progress dialog to
     * bluetoothOn, while any other result dismisses the dialog here. A picked picture arrives
     * under SEND_IMAGE_REQUEST_CODE and goes to sendPicture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Toast.makeText(BluetoothActivity.this, "Open Succese",
                    Toast.LENGTH_SHORT).show();
        } else if (requestCode == 0) {
            dialog.dismiss();
        } else if (requestCode == SEND_IMAGE_REQUEST_CODE
                && resultCode == RESULT_OK) {
            sendPicture(data.getData());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks bluetoothM to start the server side. Success shows a toast and clears scanning; an
     * IOException shows a failure toast and leaves scanning unchanged. Called from init when
     * Bluetooth is already on and from bluetoothOn.
     */
    private void initServer() {
        try {


            bluetoothM.initServer();
            Toast.makeText(BluetoothActivity.this, "Data Initialization ",
                    Toast.LENGTH_SHORT).show();
            scanning = false;
        } catch (IOException e) {
            Toast.makeText(BluetoothActivity.this, "Data Initialization Failed",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void destroyServer() {
    }

    /**
     * Callback target handed to MBluetoothManager in init; its methods update the device list, the
     * connection flags and the progress dialog.
     */
    private class BluetoothListener implements BluetoothManagerListener {

        /**
         * Connects automatically during a search. It acts only when Bluetooth is on, the list is
         * not empty, and the found device is named exactly "Trigger" and is already bonded; other
         * devices are ignored and not added to the list. A matching device is appended without a
         * duplicate check, so a bonded device already in the list then appears twice.
         */
        @Override
        public void searchNewDevice(BluetoothDevice device) {
            if (!bluetoothM.isEnabled()) {
                Toast.makeText(BluetoothActivity.this, "No Bluetooth Opened", Toast.LENGTH_SHORT).show();
                if (port_land == true) LAND1set_btn_status(false);
                else set_btn_status(false);

                return;
            }
            if (searchedDevices.size() != 0) {
                if (device.getName() != null && device.getName().equals("Trigger") && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    searchedDevices.add(device);
                    refreshMenuItems(doAdapter());
                    if (connectServerSocket != null) cancelconnect();
                    // Connects the same way as dealOnClick, on a worker thread, after closing any
                    // previous socket.
                    connectServerSocket = bluetoothM.connectBySPPUUID(device);
                    if (connectServerSocket != null) {
                        new Thread() {
                            @Override
                            public void run() {
                                if (connectServerSocket != null) {
                                    try {
                                        connectServerSocket.connect();
                                        BOutStream = connectServerSocket.getOutputStream();
                                        mmInStream = new DataInputStream(new BufferedInputStream(connectServerSocket.getInputStream()));
                                        blue_tooth_msg_thread = new bluetoothMsgThread(mmInStream, bluetoothMessageHandle);
                                        blue_tooth_msg_thread.start();

                                        try {
                                            BOutStream.write(0xde);
                                        } catch (Exception e) {
                                        }

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }.start();

                    }
                    mmdevice = device;
                    // The flags are set before the view lookup, so they hold even when the lookup
                    // finds no view on the current layout, such as the setup screen, and the
                    // resulting exception is swallowed.
                    try {
                        scan_state = false;
                        connect_state = true;
                        if (port_land == true) {
                            ImageView LAND1ENconnect = (ImageView) findViewById(R.id.LAND1ENconnectimage);
                            LAND1ENconnect.getBackground().setAlpha(0);
                        } else {
                            ImageView PORT1ENconnect = (ImageView) findViewById(R.id.PORT1ENconnectimage);
                            PORT1ENconnect.getBackground().setAlpha(0);
                        }
                    } catch (Exception e) {
                    }
                    // Discovery stops once the device is found, and clearing scanning makes
                    // connect_state stop blinking and start waiting for status frames.
                    bluetoothM.cancelDiscovery();
                    scanning = false;
                }
                return;
            } else return;
        }

        @Override
        public void bluetoothNameChanged(String name) {
        }

        /**
         * Bluetooth turned on: the wait dialog is dismissed and the server side is started.
         */
        @Override
        public void bluetoothOn() {
            dialog.dismiss();
            initServer();
        }

        @Override
        public void bluetoothOff() {
            dialog.dismiss();
            destroyServer();
        }

        @Override
        public void startScanDevice() {
        }

        /**
         * The end of discovery stops the icon blink even when nothing connected.
         */
        @Override
        public void endScanDevice() {
            scanning = false;
        }

        @Override
        public void scanModeChanged(int newMode, int oldMode) {
        }

        /**
         * Devices are matched by address, so a device already listed is refreshed in place and a
         * new one is appended and shown.
         */
        @Override
        public void deviceBondStateChanged(BluetoothDevice device, int newState,
                                           int oldState) {
            for (BluetoothDevice savedDevice : searchedDevices) {
                if (device.getAddress().equals(savedDevice.getAddress())) {
                    refreshMenuItems(doAdapter());
                    return;
                }
            }
            searchedDevices.add(device);
            refreshMenuItems(doAdapter());
        }

        /**
         * On a worker thread, opens the accepted socket's input stream and closes it again without
         * reading from it. outOpened is false, so the output stream is not opened.
         */
        @Override
        public void acceptNewSocket(final BluetoothSocket socket) {
            final boolean inOpened = true;
            final boolean outOpened = false;
            new Thread() {
                @Override
                public void run() {
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        if (inOpened) {
                            is = socket.getInputStream();
                        }
                        if (outOpened) {
                            os = socket.getOutputStream();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                            if (outOpened) {
                                os.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Runs on each 500 ms tick from statehandler outside setup. With Bluetooth off it counts ticks
     * and clears scanning after ten. While scanning it toggles connectbox and swaps the scan icon
     * on each tick. Otherwise it compares LEDstate with LEDstatebuf: a change means a frame
     * arrived, so it shows Connected and resets time_out, and five ticks in a row without a change
     * switch the header back to Connect with Go shown.
     */
    public void connect_state() {

        if (!bluetoothM.isEnabled()) {
            scantime_out++;
            if (scantime_out >= 10) {
                scantime_out = 0;
                scanning = false;
            } //holding 5 second
        } //bluetooth not enable
        // Example: ticks at 0, 0.5 and 1.0 s show scanlow, scan and scanlow, a one-second blink,
        // because connectbox flips on each call.
        if (scanning == true) {
            if (connectbox == false) {
                connectbox = true;
                if (port_land == true) {
                    ImageView LAND1connect = (ImageView) findViewById(R.id.LAND1mainACCscan);
                    LAND1connect.setImageResource(R.drawable.scanlow);
                } else {
                    ImageView PORT1connect = (ImageView) findViewById(R.id.PORTmainACCscan);
                    PORT1connect.setImageResource(R.drawable.scanlow);
                }
            } else {
                connectbox = false;
                if (port_land == true) {
                    ImageView LAND1connect = (ImageView) findViewById(R.id.LAND1mainACCscan);
                    LAND1connect.setImageResource(R.drawable.scan);
                } else {
                    ImageView PORT1connect = (ImageView) findViewById(R.id.PORTmainACCscan);
                    PORT1connect.setImageResource(R.drawable.scan);
                }
            }
        } else {

            // LEDstatebuf is synced at once, so each frame causes one restyle on the next tick and
            // resets time_out, and steady frames keep landing in this branch.
            if (LEDstatebuf != LEDstate) {

                time_out = 0;

                LEDstatebuf = LEDstate;
                if (port_land == true) {
                    TextView LANDTextscan = (TextView) findViewById(R.id.LAND1mainTextconnect);
                    LANDTextscan.setText("Connected");
                    ImageView LAND1ENconnect = (ImageView) findViewById(R.id.LAND1ENconnectimage);
                    LAND1ENconnect.getBackground().setAlpha(0);
                    ImageView LAND1ENgo = (ImageView) findViewById(R.id.LAND1ENGOimage);
                    LAND1ENgo.getBackground().setAlpha(0);
                    ImageButton landgo = (ImageButton) findViewById(R.id.LANDGO1);
                    landgo.setVisibility(View.GONE);
                    ImageView LAND1home = (ImageView) findViewById(R.id.LAND1mainACChome);
                    LAND1home.setImageResource(R.drawable.homelow);
                    ImageView LAND1connect2 = (ImageView) findViewById(R.id.LAND1mainACCscan);
                    LAND1connect2.setImageResource(R.drawable.scan);
                    ImageView LAND1setup2 = (ImageView) findViewById(R.id.LAND1mainACCsetup);
                    LAND1setup2.setImageResource(R.drawable.setup);
                    ImageView LAND1info2 = (ImageView) findViewById(R.id.LAND1mainACCinfo);
                    LAND1info2.setImageResource(R.drawable.infolow);
                    TextView LAND1Texthome2 = (TextView) findViewById(R.id.LAND1mainTexthome);
                    LAND1Texthome2.setTextColor(Color.argb(100, 149, 152, 154));
                    TextView LAND1Textscan2 = (TextView) findViewById(R.id.LAND1mainTextconnect);
                    LAND1Textscan2.setTextColor(Color.argb(255, 149, 152, 154));
                    TextView LAND1Textsetup2 = (TextView) findViewById(R.id.LAND1maintextViewsetup);
                    LAND1Textsetup2.setTextColor(Color.argb(255, 149, 152, 154));
                    TextView LAND1Textinfo2 = (TextView) findViewById(R.id.LAND1mainTextinfo);
                    LAND1Textinfo2.setTextColor(Color.argb(100, 149, 152, 154));
                    ImageButton LAND1setup_en = (ImageButton) findViewById(R.id.LAND1mainButtonsetup);
                    LAND1setup_en.setEnabled(true);
                    ImageButton go = (ImageButton) findViewById(R.id.LANDGO1);
                    go.setEnabled(false);
                } else {
                    TextView PORTTextscan = (TextView) findViewById(R.id.PORTmainTextconnect);
                    PORTTextscan.setText("Connected");
                    ImageView PORT1ENconnect = (ImageView) findViewById(R.id.PORT1ENconnectimage);
                    PORT1ENconnect.getBackground().setAlpha(0);
                    ImageView PORT1ENgoimage = (ImageView) findViewById(R.id.PORT1ENGOimage);
                    PORT1ENgoimage.getBackground().setAlpha(0);
                    ImageButton portgo = (ImageButton) findViewById(R.id.PORTGO1);
                    portgo.setVisibility(View.GONE);
                    ImageView PORT1home2 = (ImageView) findViewById(R.id.PORTmainACChome);
                    PORT1home2.setImageResource(R.drawable.homelow);
                    ImageView PORT1connect2 = (ImageView) findViewById(R.id.PORTmainACCscan);

                    PORT1connect2.setImageResource(R.drawable.scan);
                    ImageView PORT1setup2 = (ImageView) findViewById(R.id.PORTmainACCsetup);
                    PORT1setup2.setImageResource(R.drawable.setup);
                    TextView PORT1Texthome2 = (TextView) findViewById(R.id.PORTmainTexthome);
                    PORT1Texthome2.setTextColor(Color.argb(100, 149, 152, 154));
                    TextView PORTTextscan2 = (TextView) findViewById(R.id.PORTmainTextconnect);
                    PORTTextscan2.setTextColor(Color.argb(255, 149, 152, 154));
                    TextView PORTTextsetup2 = (TextView) findViewById(R.id.PORTmaintextViewsetup);
                    PORTTextsetup2.setTextColor(Color.argb(255, 149, 152, 154));
                    ImageButton PORTsetup_en = (ImageButton) findViewById(R.id.PORTmainButtonsetup);
                    PORTsetup_en.setEnabled(true);
                    ImageButton go = (ImageButton) findViewById(R.id.PORTGO1);
                    go.setEnabled(false);

                }

            } else {
                // Example: frames stop after the tick at 3.0 s. time_out reaches 5 on the tick at
                // 5.5 s, which shows Connect, and then restarts from 0, so the Connect look is
                // reapplied every 2.5 s while no frames arrive.
                time_out++;
                if (time_out >= 5) {
                    time_out = 0;
                    if (port_land == true) {
                        TextView LANDTextscan = (TextView) findViewById(R.id.LAND1mainTextconnect);
                        LANDTextscan.setText("Connect");
                        ImageView LAND1ENconnect = (ImageView) findViewById(R.id.LAND1ENconnectimage);
                        LAND1ENconnect.getBackground().setAlpha(255);
                        ImageView LAND1ENgo = (ImageView) findViewById(R.id.LAND1ENGOimage);
                        LAND1ENgo.getBackground().setAlpha(255);
                        ImageButton landgo = (ImageButton) findViewById(R.id.LANDGO1);
                        landgo.setVisibility(View.VISIBLE);
                        ImageView LAND1home = (ImageView) findViewById(R.id.LAND1mainACChome);
                        LAND1home.setImageResource(R.drawable.homelow);
                        ImageView LAND1connect2 = (ImageView) findViewById(R.id.LAND1mainACCscan);
                        LAND1connect2.setImageResource(R.drawable.scanlow);
                        ImageView LAND1setup2 = (ImageView) findViewById(R.id.LAND1mainACCsetup);
                        LAND1setup2.setImageResource(R.drawable.setuplow);
                        ImageView LAND1info2 = (ImageView) findViewById(R.id.LAND1mainACCinfo);
                        LAND1info2.setImageResource(R.drawable.infolow);
                        TextView LAND1Texthome2 = (TextView) findViewById(R.id.LAND1mainTexthome);
                        LAND1Texthome2.setTextColor(Color.argb(100, 149, 152, 154));
                        TextView LAND1Textscan2 = (TextView) findViewById(R.id.LAND1mainTextconnect);
                        LAND1Textscan2.setTextColor(Color.argb(100, 149, 152, 154));
                        TextView LAND1Textsetup2 = (TextView) findViewById(R.id.LAND1maintextViewsetup);
                        LAND1Textsetup2.setTextColor(Color.argb(100, 149, 152, 154));
                        TextView LAND1Textinfo2 = (TextView) findViewById(R.id.LAND1mainTextinfo);
                        LAND1Textinfo2.setTextColor(Color.argb(100, 149, 152, 154));
                        ImageButton LAND1setup_en = (ImageButton) findViewById(R.id.LAND1mainButtonsetup);
                        LAND1setup_en.setEnabled(false);
                        ImageButton go = (ImageButton) findViewById(R.id.LANDGO1);
                        go.setEnabled(true);
                    } else {
                        // The portrait branch gives the same look as the landscape one but sets
                        // the connect and go images after the captions, and it has no info icon.
                        TextView PORTTextscan = (TextView) findViewById(R.id.PORTmainTextconnect);
                        PORTTextscan.setText("Connect");
                        ImageButton portgo = (ImageButton) findViewById(R.id.PORTGO1);
                        portgo.setVisibility(View.VISIBLE);
                        ImageView PORT1home2 = (ImageView) findViewById(R.id.PORTmainACChome);
                        PORT1home2.setImageResource(R.drawable.homelow);
                        ImageView PORT1connect2 = (ImageView) findViewById(R.id.PORTmainACCscan);

                        PORT1connect2.setImageResource(R.drawable.scanlow);
                        ImageView PORT1setup2 = (ImageView) findViewById(R.id.PORTmainACCsetup);
                        PORT1setup2.setImageResource(R.drawable.setuplow);
                        TextView PORT1Texthome2 = (TextView) findViewById(R.id.PORTmainTexthome);
                        PORT1Texthome2.setTextColor(Color.argb(100, 149, 152, 154));
                        TextView PORTTextscan2 = (TextView) findViewById(R.id.PORTmainTextconnect);
                        PORTTextscan2.setTextColor(Color.argb(100, 149, 152, 154));
                        TextView PORTTextsetup2 = (TextView) findViewById(R.id.PORTmaintextViewsetup);
                        PORTTextsetup2.setTextColor(Color.argb(100, 149, 152, 154));
                        ImageView PORT1ENconnect = (ImageView) findViewById(R.id.PORT1ENconnectimage);
                        PORT1ENconnect.getBackground().setAlpha(255);
                        ImageView PORT1ENgoimage = (ImageView) findViewById(R.id.PORT1ENGOimage);
                        PORT1ENgoimage.getBackground().setAlpha(255);
                        ImageButton PORTsetup_en = (ImageButton) findViewById(R.id.PORTmainButtonsetup);
                        PORTsetup_en.setEnabled(false);
                        ImageButton go = (ImageButton) findViewById(R.id.PORTGO1);
                        go.setEnabled(true);
                    }
                }
            }
        }
    }
}
