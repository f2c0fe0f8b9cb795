/*
 * Checks the SDK end to end. Each test sets the ValberiaSdk statics through select, fills
 * UrineAnalyzer with lines of the records file, and runs connect and syncData. It then compares
 * the Date lists of the index, data and display reports with the first 19 characters of those
 * lines. Other tests feed bytes straight into onDataReceived, split or silence the link, or swap
 * in another CommunicationManager, to check framing, timeouts and the end of the receive thread.
 */
package com.valberia.bc.code.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valberia.bc.code.SyncExample.Reports;
import com.valberia.bc.code.base.CommunicationManager;
import com.valberia.bc.code.callback.CommunicateCallback;
import com.valberia.bc.code.connect.ValberiaSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import analyzer.UrineAnalyzer;

/**
 * What the SDK does, through UrineDevice joined to the analyzer stand-in as SyncExample joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class UrineDeviceTest {
    /**
     * Lines of the records file: 12 of them, going by the NotUpload count the qualitative test
     * expects.
     */
    private List<String> records;
    private BluetoothDevice bluetooth;
    private UrineDevice device;
    private UrineAnalyzer analyzer;

    @Before
    public void join() throws Exception {
        records = Files.readAllLines(Paths.get("stubs/records.txt"));
        bluetooth = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        device = new UrineDevice();
        analyzer = new UrineAnalyzer(device);
        device.setDevice(bluetooth);
        device.setCommunicationManager(analyzer);
        // The ValberiaSdk settings are static and outlive a test, so each test starts from levels
        // only, every record, and no delete.
        select(0, 0, false);
    }

    @After
    public void leave() {
        // Runs after every test, so that a receive thread or timeout left by one test cannot reach
        // the next.
        device.disconnect();
    }

    private static void select(int dataStyle, int dataType, boolean delete) {
        ValberiaSdk.dataStyle = dataStyle;
        ValberiaSdk.dataType = dataType;
        ValberiaSdk.isDelete = delete;
    }

    /**
     * Fails the test if no display report or failure arrives within 10 seconds; the caller then
     * checks the fields it needs.
     */
    private Reports sync(Reports reports) throws Exception {
        device.connect(reports);
        device.syncData();
        assertTrue("no report", reports.await(10));
        return reports;
    }

    /**
     * Parses one report string as a JSON object and returns its named array, such as IndexData or
     * Info; an absent name throws JSONException.
     */
    private static JSONArray list(String report, String name) throws Exception {
        return new JSONObject(report).getJSONArray(name);
    }

    /** The dates of the reported records, in the order they came. */
    private static List<String> dates(JSONArray list) throws Exception {
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            dates.add(list.getJSONObject(i).getString("Date"));
        }
        return dates;
    }

    private List<String> storedDates() {
        List<String> dates = new ArrayList<>();
        for (String line : records) {
            // substring(0, 19) is exactly yyyy-MM-dd HH:mm:ss, the form of each report's Date.
            dates.add(line.substring(0, 19));
        }
        return dates;
    }

    @Test
    public void connectHandsTheDeviceAndCallbackToTheLink() {
        Object[] handed = new Object[2];
        device.setCommunicationManager(new CommunicationManager() {
            @Override
            public void connect(BluetoothDevice device, CommunicateCallback callback) {
                handed[0] = device;
                handed[1] = callback;
            }

            @Override
            public void write(byte[] data) {
            }

            @Override
            public void disconnect() {
            }
        });
        Reports reports = new Reports(false);
        device.connect(reports);
        assertSame(bluetooth, handed[0]);
        assertSame(reports, handed[1]);
    }

    @Test
    public void qualitativeSyncReportsEveryRecordAcrossGroupsOfTen() throws Exception {
        analyzer.store(records);
        Reports reports = sync(new Reports(false));

        // Exactly one progress callback, with 4, is expected for the whole sync, not one per
        // group.
        assertEquals(Collections.singletonList(4), reports.progress);
        // The 12 records arrive as a group of ten and then a group of two, and every report keeps
        // the file's order.
        assertEquals(storedDates(), dates(list(reports.index, "IndexData")));
        assertEquals(storedDates(), dates(list(reports.data, "Data")));
        assertEquals(storedDates(), dates(list(reports.display, "DisplayData")));
        // NotUpload counts the records as they stood before this upload, so all 12.
        assertEquals(12, list(reports.index, "IndexInfo").getJSONObject(1).getInt("NotUpload"));

        JSONObject first = list(reports.data, "Data").getJSONObject(0);
        assertEquals("1.015", first.getString("SG"));
        // Qualitative data lacks URO1, the key that holds a value in quantitative sync.
        assertFalse(first.has("URO1"));
        // IndexData keeps the raw level, 2 here, while Data carries its text, 1.015.
        assertEquals(2, list(reports.index, "IndexData").getJSONObject(0).getInt("SG"));
        JSONObject uro = list(reports.display, "DisplayData").getJSONObject(0).getJSONObject("URO");
        assertEquals("3.3umol/L", uro.getString("InternationUnit"));
        assertEquals("0.2mg/dl", uro.getString("TraditionalUnit"));
    }

    @Test
    public void quantitativeSyncCarriesTheValuesAcrossGroupsOfFive() throws Exception {
        // Quantitative mode: the 12 records come in groups of five, five and two.
        select(1, 0, false);
        analyzer.store(records);
        Reports reports = sync(new Reports(false));

        assertEquals(storedDates(), dates(list(reports.data, "Data")));
        assertTrue(list(reports.index, "IndexInfo").getJSONObject(2).getBoolean("isHaveQuantitative"));
        // record 7: URO 128 and CRE 256 need the high bits of their second byte
        assertEquals(128, list(reports.index, "IndexData").getJSONObject(6).getInt("URO1"));
        assertEquals("131umol/L", list(reports.data, "Data").getJSONObject(6).getString("URO1"));
        assertEquals("26.5mmol/L", list(reports.display, "DisplayData").getJSONObject(6).getString("CR1"));
    }

    @Test
    public void newestQualitativeRecordOnly() throws Exception {
        // dataType 1 fetches only the newest record, wherever it stands in the file.
        select(0, 1, false);
        analyzer.store(records);
        Reports reports = sync(new Reports(false));
        JSONArray data = list(reports.data, "Data");

        assertEquals(Collections.singletonList("2026-11-13 07:33:21"), dates(data));
        assertEquals(1, list(reports.index, "IndexData").length());
        assertEquals("2+", data.getJSONObject(0).getString("GLU"));
    }

    @Test
    public void newestQuantitativeRecordOnly() throws Exception {
        select(1, 1, false);
        analyzer.store(records);
        Reports reports = sync(new Reports(false));
        JSONArray data = list(reports.data, "Data");

        assertEquals(Collections.singletonList("2026-11-13 07:33:21"), dates(data));
        assertEquals(1, list(reports.index, "IndexData").length());
        assertEquals("17.9mmol/L", data.getJSONObject(0).getString("CR1"));

        // a second sync on the same device reports the next newest record alone
        Reports second = sync(new Reports(false));
        List<String> next = Collections.singletonList("2026-11-12 09:12:44");
        assertEquals(next, dates(list(second.index, "IndexData")));
        assertEquals(next, dates(list(second.data, "Data")));
        assertEquals(next, dates(list(second.display, "DisplayData")));
        // Even with one record, the report still carries three IndexInfo entries and three Info
        // entries.
        assertEquals(3, list(second.index, "IndexInfo").length());
        assertEquals(3, list(second.data, "Info").length());
    }

    @Test
    public void deleteAfterUploadEmptiesTheAnalyzer() throws Exception {
        // With isDelete on, the data report still lists every record, yet storedCount ends at 0,
        // so the delete comes after the records are read.
        select(0, 0, true);
        analyzer.store(records);
        Reports reports = sync(new Reports(false));

        assertEquals(storedDates(), dates(list(reports.data, "Data")));
        assertEquals(0, analyzer.storedCount());
    }

    @Test
    public void lostQualitativeFrameIsAskedForAgain() throws Exception {
        analyzer.store(records);
        // Index 3 sits in the first group of ten, and its frame is dropped once. The full, ordered
        // lists expected mean that the group is asked for again.
        analyzer.loseOnce(3);
        Reports reports = sync(new Reports(false));

        assertEquals(storedDates(), dates(list(reports.index, "IndexData")));
        assertEquals(storedDates(), dates(list(reports.display, "DisplayData")));
    }

    @Test
    public void lostQuantitativeFrameIsAskedForAgain() throws Exception {
        select(1, 0, false);
        analyzer.store(records);
        // Index 7 is the third record of the second group of five.
        analyzer.loseOnce(7);
        Reports reports = sync(new Reports(false));

        assertEquals(storedDates(), dates(list(reports.index, "IndexData")));
        assertEquals(storedDates(), dates(list(reports.display, "DisplayData")));
    }

    @Test
    public void nothingToUploadEndsWithTheInfoOnly() throws Exception {
        // With nothing stored, the count reply shows 0 to upload. The sync still sends all three
        // reports, each with an empty record list.
        Reports reports = sync(new Reports(false));

        assertEquals(0, list(reports.index, "IndexInfo").getJSONObject(1).getInt("NotUpload"));
        assertEquals(0, list(reports.index, "IndexData").length());
        assertEquals(0, list(reports.data, "Data").length());
        assertEquals(0, list(reports.display, "DisplayData").length());
    }

    @Test
    public void countsAboveOneHundredTwentySevenUseBothBytes() throws Exception {
        // dataType 1 keeps the upload after the count to the newest record.
        select(0, 1, false);
        // the count reply comes in two pieces, the first too short for the frame
        analyzer = new UrineAnalyzer(value -> {
            if (value[0] == (byte) 0xe0) {
                device.onDataReceived(Arrays.copyOf(value, 3));
                LockSupport.parkNanos(200_000_000);
                value = Arrays.copyOfRange(value, 3, value.length);
            }
            device.onDataReceived(value);
        });
        device.setCommunicationManager(analyzer);
        // Eleven copies of the 12 lines make 132 = 1×128 + 4 records, so the count is right only
        // if both bytes are read: 4 in the low 7 bits and 1 above them.
        for (int i = 0; i < 11; i++) {
            analyzer.store(records);
        }
        JSONArray info = list(sync(new Reports(false)).index, "IndexInfo");

        assertEquals(132, info.getJSONObject(0).getInt("TotalCount"));
        assertEquals(132, info.getJSONObject(1).getInt("NotUpload"));
    }

    @Test
    public void unknownByteBeforeAFrameIsSkipped() throws Exception {
        analyzer.store(records);
        Reports reports = new Reports(false);
        // No syncData call here: the injected reset reply is expected to carry the device on to
        // the full data once it steps past 0x55.
        device.connect(reports);
        // a stray byte, then the analyzer's answer to reset
        device.onDataReceived(new byte[]{0x55, (byte) 0xf0, 0x00});

        assertTrue("no report", reports.await(10));
        assertEquals(storedDates(), dates(list(reports.data, "Data")));
    }

    @Test
    public void aRecordFollowedByAnotherFrameIsStillRead() throws Exception {
        Reports reports = new Reports(false);
        device.connect(reports);
        // the first record of a group, the newest record, then the first of a group again
        byte[] frames = new byte[48];
        for (int i = 0; i < 3; i++) {
            // Three 16-byte frames back to back, with headers 0xe2, 0xe1 and 0xe2, each with the
            // same year, month and day bytes.
            frames[16 * i] = (byte) (i == 1 ? 0xe1 : 0xe2);
            frames[16 * i + 2] = 26;
            frames[16 * i + 3] = 12;
            frames[16 * i + 4] = 16;
        }
        // 0x40 in the middle frame's second byte marks it as position 0 and last, as in
        // RecordParserTest's RECORD.
        frames[17] = 0x40;
        device.onDataReceived(frames);
        // This test shares UrineDevice's package, so it can read the receiveThread field; the
        // thread is expected to end within a second of the report.
        Thread receiver = device.receiveThread;

        assertTrue("no report", reports.await(10));
        receiver.join(1000);
        assertFalse("still receiving", receiver.isAlive());
    }

    @Test
    public void timeoutReportsTheStalledStepAndDisconnects() throws Exception {
        analyzer.store(records);
        // the analyzer answers the version request, then goes silent: time sync stalls
        Reports reports = sync(new Reports(false) {
            @Override
            public void onCommunicateProgress(int progress) {
                analyzer.setOn(false);
            }
        });

        // Integer.valueOf makes assertEquals compare objects; a null failed, meaning no failure,
        // fails here.
        assertEquals(Integer.valueOf(8585472), reports.failed);
        // The failure report can arrive before the device has disconnected the link, so the test
        // waits 200 ms before it checks.
        Thread.sleep(200);
        assertFalse(analyzer.isConnected());
    }

    @Test
    public void readtimeDataLogsThatThereIsNone() {
        // readtimeData is expected only to log its message, which Robolectric's ShadowLog gives as
        // the last entry.
        device.readtimeData();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        assertEquals("不支持实时的设备", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void disconnectCancelsTheTimeoutAndStopsReceiving() throws Exception {
        // The analyzer is off, so syncData's first command gets no answer and the step's timeout
        // keeps running.
        analyzer.setOn(false);
        Reports reports = new Reports(false);
        device.connect(reports);
        device.syncData();
        device.onDataReceived(new byte[0]);
        Thread receiver = device.receiveThread;

        device.disconnect();
        receiver.join(1000);
        assertFalse(receiver.isAlive());
        assertFalse(analyzer.isConnected());
        // No failure may follow the disconnect: await has to run out after six seconds with the
        // latch still closed.
        assertFalse("failed after a disconnect", reports.await(6));
    }
}
