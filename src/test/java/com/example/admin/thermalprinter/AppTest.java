package com.example.admin.thermalprinter;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.example.printerlib.HiPrinter;
import com.example.standin.WifiPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private WifiPrinter wifiPrinter;
    private MainActivity activity;
    private Toolbar toolbar;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        toolbar = activity.findViewById(R.id.toolbar);
    }

    @After
    public void stop() {
        if (wifiPrinter != null) {
            wifiPrinter.close();
        }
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

    private void answerPermissions() {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        idle();
    }

    private void connectWifi(String ip) throws Exception {
        wifiPrinter = new WifiPrinter(HiPrinter.PORT, printed);
        wifiPrinter.start();
        menu(R.id.mode_wifi);
        click(R.id.select_printer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(activity.getString(R.string.default_ip), field.getText().toString());
        field.setText(ip);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startShowsScreen() {
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        assertEquals(3, toolbar.getMenu().size());
        assertEquals(activity.getString(R.string.select_printer), label());
    }

    @Test
    public void wifiConnectsAndPrintsStyledText() throws Exception {
        connectWifi("127.0.0.1");
        await(() -> label().equals(activity.getString(R.string.disconnect_printer)));
        assertEquals(activity.getString(R.string.state_connect) + "  127.0.0.1", toolbar.getSubtitle());
        ((EditText) activity.findViewById(R.id.et_send_text)).setText("Hello");
        click(R.id.checkbox_double_height);
        click(R.id.checkbox_font_bold);
        click(R.id.btn_print_text);
        awaitPrinted("\u001ba\u0000\u001bE\u0001\u001d!\u0001Hello\n\u001d!\u0000\u001bE\u0000\u001ba\u0000");
    }
}
