/*
 * Runs a full sync end to end. It reads the SDK settings from system properties, loads the records
 * file into UrineAnalyzer, joins analyzer and UrineDevice both ways, and prints each callback as
 * it arrives. Reports collects the callbacks and releases the waiting thread on the display report
 * or on a failure; UrineDeviceTest reuses it with printing off.
 */
package com.valberia.bc.code;

import android.bluetooth.BluetoothAdapter;

import com.valberia.bc.code.callback.CommunicateCallback;
import com.valberia.bc.code.connect.ValberiaSdk;
import com.valberia.bc.code.device.UrineDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import analyzer.UrineAnalyzer;

/**
 * The SDK's example: syncs the records of the analyzer stand-in (stubs/) through UrineDevice and
 * prints what the SDK reports, as each comes.
 * {@code mvn -q test -Dtest=SyncExample -Drecords=stubs/records.txt -DdataStyle=1}
 * (-DdataType=1 for the newest record only, -Ddelete=true to delete the records after the upload).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {

    /**
     * Keeps what the SDK reports; done after the last report or a failure.
     */
    public static class Reports implements CommunicateCallback {
        /**
         * A CopyOnWriteArrayList, because progress may be added on the thread that delivers
         * callbacks while the test thread reads it.
         */
        public final List<Integer> progress = new CopyOnWriteArrayList<>();
        /**
         * Volatile, so the test thread sees values that were set on whatever thread delivered the
         * callback.
         */
        public volatile String index, data, display;
        public volatile Integer failed;
        /**
         * Counted down once, by the display report or by a failure; a later countDown does
         * nothing.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private final boolean print;

        public Reports(boolean print) {
            this.print = print;
        }

        public boolean await(int seconds) throws InterruptedException {
            return done.await(seconds, TimeUnit.SECONDS);
        }

        private void show(String what, Object value) {
            if (print) {
                System.out.println(what + ": " + value);
            }
        }

        @Override
        public void onCommunicateProgress(int progress) {
            this.progress.add(progress);
            show("progress", progress);
        }

        @Override
        public void onCommunicateIndexSuccess(String data) {
            index = data;
            show("index", data);
        }

        @Override
        public void onCommunicateSuccess(String data) {
            this.data = data;
            show("data", data);
        }

        @Override
        public void onCommunicateDisplaySuccess(String data) {
            display = data;
            show("display", data);
            // The tests read index and data after await, so they rely on display coming last.
            done.countDown();
        }

        @Override
        public void onCommunicateFailed(int code) {
            failed = code;
            show("failed", code);
            done.countDown();
        }
    }

    @Test
    public void sync() throws Exception {
        // Integer.getInteger falls back to 0 when the property is absent or not a number.
        // Boolean.getBoolean is true only for the text true, in any case.
        ValberiaSdk.dataStyle = Integer.getInteger("dataStyle", 0);
        ValberiaSdk.dataType = Integer.getInteger("dataType", 0);
        ValberiaSdk.isDelete = Boolean.getBoolean("delete");

        UrineDevice device = new UrineDevice();
        // The analyzer hands its answers to the device as its ProtocolListener. The device writes
        // its commands back through the analyzer as its CommunicationManager.
        UrineAnalyzer analyzer = new UrineAnalyzer(device);
        analyzer.store(Files.readAllLines(Paths.get(System.getProperty("records", "stubs/records.txt"))));
        device.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        device.setCommunicationManager(analyzer);

        Reports reports = new Reports(true);
        device.connect(reports);
        device.syncData();
        // await gives false after 15 seconds if neither display nor a failure has come.
        if (!reports.await(15)) {
            System.out.println("no report");
        }
        System.out.println("records left on the analyzer: " + analyzer.storedCount());
    }
}
