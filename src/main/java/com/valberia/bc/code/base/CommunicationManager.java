/*
 * Link to the analyzer: connect gets the Bluetooth device and the sync's callback, and write sends
 * one command frame.
 */
package com.valberia.bc.code.base;

import android.bluetooth.BluetoothDevice;

import com.valberia.bc.code.callback.CommunicateCallback;

/**
 * 连接管理：the link to the analyzer, handed in by the SDK's caller.
 */
public interface CommunicationManager {

    void connect(BluetoothDevice device, CommunicateCallback callback);

    void write(byte[] data);

    void disconnect();
}
