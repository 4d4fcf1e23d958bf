/*
 * getInstance keeps one printer per mode and installs the latest caller's callback. connect queues
 * a task that closes any open link and opens a new one, setting mLink and mOut together under the
 * object lock. Print methods build ESC/POS bytes on the caller's thread and hand them to send. Its
 * queued write runs after earlier connects, so a print right after a successful connect uses the
 * new link. One receiver, registered on first need by listen, handles found Bluetooth devices and
 * USB permission answers until destroy unregisters it.
 */
package com.example.printerlib;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.example.printerlib.module.PrinterCallback;
import com.example.printerlib.module.PrinterEvent;
import com.example.printerlib.utils.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends ESC/POS commands to a thermal printer over Wi-Fi (TCP), Bluetooth (RFCOMM on the serial
 * port profile) or USB (bulk transfer). Connecting and writing run in order on one worker thread;
 * states, errors and events reach the PrinterCallback from whichever thread finds them.
 */
public class HiPrinter {
    public static final int MODE_WIFI = 0;
    public static final int MODE_BLUETOOTH = 1;
    public static final int MODE_USB = 2;

    public static final int STATE_CLOSED = 0;
    public static final int STATE_WIFI_OPENED = 3;
    public static final int STATE_BT_OPENED = 4;
    public static final int STATE_CONNECT_FAILED = 5;
    public static final int STATE_USB_OPENED = 6;
    public static final int STATE_USB_FAILED = 7;

    public static final int ERROR_LINK_LOST = 1002;
    public static final int ERROR_NOT_CONNECTED = 1009;
    public static final int ERROR_IMAGE = 1010;

    public static final int EVENT_BT_FOUND = 1;

    public static final int PORT = 9100;
    /**
     * Printable dots per line for 58 mm and 80 mm paper; mWidth holds one of them and sets both
     * the image width limit and the QR module size.
     */
    public static final int DOTS_58 = 384;
    public static final int DOTS_80 = 576;
    private static final int CONNECT_TIMEOUT = 5000;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String ACTION_USB_PERMISSION = "com.example.printerlib.USB_PERMISSION";
    private static final Charset CHARSET = Charset.forName("GBK");
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    /**
     * Code 128 payload for GS k 73; the leading {B selects code set B, and its 12 bytes are sent
     * as the length byte.
     */
    private static final byte[] SAMPLE_BAR_CODE = "{B1234567890".getBytes();

    private static HiPrinter sInstance;

    private final Context mContext;
    private final int mMode;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private PrinterCallback mCallback;
    private Closeable mLink;
    /**
     * Volatile because send's task reads it without the lock, while open and close write it under
     * the lock, possibly from another thread.
     */
    private volatile OutputStream mOut;
    private int mWidth = DOTS_58;
    private boolean mCenter;
    private boolean mListening;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter carries only these two actions, so anything that isn't ACTION_FOUND is
            // the USB permission answer; if granted, connect(null) reruns the scan, which can now
            // open the device.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                mCallback.onEvent(new PrinterEvent(EVENT_BT_FOUND, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)));
            } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connect(null);
            } else {
                mCallback.onState(STATE_USB_FAILED);
            }
        }
    };

    private HiPrinter(Context context, int mode) {
        mContext = context;
        mMode = mode;
    }

    // The shared printer; a call with another mode releases the old one.
    public static synchronized HiPrinter getInstance(Context context, int mode, PrinterCallback callback) {
        // Destroying first closes the old link and unregisters its receiver; any STATE_CLOSED
        // still goes to the old callback, because the callback is replaced only below.
        if (sInstance != null && sInstance.mMode != mode) {
            sInstance.destroy();
            sInstance = null;
        }
        if (sInstance == null) {
            sInstance = new HiPrinter(context.getApplicationContext(), mode);
        }
        sInstance.mCallback = callback;
        return sInstance;
    }

    // Opens the link to an IP address in Wi-Fi mode, a MAC in Bluetooth mode, nothing in USB mode.
    public void connect(final String address) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // Closing here drops a previous link without a STATE_CLOSED report; the next state
                // comes from open or from the failure branch.
                close();
                try {
                    if (mMode == MODE_USB) {
                        openUsb();
                    } else if (mMode == MODE_BLUETOOTH) {
                        BluetoothAdapter adapter = bluetooth();
                        adapter.cancelDiscovery();
                        BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                        socket.connect();
                        open(socket, socket.getOutputStream(), STATE_BT_OPENED);
                    } else {
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(address, PORT), CONNECT_TIMEOUT);
                        open(socket, socket.getOutputStream(), STATE_WIFI_OPENED);
                    }
                } catch (IOException | RuntimeException e) {
                    DebugLog.LogD("connect failed, " + e);
                    mCallback.onState(STATE_CONNECT_FAILED);
                }
            }
        });
    }

    // Opens the first printer-class interface with a bulk OUT endpoint, asking permission first.
    private void openUsb() {
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint endpoint = bulkOut(usbInterface);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER || endpoint == null) {
                    continue;
                }
                // Without permission the scan stops here and reports no state; the answer reaches
                // mReceiver, which either calls connect(null) to rerun this scan or reports
                // STATE_USB_FAILED.
                if (!manager.hasPermission(device)) {
                    listen();
                    Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
                    manager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
                    return;
                }
                UsbDeviceConnection connection = manager.openDevice(device);
                // Claiming with force true detaches a kernel driver that holds the interface; if
                // opening or claiming fails, the scan moves on to the next interface.
                if (connection != null && connection.claimInterface(usbInterface, true)) {
                    UsbLink link = new UsbLink(connection, endpoint);
                    open(link, link, STATE_USB_OPENED);
                    return;
                }
            }
        }
        mCallback.onState(STATE_USB_FAILED);
    }

    private static UsbEndpoint bulkOut(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Lets send write USB data as it writes socket streams; the same object is stored as mLink, so
     * closing the link closes the connection.
     */
    private static class UsbLink extends OutputStream {
        private final UsbDeviceConnection mConnection;
        private final UsbEndpoint mEndpoint;

        UsbLink(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            mConnection = connection;
            mEndpoint = endpoint;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                // Sends at most 16384 bytes per transfer and advances by what was accepted: 40000
                // fully accepted bytes go as 16384, 16384 and 7232. A result of zero or less
                // throws, so the loop can't spin.
                int sent = mConnection.bulkTransfer(mEndpoint, b, off, Math.min(len, 16384), CONNECT_TIMEOUT);
                if (sent <= 0) {
                    throw new IOException("usb transfer failed");
                }
                off += sent;
                len -= sent;
            }
        }

        @Override
        public void close() {
            mConnection.close();
        }
    }

    /**
     * Synchronized with close, so a link and its stream are set or cleared together; the state is
     * reported while the lock is still held.
     */
    private synchronized void open(Closeable link, OutputStream out, int state) {
        mLink = link;
        mOut = out;
        mCallback.onState(state);
    }

    // False when no link was open.
    private synchronized boolean close() {
        if (mLink == null) {
            return false;
        }
        try {
            mLink.close();
        } catch (IOException e) {
            DebugLog.LogD("close failed, " + e);
        }
        mLink = null;
        mOut = null;
        return true;
    }

    private BluetoothAdapter bluetooth() {
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private synchronized void listen() {
        if (mListening) {
            return;
        }
        mListening = true;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(ACTION_USB_PERMISSION);
        // From API 33 the flagged overload is used; RECEIVER_EXPORTED lets system-sent broadcasts,
        // such as ACTION_FOUND and the USB permission answer, reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    public Set<BluetoothDevice> getPairedDevice() {
        return bluetooth().getBondedDevices();
    }

    public void startBtDiscovery() {
        listen();
        bluetooth().startDiscovery();
    }

    // Closes the link and stops listening for results; connect works again afterwards.
    public void destroy() {
        synchronized (this) {
            if (mListening) {
                mListening = false;
                mContext.unregisterReceiver(mReceiver);
            }
        }
        // close runs on the caller's thread, not on the worker, so a write still queued then finds
        // no stream and reports ERROR_NOT_CONNECTED.
        if (close()) {
            mCallback.onState(STATE_CLOSED);
        }
    }

    public void switchType(boolean type58) {
        mWidth = type58 ? DOTS_58 : DOTS_80;
    }

    public void setCenter(boolean center) {
        mCenter = center;
    }

    private byte[] align(boolean center) {
        return new byte[]{ESC, 'a', (byte) (center ? 1 : 0)};
    }

    public void printText(String text, boolean doubleHeight, boolean doubleWidth, boolean bold, boolean center) {
        // GS ! takes double height in bit 0 and double width in bit 4, so both together give 0x11.
        byte size = (byte) ((doubleHeight ? 0x01 : 0) | (doubleWidth ? 0x10 : 0));
        // Example: "Hello" in double height, bold and left aligned gives ESC a 0, ESC E 1, GS ! 1,
        // Hello, newline, GS ! 0, ESC E 0, then the setCenter alignment.
        send(align(center), new byte[]{ESC, 'E', (byte) (bold ? 1 : 0), GS, '!', size}, text.getBytes(CHARSET),
                new byte[]{'\n', GS, '!', 0, ESC, 'E', 0}, align(mCenter));
    }

    public void printQRCode(String text) {
        byte[] data = text.getBytes(CHARSET);
        // The stored length also counts the three bytes '1', 'P', '0': "QR" gives 5, sent low byte
        // first as 5, 0.
        int length = data.length + 3;
        // Picks model 2, sets the module size to mWidth / 64 (6 dots on 58 mm, 9 on 80 mm), sets
        // error correction level M, stores the data, then prints it.
        send(align(mCenter), new byte[]{GS, '(', 'k', 4, 0, '1', 'A', '2', 0,
                        GS, '(', 'k', 3, 0, '1', 'C', (byte) (mWidth / 64),
                        GS, '(', 'k', 3, 0, '1', 'E', '1',
                        GS, '(', 'k', (byte) length, (byte) (length >> 8), '1', 'P', '0'}, data,
                new byte[]{GS, '(', 'k', 3, 0, '1', 'Q', '0', '\n'});
    }

    public void printBarCode() {
        // GS h 80 sets an 80-dot bar height, GS w 2 sets the module width, GS H 2 prints the
        // digits below, and GS k 73 takes Code 128 data after a length byte.
        send(align(mCenter), new byte[]{GS, 'h', 80, GS, 'w', 2, GS, 'H', 2, GS, 'k', 73, (byte) SAMPLE_BAR_CODE.length},
                SAMPLE_BAR_CODE, new byte[]{'\n'});
    }

    public void openBox() {
        // ESC p 0 25 250 pulses drawer pin 0 with on and off times of 25 and 250 units of 2 ms.
        send(new byte[]{ESC, 'p', 0, 25, (byte) 250});
    }

    public void testCutting() {
        send(new byte[]{GS, 'V', 66, 80});
    }

    // A black and white raster, scaled to the paper width when fit, else only shrunk to it.
    public void printImage(String path, boolean fit) {
        Bitmap bitmap = path == null || !new File(path).canRead() ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            mCallback.onError(ERROR_IMAGE);
            return;
        }
        // With fit, an 8 by 2 image on 58 mm paper becomes 384 wide; without fit, a 200-pixel
        // image stays 200 and a 1000-pixel one shrinks to 384.
        int width = fit || bitmap.getWidth() > mWidth ? mWidth : bitmap.getWidth();
        // Height keeps the aspect ratio: 8 by 2 fitted to 384 gives 96 rows, while 1000 by 1
        // shrunk to 384 would give 0, hence the minimum of 1.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // Rows are padded to whole bytes: 384 dots give 48 bytes, and 100 dots give 13 with the
        // last four bits blank.
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[8 + rowBytes * height];
        System.arraycopy(new byte[]{GS, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)}, 0, raster, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = scaled.getPixel(x, y);
                // Weighted luminance at 299, 587 and 114 per thousand; a pixel prints only if it
                // is mostly opaque and darker than mid grey, so transparent areas stay blank.
                int luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && luma < 128) {
                    // The leftmost pixel of each byte is its high bit: x = 9 sets bit 0x40 of the
                    // row's second byte.
                    raster[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        send(align(mCenter), raster, new byte[]{'\n'});
    }

    // Writes on the worker: 1009 with no open link, 1002 when the link breaks.
    private void send(byte[]... parts) {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            data.write(part, 0, part.length);
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                OutputStream out = mOut;
                if (out == null) {
                    mCallback.onError(ERROR_NOT_CONNECTED);
                    return;
                }
                try {
                    out.write(data.toByteArray());
                    out.flush();
                } catch (IOException e) {
                    // close returns false when destroy already closed the link during this write,
                    // so ERROR_LINK_LOST is reported only for a link that broke while still open.
                    if (close()) {
                        mCallback.onError(ERROR_LINK_LOST);
                    }
                }
            }
        });
    }
}
