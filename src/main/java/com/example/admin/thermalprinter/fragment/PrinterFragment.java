/*
 * Drives a thermal printer demo from a fragment that collects the user's choice of connection mode
 * (Wi‑Fi, Bluetooth or USB), the paper width and the text style, then passes them to a shared
 * HiPrinter instance. The library reports back through PrinterCallback; state and error codes are
 * sent as Messages to a main‑looper Handler, which updates the toolbar subtitle, the connect
 * button label and the mIsConnected flag. Every print action checks that flag first. The host must
 * call setContext with an Activity and setToolBar before use, and must call swithMode only after
 * onCreateView has stored mView. Image printing adds a storage permission request, a system picker
 * and onActivityResult.
 */
package com.example.admin.thermalprinter.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.example.admin.thermalprinter.R;
import com.example.admin.thermalprinter.entity.BluetoothInfo;
import com.example.admin.thermalprinter.ui.BluetoothAdapter;
import com.example.admin.thermalprinter.ui.UriUtils;
import com.example.admin.thermalprinter.utils.FilePathUtil;
import com.example.printerlib.HiPrinter;
import com.example.printerlib.module.PrinterCallback;
import com.example.printerlib.module.PrinterEvent;
import com.example.printerlib.utils.DebugLog;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rx.Observer;

public class PrinterFragment extends Fragment implements View.OnClickListener {
    private View mView;
    private String mCurName;
    /**
     * Holds the Bluetooth MAC in Bluetooth mode and the typed IP in Wi‑Fi mode, so the connected
     * subtitle can show either one.
     */
    private String mCurMac;
    /**
     * Stays null until swithMode runs and is nulled again in onDestroy, which is why every use
     * below is guarded.
     */
    private HiPrinter mHiPrinter;
    // 0 = wifi, 1 = bluetooth, 2 = usb
    private int mCurMode = HiPrinter.MODE_WIFI;
    private Toolbar mToolBar;
    private Context mContext;
    private MaterialSpinner mTypeMenu;
    private EditText mEditText;
    private boolean mDoubleHeight = false;
    private boolean mDoubleWidth = false;
    private boolean mFontBold = false;
    private boolean mCenterPrint = false;
    /**
     * Mirrors the spinner, where position 0 is the 58 type and any other position is the 80 type.
     */
    private boolean mType58 = true;
    /**
     * Set to true only by the UI handler when an opened state arrives, and read by
     * checkDeviceConnection before each print action.
     */
    private boolean mIsConnected = false;
    private Button mPrintTextBtn;
    private View mBtDeviceView;
    /**
     * Kept in step with mBtAdapter, so a click position in the discovered list indexes straight
     * into this list.
     */
    private List<BluetoothInfo> mBtDatas;
    private List<BluetoothInfo> mBtPairedDatas;
    private ArrayAdapter<BluetoothInfo> mBtAdapter;
    private ArrayAdapter<BluetoothInfo> mBtPairedAdapter;
    private ListView mBtListView;
    private ListView mBtPairedDeviceView;

    private AlertDialog mAlertDialog;
    /**
     * Runs on whatever thread the library calls from; state and error codes are posted to
     * mUIHandler so views are only touched on the main thread. The handler field is read when a
     * callback fires, not when this object is built, so declaring it further down is fine.
     */
    private PrinterCallback mCallback = new PrinterCallback() {
        @Override
        public void onState(int state) {
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = state;
            mUIHandler.sendMessage(msg);
        }

        @Override
        public void onError(int error) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = error;
            mUIHandler.sendMessage(msg);
        }

        @Override
        public void onEvent(PrinterEvent event) {
            if (event.event == HiPrinter.EVENT_BT_FOUND) {
                BluetoothDevice device = (BluetoothDevice) event.object;
                if (mBtDatas != null) {
                    BluetoothInfo info = new BluetoothInfo(TextUtils.isEmpty(device.getName()) ? "Unknow Name" : device.getName(), device.getAddress());
                    if (!existsInData(mBtDatas, info) && !existsInData(mBtPairedDatas, info) && mBtAdapter != null) {
                        DebugLog.LogD("find device, " + info);
                        mBtDatas.add(info);
                        mBtAdapter.add(info);
                        mBtAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
    /**
     * Linear scan that compares MAC strings only, so two devices with different names but the same
     * address count as one.
     */
    private boolean existsInData(List<BluetoothInfo> datas, BluetoothInfo info) {
        for (BluetoothInfo data : datas) {
            if (data.getMac().equals(info.getMac())) {
                return true;
            }
        }
        return false;
    }

    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after onDestroy are skipped, as the fragment may be detached.
            if (mHiPrinter == null) {
                return;
            }
            if (msg.what == 0) {
                // connection opened states
                if (msg.arg1 == HiPrinter.STATE_USB_OPENED
                        || msg.arg1 == HiPrinter.STATE_BT_OPENED
                        || msg.arg1 == HiPrinter.STATE_WIFI_OPENED) {
                    // The address is shown after two spaces following the connected label, or
                    // nothing at all when mCurMac is empty, for example in USB mode.
                    String mac = "  " + (TextUtils.isEmpty(mCurMac) ? "" : mCurMac);
                    ((Button) mView.findViewById(R.id.select_printer)).setText(getString(R.string.disconnect_printer));
                    setSubTitle(getString(R.string.state_connect) + mac, true);
                    mIsConnected = true;
                    Toast.makeText(mContext, getString(R.string.state_connect), Toast.LENGTH_SHORT).show();
                }

                // connection closed states
                if (msg.arg1 == HiPrinter.STATE_CONNECT_FAILED
                        || msg.arg1 == HiPrinter.STATE_CLOSED
                        || msg.arg1 == HiPrinter.STATE_USB_FAILED) {
                    deviceDisconnected();
                }
            }
            if (msg.what == 1) {
                // Error 1002 is handled like a closed state, 1009 and 1010 get their own messages,
                // 1001 is ignored, and any other code is shown raw in a toast.
                if (msg.arg1 == HiPrinter.ERROR_LINK_LOST) {
                    deviceDisconnected();
                } else if (msg.arg1 == HiPrinter.ERROR_NOT_CONNECTED) {
                    Toast.makeText(getContext(), getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == HiPrinter.ERROR_IMAGE) {
                    Toast.makeText(getContext(), getString(R.string.image_not_found), Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 != 1001) {
                    Toast.makeText(mContext, "app has error, errorcode: " + msg.arg1, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * The subtitle and button are always reset, but the toast shows only on a real transition from
     * connected, so several closed states in a row produce a single message.
     */
    private void deviceDisconnected() {
        ((Button) mView.findViewById(R.id.select_printer)).setText(getString(mCurMode == HiPrinter.MODE_USB ? R.string.connect_printer : R.string.select_printer));
        setSubTitle(getString(R.string.state_unconnect), false);
        if (mIsConnected) {
            mIsConnected = false;
            Toast.makeText(mContext, getString(R.string.state_unconnect), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        initView(v);
        return v;
    }

    /**
     * Calling this for Bluetooth with retry false only starts the permission request;
     * checkBluetoothPermission calls back with retry true once permission is granted, and only
     * that second call swaps the printer instance.
     */
    public void swithMode(int mode, boolean retry) {
        DebugLog.LogD("swithmode, mode=" + mode);
        // Any earlier connection is treated as gone, because a new instance is fetched for the new
        // mode.
        mIsConnected = false;
        if (!retry && mode == HiPrinter.MODE_BLUETOOTH) {
            checkBluetoothPermission();
            return;
        }

        mCurMode = mode;
        mHiPrinter = HiPrinter.getInstance(mContext, mCurMode, mCallback);
        if (mCurMode == HiPrinter.MODE_USB) {
            ((Button) mView.findViewById(R.id.select_printer)).setText(getString(R.string.connect_printer));
        }
        // Both the printer and the spinner are reset to the 58 type, keeping the hardware setting
        // and the visible choice in line after a mode change.
        mHiPrinter.switchType(true);
        if (mTypeMenu != null) {
            mTypeMenu.setSelectedIndex(0);
        }
    }

    public void setToolBar(Toolbar toolBar) {
        mToolBar = toolBar;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Uses mToolBar, so setToolBar must run before the first state or error message reaches the
     * handler.
     */
    private void setSubTitle(String tip, boolean isConnect) {
        mToolBar.setSubtitleTextColor(isConnect ? Color.GREEN : Color.WHITE);
        mToolBar.setSubtitle(tip);
    }

    private void initView(View v) {
        mView = v;

        DebugLog.LogD("initView, " + mCurMode);


        mTypeMenu = v.findViewById(R.id.type_selector);
        mTypeMenu.setItems(new String[]{getString(R.string.type_58), getString(R.string.type_80)});
        mTypeMenu.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // For example, picking position 1 sets mType58 to false and calls
                // switchType(false) on the current printer. With no printer yet, only the field
                // changes.
                mType58 = position == 0;
                if (mHiPrinter != null) {
                    mHiPrinter.switchType(mType58);
                }
            }
        });


        mPrintTextBtn = v.findViewById(R.id.btn_print_text);
        v.findViewById(R.id.select_printer).setOnClickListener(this);
        mPrintTextBtn.setOnClickListener(this);
        v.findViewById(R.id.btn_print_image).setOnClickListener(this);
        v.findViewById(R.id.btn_print_bar_code).setOnClickListener(this);
        v.findViewById(R.id.btn_print_qr_code).setOnClickListener(this);
        v.findViewById(R.id.btn_open_box).setOnClickListener(this);
        v.findViewById(R.id.btn_test_cutting).setOnClickListener(this);
        mEditText = v.findViewById(R.id.et_send_text);


        ((CheckBox) v.findViewById(R.id.checkbox_double_height)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDoubleHeight = isChecked;
            }
        });
        ((CheckBox) v.findViewById(R.id.checkbox_double_width)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDoubleWidth = isChecked;
            }
        });
        ((CheckBox) v.findViewById(R.id.checkbox_font_bold)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFontBold = isChecked;
            }
        });
        ((CheckBox) v.findViewById(R.id.checkbox_font_center)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCenterPrint = isChecked;
                if (mHiPrinter != null) {
                    mHiPrinter.setCenter(mCenterPrint);
                }
            }
        });
    }

    /**
     * Casts mContext to Activity for RxPermissions, so setContext must receive an Activity. The
     * picker request code 1 is the one onActivityResult checks for.
     */
    private void checkStoragePermission() {
        new RxPermissions((Activity) mContext).request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 1);
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(mContext, getString(R.string.permission_tip), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Boolean aBoolean) {

            }
        });
    }

    /**
     * Asks for the Bluetooth and coarse location permissions together, since discovery needs all
     * three. Completion re‑enters swithMode with retry true to finish the switch to mode 1.
     */
    private void checkBluetoothPermission() {
        new RxPermissions((Activity) mContext).request(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
                //bt permission ok
                swithMode(HiPrinter.MODE_BLUETOOTH, true);
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(mContext, getString(R.string.permission_tip), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Boolean aBoolean) {

            }
        });
    }

    /**
     * Acts as a toggle: while connected it tears the printer down; otherwise it starts the connect
     * path that fits the current mode.
     */
    private void selectPrinter() {
        if (mHiPrinter == null) {
            return;
        }

        if (mIsConnected) {
            // destroy is called on the same instance that onDestroy and later connect calls use;
            // no new instance is fetched here.
            mHiPrinter.destroy();
            mIsConnected = false;
            ((Button) mView.findViewById(R.id.select_printer)).setText(getString(R.string.connect_printer));
            return;
        }


        if (mCurMode == HiPrinter.MODE_USB) {
            // USB needs no address, so null is passed and the library picks the device itself.
            mHiPrinter.connect(null);
        }
        if (mCurMode == HiPrinter.MODE_WIFI) {
            showInputIpDialog();
        }
        if (mCurMode == HiPrinter.MODE_BLUETOOTH) {
            showScanBtnView();
        }
    }

    /**
     * Names are passed on as the platform returns them, without the placeholder name that
     * discovered devices receive.
     */
    private ArrayList<BluetoothInfo> getPairedData() {
        Set<BluetoothDevice> set = mHiPrinter.getPairedDevice();
        ArrayList<BluetoothInfo> ret = new ArrayList<>();
        for (BluetoothDevice item : set) {
            ret.add(new BluetoothInfo(item.getName(), item.getAddress()));
        }
        return ret;
    }

    private void showScanBtnView() {
        // Rebuilds the dialog, lists and adapters on every call, so results from an earlier scan
        // never carry over.
        mBtDeviceView = getLayoutInflater().inflate(R.layout.layout_bt_devices, null);
        mBtDatas = new ArrayList<>();
        mBtPairedDatas = getPairedData();
        mAlertDialog = new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.bt_list))
                .setView(mBtDeviceView)
                .setPositiveButton(getString(R.string.bt_scan), null)
                .create();

        mBtListView = mBtDeviceView.findViewById(R.id.listView);
        mBtPairedDeviceView = mBtDeviceView.findViewById(R.id.paired_listView);
        mBtAdapter = new BluetoothAdapter(mContext, R.layout.layout_bluetooth);
        mBtPairedAdapter = new BluetoothAdapter(mContext, R.layout.layout_bluetooth);
        mBtListView.setAdapter(mBtAdapter);
        mBtPairedDeviceView.setAdapter(mBtPairedAdapter);
        mBtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps into mBtDatas because onEvent always appends to the list and the
                // adapter together.
                BluetoothInfo info = mBtDatas.get(position);

                // The name and MAC are stored right after the connect request, so they are already
                // set when the opened state shows mCurMac in the subtitle.
                mHiPrinter.connect(info.getMac());
                mCurName = info.getName();
                mCurMac = info.getMac();
                mAlertDialog.dismiss();
            }
        });
        mBtPairedDeviceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothInfo info = mBtPairedDatas.get(position);
                mHiPrinter.connect(info.getMac());
                mCurName = info.getName();
                mCurMac = info.getMac();
                mAlertDialog.dismiss();
            }
        });
        mBtPairedAdapter.addAll(mBtPairedDatas);
        mBtPairedAdapter.notifyDataSetChanged();
        // The positive button exists only after show(), so its listener must be replaced after
        // this call. A replaced listener also keeps the dialog open, which lets Scan be pressed
        // again.
        mAlertDialog.show();
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanBt();
            }
        });
        startScanBt();
    }

    /**
     * Gives mBtDatas a new empty list and clears the adapter, so the list and the adapter start
     * again at index 0 before discovery adds devices.
     */
    private void startScanBt() {
        mBtDatas = new ArrayList<>();
        if (mBtAdapter != null) {
            mBtAdapter.clear();
            mBtAdapter.addAll(mBtDatas);
            mBtAdapter.notifyDataSetChanged();
        }
        if (mHiPrinter != null) {
            Toast.makeText(mContext, getString(R.string.scan_start), Toast.LENGTH_SHORT).show();
            mHiPrinter.startBtDiscovery();
        }
    }

    /**
     * The field is pre‑filled with a default IP so the common case needs only a tap on OK.
     */
    private void showInputIpDialog() {
        final EditText ipEt = new EditText(mContext);
        ipEt.setText(getString(R.string.default_ip));
        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.tip_wifi_ip))
                .setView(ipEt)
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input is trimmed first, so an entry of only spaces counts as empty and
                        // shows the ip‑is‑null toast.
                        String ip = ipEt.getText().toString().trim();
                        if (!TextUtils.isEmpty(ip)) {
                            mHiPrinter.connect(ip);
                            mCurName = "";
                            // The IP is stored in mCurMac so the connected subtitle shows the
                            // address used for the connection.
                            mCurMac = ip;
                        } else {
                            Toast.makeText(mContext, getString(R.string.ip_is_null), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancle), null)
                .show();
    }

    /**
     * Shows a toast and returns false when the handler has not reported a connection.
     */
    private boolean checkDeviceConnection() {
        if (!mIsConnected) {
            Toast.makeText(mContext, getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_print_text:
                // Each action checks for a printer instance before the connection, so the
                // not‑connected toast can show only after a mode has been chosen.
                if (mHiPrinter != null && checkDeviceConnection()) {
                    mHiPrinter.printText(mEditText.getText().toString(), mDoubleHeight, mDoubleWidth, mFontBold, mCenterPrint);
                }
                break;
            case R.id.select_printer:
                selectPrinter();
                break;
            case R.id.btn_print_image:
                if (mHiPrinter != null && checkDeviceConnection()) {
                    // Image printing needs a granted storage permission and a picked file, and
                    // continues in onActivityResult.
                    checkStoragePermission();
                }
                break;
            case R.id.btn_print_bar_code:
                if (mHiPrinter != null && checkDeviceConnection()) {
                    mHiPrinter.printBarCode();
                }
                break;
            case R.id.btn_print_qr_code:
                if (mHiPrinter != null && checkDeviceConnection()) {
                    // The same text field feeds both text and QR printing, so the QR code holds
                    // whatever is typed there.
                    mHiPrinter.printQRCode(mEditText.getText().toString());

                }
                break;

            case R.id.btn_open_box:
                if (mHiPrinter != null && checkDeviceConnection()) {
                    mHiPrinter.openBox();
                }
                break;
            case R.id.btn_test_cutting:
                if (mHiPrinter != null && checkDeviceConnection()) {
                    mHiPrinter.testCutting();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the connection when the fragment dies. Nulling the field makes the guarded uses
        // skip any callback or result that arrives later.
        if (mHiPrinter != null) {
            mHiPrinter.destroy();
        }
        mHiPrinter = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the image picker started in checkStoragePermission. Any other request
        // code only shows the no‑image toast.
        if (requestCode == 1) {
            // Cancelling the picker gives no data or no URI, and both cases return without a
            // message.
            if (data == null) {
                return;
            }
            final Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            // External storage document URIs are resolved by FilePathUtil; all other URIs go
            // through UriUtils.
            final String path = FilePathUtil.isExternalStorageDocument(uri) ? FilePathUtil.getPath(mContext, uri) : UriUtils.getPath(mContext, uri);

            Toast.makeText(mContext, path, Toast.LENGTH_SHORT).show();
            DebugLog.LogD("img path=" + path);
            if (mHiPrinter != null) {
                // Printing runs on a new thread to keep the main thread free while the image is
                // processed and sent.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mHiPrinter.printImage(path, true);
                    }
                }).start();
            }
        } else {
            Toast.makeText(mContext, getString(R.string.no_select_img), Toast.LENGTH_SHORT).show();
        }
    }
}
