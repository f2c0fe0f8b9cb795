/*
 * Gets a sync's progress, its three JSON reports, or a failure code; the tests wait for display or
 * failure as the end.
 */
package com.valberia.bc.code.callback;

/**
 * 通讯结果回调
 */
public interface CommunicateCallback {

    void onCommunicateProgress(int progress);

    void onCommunicateSuccess(String data);

    void onCommunicateIndexSuccess(String data);

    void onCommunicateDisplaySuccess(String data);

    void onCommunicateFailed(int code);
}
