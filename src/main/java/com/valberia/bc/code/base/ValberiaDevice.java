/*
 * Base of a device driver that holds the chosen BluetoothDevice and talks through a
 * CommunicationManager. As the tests use it, setDevice and setCommunicationManager come first,
 * then connect with a callback, then syncData. The timer and failedCode fields serve a subclass's
 * countdown of the step in progress.
 */
package com.valberia.bc.code.base;

import android.bluetooth.BluetoothDevice;

import com.valberia.bc.code.callback.CommunicateCallback;

import java.util.Timer;

/**
 * 设备基类
 */
public abstract class ValberiaDevice {
    /**
     * Countdown of the step in progress; failedCode is reported when it expires.
     */
    protected Timer timer;
    protected int failedCode;
    private BluetoothDevice device;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public abstract void setCommunicationManager(CommunicationManager manager);

    public abstract void sendData(byte[] data);

    public abstract void connect(CommunicateCallback callback);

    public abstract void disconnect();

    public abstract void readtimeData();

    public abstract void syncData();
}
