/*
 * Sets the toolbar as the action bar, creates a new PrinterFragment, and gives it this activity
 * and the toolbar before committing it to the container. It is kept in mFragment so that menu
 * choices can reach it as mode numbers.
 */
package com.example.admin.thermalprinter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.example.admin.thermalprinter.fragment.PrinterFragment;

import java.util.Arrays;

/**
 * The app's start: a toolbar whose menu picks Wi-Fi, Bluetooth or USB, above PrinterFragment.
 */
public class MainActivity extends AppCompatActivity {
    private PrinterFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mFragment = new PrinterFragment();
        mFragment.setContext(this);
        mFragment.setToolBar(toolbar);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The list order gives mode_wifi 0, mode_bt 1 and mode_usb 2, the values of HiPrinter's
        // MODE constants; any other item gives -1 and falls to the default handling.
        int mode = Arrays.asList(R.id.mode_wifi, R.id.mode_bt, R.id.mode_usb).indexOf(item.getItemId());
        if (mode < 0) {
            return super.onOptionsItemSelected(item);
        }
        mFragment.swithMode(mode, false);
        return true;
    }
}
