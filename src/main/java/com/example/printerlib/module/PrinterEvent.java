/*
 * An event code with its payload; EVENT_BT_FOUND carries the found BluetoothDevice.
 */
package com.example.printerlib.module;

public class PrinterEvent {
    public int event;
    public Object object;

    public PrinterEvent(int event, Object object) {
        this.event = event;
        this.object = object;
    }
}
