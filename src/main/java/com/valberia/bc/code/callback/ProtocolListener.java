/*
 * Receives link bytes as they arrive, one frame whole or in pieces.
 */
package com.valberia.bc.code.callback;

/**
 * 接收设备数据
 */
public interface ProtocolListener {

    void onDataReceived(byte[] value);
}
