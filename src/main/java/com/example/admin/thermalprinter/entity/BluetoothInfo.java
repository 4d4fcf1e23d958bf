/*
 * Holds a Bluetooth device's name and MAC, both set once in the constructor with no setters;
 * BluetoothAdapter shows both in each row.
 */
package com.example.admin.thermalprinter.entity;

public class BluetoothInfo {
    private String mName;
    private String mMac;

    public BluetoothInfo(String name, String mac) {
        mName = name;
        mMac = mac;
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mMac;
    }

    @Override
    public String toString() {
        return "BluetoothInfo{name=" + mName + ", mac=" + mMac + "}";
    }
}
