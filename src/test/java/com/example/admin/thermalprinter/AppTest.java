package com.example.admin.thermalprinter;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.example.admin.thermalprinter.entity.BluetoothInfo;
import com.example.admin.thermalprinter.ui.UriUtils;
import com.example.admin.thermalprinter.utils.FilePathUtil;
import com.example.printerlib.HiPrinter;
import com.example.printerlib.module.PrinterCallback;
import com.example.printerlib.module.PrinterEvent;
import com.example.standin.WifiPrinter;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private WifiPrinter wifiPrinter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Toolbar toolbar;

    @Before
    public void start() throws Exception {
        setStaticField(HiPrinter.class, "sInstance", null);
        wifiPrinter = new WifiPrinter(HiPrinter.PORT, printed);
        wifiPrinter.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        toolbar = activity.findViewById(R.id.toolbar);
    }

    @After
    public void stop() {
        wifiPrinter.close();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private String label() {
        return ((Button) activity.findViewById(R.id.select_printer)).getText().toString();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void awaitPrinted(String commands) throws InterruptedException {
        await(() -> new String(printed.toByteArray(), ISO_8859_1).contains(commands));
    }

    private void awaitToast(int id) throws InterruptedException {
        await(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void answerPermissions() {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        idle();
    }

    private void enterIp(String ip) {
        menu(R.id.mode_wifi);
        click(R.id.select_printer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(text(R.string.default_ip), field.getText().toString());
        field.setText(ip);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void connectWifi() throws Exception {
        enterIp("127.0.0.1");
        await(() -> label().equals(text(R.string.disconnect_printer)));
    }

    @Test
    public void startShowsScreen() {
        assertEquals(text(R.string.app_name), toolbar.getTitle());
        assertEquals(3, toolbar.getMenu().size());
        assertEquals(text(R.string.select_printer), label());
    }

    @Test
    public void wifiConnectsAndPrintsStyledText() throws Exception {
        connectWifi();
        assertEquals(text(R.string.state_connect) + "  127.0.0.1", toolbar.getSubtitle());
        ((EditText) activity.findViewById(R.id.et_send_text)).setText("Hello");
        click(R.id.checkbox_double_height);
        click(R.id.checkbox_font_bold);
        click(R.id.btn_print_text);
        awaitPrinted("\u001ba\u0000\u001bE\u0001\u001d!\u0001Hello\n\u001d!\u0000\u001bE\u0000\u001ba\u0000");
    }

    @Test
    public void wifiRejectsBlankAndUnreachableAddresses() throws Exception {
        wifiPrinter.close();
        enterIp("   ");
        assertEquals(text(R.string.ip_is_null), ShadowToast.getTextOfLatestToast());
        enterIp("127.0.0.1");
        await(() -> text(R.string.state_unconnect).equals(toolbar.getSubtitle()));
        assertEquals(text(R.string.select_printer), label());
    }

    @Test
    public void paperTypeSizesTheQrCode() throws Exception {
        connectWifi();
        MaterialSpinner spinner = activity.findViewById(R.id.type_selector);
        spinner.expand();
        spinner.getListView().performItemClick(null, 0, 0);
        assertEquals(1, spinner.getSelectedIndex());
        ((EditText) activity.findViewById(R.id.et_send_text)).setText("QR");
        click(R.id.btn_print_qr_code);
        awaitPrinted("\u001d(k\u0003\u00001C\u0009");
        awaitPrinted("\u001d(k\u0005\u00001P0QR\u001d(k\u0003\u00001Q0");
    }

    @Test
    public void barCodeCashBoxAndCutter() throws Exception {
        connectWifi();
        click(R.id.btn_print_bar_code);
        click(R.id.btn_open_box);
        click(R.id.btn_test_cutting);
        awaitPrinted("\u001dkI\u000c{B1234567890\n\u001bp\u0000\u0019\u00fa\u001dVBP");
    }

    @Test
    public void disconnectResetsTheScreen() throws Exception {
        connectWifi();
        click(R.id.select_printer);
        await(() -> text(R.string.state_unconnect).equals(toolbar.getSubtitle()));
        assertEquals(text(R.string.select_printer), label());
        click(R.id.btn_open_box);
        assertEquals(text(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printsNeedAConnection() {
        menu(R.id.mode_usb);
        assertEquals(text(R.string.connect_printer), label());
        for (int id : new int[]{R.id.btn_print_text, R.id.btn_print_image, R.id.btn_print_qr_code}) {
            ShadowToast.reset();
            click(id);
            assertEquals(text(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void leavingTheScreenReleasesThePrinter() throws Exception {
        connectWifi();
        controller.destroy();
        idle();
        int[] error = {0};
        HiPrinter.getInstance(activity, 0, new PrinterCallback() {
            public void onState(int state) {
            }

            public void onError(int code) {
                error[0] = code;
            }

            public void onEvent(PrinterEvent event) {
            }
        }).openBox();
        await(() -> error[0] == 1009);
    }

    @Test
    public void bluetoothListsPairedAndFoundDevicesConnectsAndLosesTheLink() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(paired).setName("Paired");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        menu(R.id.mode_bt);
        answerPermissions();
        click(R.id.select_printer);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView foundList = dialog.findViewById(R.id.listView);
        assertEquals("Paired", ((BluetoothInfo) ((ListView) dialog.findViewById(R.id.paired_listView)).getItemAtPosition(0)).getName());
        assertEquals("66:77:88:99:AA:BB", ((BluetoothInfo) foundList.getItemAtPosition(0)).getMac());
        foundList.performItemClick(null, 0, 0);
        await(() -> (text(R.string.state_connect) + "  66:77:88:99:AA:BB").equals(toolbar.getSubtitle()));
        click(R.id.btn_test_cutting);
        InputStream sink = shadowOf(found.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        byte[] cut = new byte[4];
        assertEquals(4, sink.read(cut));
        assertEquals("\u001dVBP", new String(cut, ISO_8859_1));
        sink.close();
        click(R.id.btn_open_box);
        awaitToast(R.string.state_unconnect);
        assertEquals(text(R.string.state_unconnect), toolbar.getSubtitle());
    }

    @Test
    public void usbAsksPermissionThenConnectsAndPrints() throws Exception {
        UsbEndpoint endpoint = new UsbEndpoint(1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{endpoint});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "maker", "printer", "1",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        ShadowUsbManager usb = shadowOf(activity.getSystemService(UsbManager.class));
        usb.addOrUpdateUsbDevice(device, false);
        menu(R.id.mode_usb);
        click(R.id.select_printer);
        usb.addOrUpdateUsbDevice(device, true);
        activity.sendBroadcast(new Intent("com.example.printerlib.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        await(() -> label().equals(text(R.string.disconnect_printer)));
        click(R.id.btn_open_box);
        Object link = getField(getField(getField(activity, "mFragment"), "mHiPrinter"), "mLink");
        InputStream sink = shadowOf((UsbDeviceConnection) getField(link, "mConnection")).getOutgoingDataStream();
        byte[] pulse = new byte[5];
        assertEquals(5, sink.read(pulse));
        assertEquals("\u001bp\u0000\u0019\u00fa", new String(pulse, ISO_8859_1));
    }

    private Uri picture(String name, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(new int[width * height], width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private void pick(int result, Uri uri) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, result, uri == null ? null : new Intent().setData(uri));
    }

    @Test
    public void printsPickedImages() throws Exception {
        connectWifi();
        picture("a.png", 8, 2);
        click(R.id.btn_print_image);
        answerPermissions();
        pick(Activity.RESULT_OK, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Pictures/a.png"));
        awaitPrinted("\u001dv0\u00000\u0000`\u0000\u00ff\u00ff\u00ff");
        click(R.id.btn_print_image);
        pick(Activity.RESULT_OK, picture("b.png", 16, 2));
        awaitPrinted("\u001dv0\u00000\u00000\u0000\u00ff\u00ff\u00ff");
        ShadowToast.reset();
        click(R.id.btn_print_image);
        pick(Activity.RESULT_CANCELED, null);
        assertEquals(0, ShadowToast.shownToastCount());
        click(R.id.btn_print_image);
        pick(Activity.RESULT_OK, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "missing.png")));
        awaitToast(R.string.image_not_found);
    }

    @Test
    public void resolvesOtherVolumesAndMediaStoreUris() {
        assertEquals("/storage/1234-5678/DCIM/x.png", FilePathUtil.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1234-5678:DCIM/x.png")));
        Uri media = Uri.parse("content://com.example.pictures/7");
        shadowOf(activity.getContentResolver()).setCursor(media, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public int getColumnIndexOrThrow(String column) {
                return column.equals("_data") ? 0 : -1;
            }

            public String getString(int column) {
                return "/sdcard/x.png";
            }

            public void close() {
            }
        });
        assertEquals("/sdcard/x.png", UriUtils.getPath(activity, media));
    }
}
