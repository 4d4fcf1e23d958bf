package com.example.printerlib.module;

/**
 * Receives the printer's states, errors and events; HiPrinter may call it from any thread.
 */
public interface PrinterCallback {
    void onState(int state);

    void onError(int error);

    void onEvent(PrinterEvent event);
}
