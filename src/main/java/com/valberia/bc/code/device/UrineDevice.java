/*
 * Drives a urine analyser through a CommunicationManager and turns its stored results into three
 * JSON reports. syncData clears the collected state and sends a reset. onDataReceived queues the
 * incoming bytes in a shared ReceiveBuffer, and a ReceiveThread reads them. That thread dispatches
 * on each reply's first byte and answers with the next command in a fixed chain: version, then
 * time sync, then count, then a grouped record download. When the download finishes it disconnects
 * and delivers the index, data and display reports through the CommunicateCallback. A 5-second
 * timer armed after each command reports failedCode if the next step never arrives.
 * setCommunicationManager must come before connect or syncData, and connect must come before
 * syncData for results to reach anyone.
 */
package com.valberia.bc.code.device;

import android.util.Log;

import com.valberia.bc.code.base.CommunicationManager;
import com.valberia.bc.code.base.ValberiaDevice;
import com.valberia.bc.code.bean.ResultRecord;
import com.valberia.bc.code.bean.UnitRecord;
import com.valberia.bc.code.callback.CommunicateCallback;
import com.valberia.bc.code.callback.ProtocolListener;
import com.valberia.bc.code.connect.ValberiaSdk;
import com.valberia.bc.code.tools.ReceiveBuffer;
import com.valberia.bc.code.tools.RecordParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 适用于尿分析设备
 */
public class UrineDevice extends ValberiaDevice implements ProtocolListener {
    /**
     * Used for every write, connect and disconnect. It must be set through setCommunicationManager
     * before sendData, connect or syncData, or those calls throw NullPointerException; only
     * disconnect checks it for null.
     */
    private CommunicationManager manager;
    /**
     * 常量
     */
    private String tag = "BC401BT";
    /**
     * Gates only some progress logs inside the receive loop; log calls outside an if (debug) check
     * are written regardless.
     */
    private boolean debug = false;
    /**
     * 变量
     */
    private int totalCount = 0;
    /**
     * Set, along with totalCount, from the 7-byte count reply. A non-zero value starts the record
     * download; zero ends the session at once with reports.
     */
    private int notUploadCount = 0;
    /**
     * Next group number expected for numbered 16-byte frames. The value 10 means no group is open,
     * so the next frame must start a new group at 0.
     */
    private int groupSeq = 10;
    /**
     * Same role as groupSeq for numbered 36-byte frames, with groups of five; the value 5 means no
     * group is open.
     */
    private int extendedGroupSeq = 5;
    /**
     * Set in connect. While it is null, reports, progress and timeout failures are built or fired
     * but reach no one.
     */
    private CommunicateCallback callback;
    /**
     * indexInfo and displayInfo receive the same summary objects from the count reply. indexData,
     * dataJson and displayData collect one object per record when the reports are built. syncData
     * replaces all five with fresh arrays.
     */
    private JSONArray indexInfo = new JSONArray();
    private JSONArray indexData = new JSONArray();
    private JSONArray displayInfo = new JSONArray();
    private JSONArray dataJson = new JSONArray();
    private JSONArray displayData = new JSONArray();
    /**
     * One byte queue shared by onDataReceived, which appends on the caller's thread, and
     * ReceiveThread, which consumes; the thread holds a reference to this same instance.
     */
    private ReceiveBuffer buffer = new ReceiveBuffer();
    /**
     * Records of the group still being received. They move into entries and records only when a
     * group completes or the last record arrives. A group that must be resent drops them, so a
     * failed group leaves no partial data in the committed lists.
     */
    public List<ResultRecord> pendingEntries = new ArrayList<ResultRecord>();
    public List<UnitRecord> pendingRecords = new ArrayList<UnitRecord>();
    /**
     * Committed parsed results, appended from the same frames as records so the two lists stay
     * index-aligned. reportIndexData reads these.
     */
    public List<ResultRecord> entries = new ArrayList<ResultRecord>();
    /**
     * Committed unit records; reportData and reportDisplayData build their output from these.
     * syncData empties both lists when a session starts.
     */
    public List<UnitRecord> records = new ArrayList<UnitRecord>();
    /**
     * Null whenever no consumer is running. onDataReceived starts one lazily and stopReceiveThread
     * clears it, so data arriving after a disconnect starts a new thread.
     */
    public ReceiveThread receiveThread = null;

    /**
     * Function : 设置连接管理对象
     */
    @Override
    public void setCommunicationManager(CommunicationManager manager) {
        this.manager = manager;
    }

    /**
     * 发送数据
     *
     * @param data 发送的字节数据
     */
    @Override
    public void sendData(byte[] data) {
        // Writes straight through the manager; nothing is queued or retried here.
        manager.write(data);
    }

    /**
     * Bytes are appended before the thread check, so the first chunk is already waiting when a
     * newly started thread begins polling.
     */
    @Override
    public void onDataReceived(byte[] value) {
        buffer.append(value);

        // Starts a thread only when none is recorded; later chunks just extend the buffer the
        // running thread is reading.
        if (receiveThread == null) {
            receiveThread = new ReceiveThread(buffer);
            receiveThread.start();
        }
    }

    /**
     * 功能 : 处理接收到的数据
     */
    public class ReceiveThread extends Thread {
        /**
         * volatile so that stopRunning, called from the timer thread or through disconnect, is
         * seen by the loop without locking.
         */
        private volatile boolean running = false;
        private ReceiveBuffer buffer;

        /**
         * Starts in the running state, so the loop begins as soon as start is called.
         */
        public ReceiveThread(ReceiveBuffer buffer) {
            this.buffer = buffer;
            running = true;
        }

        @Override
        public void run() {
            // Polls without sleeping: when the buffer is empty, or a case waits for more bytes,
            // the loop spins and checks again. Each pass looks only at the first byte (peek) and
            // dispatches on it. A case that finds too few bytes breaks without consuming anything,
            // so the same frame is tried again on a later pass.
            while (running) {

                if (buffer.available() > 0) {
                    switch (buffer.peek()) {
                        // Plain 16-byte frames with no group numbering. The inner loop stops at a
                        // byte other than -31, leaving it for the outer switch to dispatch.
                        case -31: {
                            while (buffer.available() >= 16) {
                                if (buffer.peek() != -31)
                                    break;

                                byte bytes[] = buffer.read(16);

                                // Both parsers read the same 16 bytes. The ResultRecord feeds the
                                // index report, and the UnitRecord feeds the data and display
                                // reports.
                                ResultRecord entry = RecordParser.parseResult(bytes);
                                UnitRecord record = RecordParser.parseUnitRecord(bytes);
                                pendingEntries.add(entry);
                                pendingRecords.add(record);

                                // Bit 0x40 of the second byte marks the last record. The pending
                                // records are committed only if nothing more is buffered;
                                // otherwise they stay pending.
                                if ((bytes[1] & 0x40) != 0 && buffer.available() == 0) {
                                    entries.addAll(pendingEntries);
                                    records.addAll(pendingRecords);

                                    pendingEntries.clear();
                                    pendingRecords.clear();
                                }
                                // This runs after every frame in this case, not only after the
                                // last one. The first frame read therefore already triggers the
                                // 0x7e request and then either the delete command or the
                                // disconnect and reports.
                                sendData(CommandFactory.qualitativeDataCommand(0x7e));
                                sleepMs(200);
                                // With ValberiaSdk.isDelete set, the session stays open after the
                                // delete command is sent. Otherwise it disconnects and reports.
                                if (ValberiaSdk.isDelete) {
                                    sendData(CommandFactory.deleteDataCommand());
                                } else {
                                    disconnect();
                                    reportIndexData();
                                    reportData();
                                    reportDisplayData();
                                }

                            }
                            break;
                        }
                        // Numbered 16-byte frames sent in groups of ten; groupSeq holds the number
                        // expected next.
                        case -30: {
                            while (buffer.available() >= 16) {
                                if (buffer.peek() != -30)
                                    break;

                                byte bytes[] = buffer.read(16);

                                ResultRecord entry = RecordParser.parseResult(bytes);
                                UnitRecord record = RecordParser.parseUnitRecord(bytes);
                                pendingEntries.add(entry);
                                pendingRecords.add(record);

                                // Turns the "no open group" marker into 0, so the first frame of a
                                // group must carry number 0. Example: frames numbered 0 to 9 raise
                                // groupSeq from 0 to 10, and the tenth frame reaches the commit
                                // branch below.
                                if (groupSeq == 10) {
                                    groupSeq = 0;
                                }
                                // The group number is the low four bits of the second byte. A
                                // frame numbered 3 arriving while groupSeq is 2 fails this test
                                // and sends the group to be resent.
                                if (groupSeq == (bytes[1] & 0xf)) {
                                    groupSeq += 1;

                                    // A full group that is not the last one: commit it, discard
                                    // any leftover bytes, and ask for the next group with 0x01.
                                    // The timeout is not restarted on this path.
                                    if (groupSeq == 10 && (bytes[1] & 0x40) == 0) {
                                        for (int i = 0; i < pendingRecords.size(); i++) {
                                            entries.add(pendingEntries.get(i));
                                            records.add(pendingRecords.get(i));
                                        }
                                        pendingEntries.clear();
                                        pendingRecords.clear();
                                        if (debug) {
                                            Log.e(tag, "请求下一组");
                                        }
                                        buffer.clear();
                                        sendData(CommandFactory.qualitativeDataCommand(0x01));
                                    } else if ((bytes[1] & 0x40) != 0 && buffer.available() == 0) {
                                        for (int i = 0; i < pendingRecords.size(); i++) {
                                            entries.add(pendingEntries.get(i));
                                            records.add(pendingRecords.get(i));
                                        }
                                        pendingEntries.clear();
                                        pendingRecords.clear();
                                        buffer.clear();
                                        if (debug) {
                                            Log.e(tag, "共有数据" + records.size());
                                        }
                                        sendData(CommandFactory.qualitativeDataCommand(0x7e));
                                        sleepMs(200);
                                        if (ValberiaSdk.isDelete) {
                                            sendData(CommandFactory.deleteDataCommand());
                                        } else {
                                            disconnect();
                                            reportIndexData();
                                            reportData();
                                            reportDisplayData();
                                        }
                                    }
                                } else {
                                    // Out-of-order frame: forget the whole open group, including
                                    // the frame just added, drop the buffered bytes, and ask with
                                    // 0x02 for the same group again. Setting groupSeq to 10 lets
                                    // the resent group's first frame reopen at 0.
                                    groupSeq = 10;
                                    pendingEntries.clear();
                                    pendingRecords.clear();

                                    buffer.clear();

                                    // 如果得到的组号不等于当前的组号则重发当前的组号
                                    Log.e(tag, "重发当前组");
                                    manager.write(CommandFactory.qualitativeDataCommand(0x02));
                                }
                            }
                            break;
                        }

                        case -32: {

                            // The count reply is 7 bytes long; with fewer buffered, the case waits
                            // for a later pass.
                            if (buffer.available() >= 7) {
                                byte[] bytes = buffer.read(7);
                                // Each count is two 7-bit bytes, low part first. For example,
                                // bytes[2]=5 and bytes[3]=1 give (1<<7)|5 = 133. The result is at
                                // most 16383, so the 0xFFFF mask never changes it.
                                totalCount = ((bytes[3] & 127) << 7 | (bytes[2] & 127)) & 0xFFFF;
                                notUploadCount = ((bytes[5] & 127) << 7 | (bytes[4] & 127)) & 0xFFFF;
                            } else {
                                break;
                            }
                            if (debug) {
                                Log.e(tag, "一共有 " + totalCount);
                                Log.e(tag, "未上传 " + notUploadCount);
                            }
                            // Each pass appends three objects to displayInfo and three to
                            // indexInfo (TotalCount, NotUpload, isHaveQuantitative). These arrays
                            // are emptied only by syncData, so a repeated count reply adds duplicates.
                            JSONObject jsonObject = new JSONObject();
                            JSONObject indexObject = new JSONObject();
                            try {
                                jsonObject.put("TotalCount", totalCount);
                                displayInfo.put(jsonObject);
                                indexObject.put("TotalCount", totalCount);
                                indexInfo.put(indexObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            JSONObject notUploadObject = new JSONObject();
                            JSONObject notUploadInfo = new JSONObject();
                            try {
                                notUploadObject.put("NotUpload", notUploadCount);
                                displayInfo.put(notUploadObject);
                                notUploadInfo.put("NotUpload", notUploadCount);
                                indexInfo.put(notUploadInfo);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            JSONObject dataStyleObject = new JSONObject();
                            JSONObject dataStyleInfo = new JSONObject();
                            try {
                                // isHaveQuantitative reflects ValberiaSdk.dataStyle at the moment
                                // the count arrives; only the value 1 yields true.
                                if (ValberiaSdk.dataStyle == 1) {
                                    dataStyleObject.put("isHaveQuantitative", true);
                                    displayInfo.put(dataStyleObject);
                                    dataStyleInfo.put("isHaveQuantitative", true);
                                    indexInfo.put(dataStyleInfo);

                                } else {
                                    dataStyleObject.put("isHaveQuantitative", false);
                                    displayInfo.put(dataStyleObject);
                                    dataStyleInfo.put("isHaveQuantitative", false);
                                    indexInfo.put(dataStyleInfo);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A non-zero NotUpload starts the download. The request command
                            // depends on ValberiaSdk.dataStyle (quantitative or not) and
                            // ValberiaSdk.dataType. Combinations outside 0/1 send nothing and start
                            // no timeout.
                            if (notUploadCount != 0) {//还有未上传的数据，继续查询
                                // Leftover bytes are discarded before the request, so stale input
                                // cannot be read as the first data frame.
                                buffer.clear();
                                sleepMs(100);
                                Log.e(tag, "dataStyle = " + ValberiaSdk.dataStyle);
                                Log.e(tag, "datatype = " + ValberiaSdk.dataType);
                                if (ValberiaSdk.dataStyle == 1) {//带定量值的指令
                                    if (ValberiaSdk.dataType == 0) {
                                        sendData(CommandFactory.quantitativeDataCommand(0x00));
                                        // failedCode is set before startTimeout because the timer
                                        // task reads it only when it fires. The failure therefore
                                        // names the step armed most recently.
                                        failedCode = 9765120;
                                        startTimeout();
                                    } else if (ValberiaSdk.dataType == 1) {
                                        sendData(CommandFactory.quantitativeDataCommandType1(0x00));
                                        failedCode = 9699584;
                                        startTimeout();
                                    }
                                } else if (ValberiaSdk.dataStyle == 0) {//不带定量值的指令
                                    if (ValberiaSdk.dataType == 0) {
                                        sendData(CommandFactory.qualitativeDataCommand(0x00));
                                        failedCode = 9568512;
                                        startTimeout();
                                    } else if (ValberiaSdk.dataType == 1) {
                                        sendData(CommandFactory.qualitativeDataCommandType1(0x00));
                                        failedCode = 9502976;

                                        startTimeout();
                                    }
                                }
                            } else {//已经发完数据,断开连接
                                // Nothing to fetch: the reports still go out, carrying the count
                                // summary and whatever records the lists hold, which is none right
                                // after syncData.
                                buffer.clear();
                                disconnect();
                                reportIndexData();
                                reportData();
                                reportDisplayData();
                            }
                            break;
                        }
                        // Reply to the reset. Its 2 bytes are consumed if present, and whatever
                        // remains is cleared, also when fewer than 2 have arrived. Then the
                        // version is requested, the timeout is armed, and progress value 4 is
                        // passed to the callback.
                        case -16: {
                            if (buffer.available() >= 2) {
                                buffer.read(2);
                            }
                            buffer.clear();

                            sendData(CommandFactory.readVersionCommand());

                            failedCode = 8519936;
                            startTimeout();
                            if (null != callback) {
                                callback.onCommunicateProgress(4);
                            }
                            break;
                        }
                        case -14: {   //接收设备软件版本号
                            if (buffer.available() >= 8) {
                                byte[] bytes = buffer.read(8);
                                // Each part is the low 7 bits of its byte and is only logged,
                                // never stored. For example, bytes 6, 5 and 4 holding 1, 2 and 3
                                // log "1.2.3". The time-sync command goes out only after a full
                                // 8-byte reply.
                                int small = (bytes[4] & 0x7f);
                                int medium = (bytes[5] & 0x7f);
                                int big = (bytes[6] & 0x7f);
                                Log.e(tag, "设备软件版本号 = " + big + "." + medium + "." + small);

                                sendData(CommandFactory.syncTimeCommand());
                                failedCode = 8585472;
                                startTimeout();
                            }
                            break;
                        }
                        case -13: { //对时结果
                            if (buffer.available() >= 3) {
                                byte[] bytes = buffer.read(3);
                                // The result byte is only logged. On success or failure alike, the
                                // session moves on to the count request.
                                int result = bytes[1];
                                if (result == 0) {
                                    Log.e(tag, "对时成功");
                                } else {
                                    Log.e(tag, "对时失败");
                                }

                            }
                            // These steps run even when fewer than 3 bytes arrived, so a partial
                            // reply is discarded and the count request still goes out. groupSeq is
                            // reset here so the first numbered frame of the download opens a group
                            // at 0.
                            buffer.clear();
                            groupSeq = 10;
                            sendData(CommandFactory.readCountCommand());
                            failedCode = 9437440;
                            startTimeout();
                            break;
                        }

                        // A complete 3-byte reply ends the session: disconnect first, then the
                        // three reports in index, data, display order.
                        case -29: {

                            if (buffer.available() >= 3) {
                                buffer.read(3);

                                disconnect();
                                reportIndexData();
                                reportData();
                                reportDisplayData();
                            }
                            break;
                        }
                        // One 36-byte extended frame per pass (an if, not a while). A following
                        // frame is handled when the outer loop comes round again.
                        case -28: {
                            if (buffer.available() >= 36) {
                                byte bytes[] = buffer.read(36);

                                ResultRecord entry = RecordParser.parseExtendedResult(bytes);
                                UnitRecord record = RecordParser.parseExtendedUnitRecord(bytes);
                                pendingEntries.add(entry);
                                pendingRecords.add(record);

                                // Same last-record test as the 16-byte frames: bit 0x40 of the
                                // second byte, and an empty buffer.
                                if ((bytes[1] & 0x40) != 0 && buffer.available() == 0) {
                                    entries.addAll(pendingEntries);
                                    records.addAll(pendingRecords);

                                    pendingEntries.clear();
                                    pendingRecords.clear();
                                }
                                // As in the -31 case, the 0x7e request and the
                                // delete-or-disconnect step follow every frame, not only the last
                                // one.
                                sendData(CommandFactory.qualitativeDataCommand(0x7e));
                                sleepMs(200);

                                // Committed records leave the pending lists above; the delete path
                                // also drops a record that was not committed.
                                if (ValberiaSdk.isDelete) {
                                    pendingEntries.clear();
                                    pendingRecords.clear();
                                    sendData(CommandFactory.deleteDataCommand());
                                } else {
                                    disconnect();
                                    reportIndexData();
                                    reportData();
                                    reportDisplayData();
                                }
                            }
                            break;
                        }
                        // Numbered 36-byte frames in groups of five, following the same steps as
                        // the -30 case but with extendedGroupSeq. Group requests and resends use
                        // the quantitative command instead of the qualitative one.
                        case -27: {
                            if (buffer.available() >= 36) {
                                byte bytes[] = buffer.read(36);

                                ResultRecord entry = RecordParser.parseExtendedResult(bytes);
                                UnitRecord record = RecordParser.parseExtendedUnitRecord(bytes);
                                pendingEntries.add(entry);
                                pendingRecords.add(record);


                                // 5 marks no open group, so frames numbered 0 to 4 make up one
                                // complete group.
                                if (extendedGroupSeq == 5) {
                                    extendedGroupSeq = 0;
                                }
                                // The group number again comes from the low four bits of the
                                // second byte. A frame numbered 2 while 1 is expected falls to the
                                // resend branch.
                                if (extendedGroupSeq == (bytes[1] & 0xf)) {
                                    extendedGroupSeq += 1;


                                    if (extendedGroupSeq == 5 && (bytes[1] & 0x40) == 0) {//第5组，且不是最后一条
                                        for (int i = 0; i < pendingRecords.size(); i++) {
                                            entries.add(pendingEntries.get(i));
                                            records.add(pendingRecords.get(i));
                                        }
                                        pendingEntries.clear();
                                        pendingRecords.clear();
                                        if (debug) {
                                            Log.e(tag, "请求下一组");
                                        }
                                        buffer.clear();
                                        sendData(CommandFactory.quantitativeDataCommand(0x01));
                                    } else if ((bytes[1] & 0x40) != 0 && buffer.available() == 0) {//收到最后一条
                                        for (int i = 0; i < pendingRecords.size(); i++) {
                                            entries.add(pendingEntries.get(i));
                                            records.add(pendingRecords.get(i));
                                        }
                                        pendingEntries.clear();
                                        pendingRecords.clear();
                                        buffer.clear();
                                        if (debug) {
                                            Log.e(tag, "共有数据" + records.size());
                                        }
                                        sendData(CommandFactory.quantitativeDataCommand(0x7e));
                                        sleepMs(200);

                                        if (ValberiaSdk.isDelete) {
                                            sendData(CommandFactory.deleteDataCommand());
                                        } else {
                                            disconnect();
                                            reportIndexData();
                                            reportData();
                                            reportDisplayData();
                                        }
                                    }
                                } else {
                                    // Resend path: the open group is dropped, including the frame
                                    // just parsed, and the current group is requested again with
                                    // 0x02.
                                    extendedGroupSeq = 5;
                                    pendingEntries.clear();
                                    pendingRecords.clear();
                                    buffer.clear();

                                    Log.e(tag, "重发当前组");
                                    manager.write(CommandFactory.quantitativeDataCommand(0x02));
                                }

                            }
                            break;
                        }

                        default: {
                            // Unknown first byte: drop one byte and look again, so the loop
                            // realigns on the next frame start that a case recognises.
                            buffer.read(1);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Only clears the flag. The thread finishes its current pass, including any sends, sleeps
         * and reports in it, before run returns; nothing waits for it to end.
         */
        public void stopRunning() {
            running = false;
        }
    }

    /**
     * 功能 ：上传显示数据
     */
    private void reportDisplayData() {
        // Builds one object per committed record, with a nested object per analyte holding its
        // DedicatedUnit, InternationUnit and TraditionalUnit values. It then wraps displayInfo and
        // displayData in a root object and passes it as a string to onCommunicateDisplaySuccess.
        for (int i = 0; i < records.size(); i++) {
            JSONObject object = new JSONObject();

            UnitRecord record = records.get(i);
            try {
                object.put("Date", record.dateTime);
                JSONObject uroObject = new JSONObject();
                uroObject.put("DedicatedUnit", record.uroGrade);
                uroObject.put("InternationUnit", record.uroSi);
                uroObject.put("TraditionalUnit", record.uroConventional);
                object.put("URO", uroObject);

                JSONObject bldObject = new JSONObject();
                bldObject.put("DedicatedUnit", record.bldGrade);
                bldObject.put("InternationUnit", record.bldSi);
                bldObject.put("TraditionalUnit", record.bldConventional);
                object.put("BLD", bldObject);

                JSONObject bilObject = new JSONObject();
                bilObject.put("DedicatedUnit", record.bilGrade);
                bilObject.put("InternationUnit", record.bilSi);
                bilObject.put("TraditionalUnit", record.bilConventional);
                object.put("BIL", bilObject);

                JSONObject ketObject = new JSONObject();
                ketObject.put("DedicatedUnit", record.ketGrade);
                ketObject.put("InternationUnit", record.ketSi);
                ketObject.put("TraditionalUnit", record.ketConventional);
                object.put("KET", ketObject);

                JSONObject gluObject = new JSONObject();
                gluObject.put("DedicatedUnit", record.gluGrade);
                gluObject.put("InternationUnit", record.gluSi);
                gluObject.put("TraditionalUnit", record.gluConventional);
                object.put("GLU", gluObject);

                JSONObject proObject = new JSONObject();
                proObject.put("DedicatedUnit", record.proGrade);
                proObject.put("InternationUnit", record.proSi);
                proObject.put("TraditionalUnit", record.proConventional);
                object.put("PRO", proObject);

                JSONObject phObject = new JSONObject();
                phObject.put("DedicatedUnit", record.phGrade);
                phObject.put("InternationUnit", record.phSi);
                phObject.put("TraditionalUnit", record.phConventional);
                object.put("PH", phObject);

                JSONObject nitObject = new JSONObject();
                nitObject.put("DedicatedUnit", record.nitGrade);
                nitObject.put("InternationUnit", record.nitSi);
                nitObject.put("TraditionalUnit", record.nitConventional);
                object.put("NIT", nitObject);

                JSONObject leuObject = new JSONObject();
                leuObject.put("DedicatedUnit", record.leuGrade);
                leuObject.put("InternationUnit", record.leuSi);
                leuObject.put("TraditionalUnit", record.leuConventional);
                object.put("LEU", leuObject);

                JSONObject sgObject = new JSONObject();
                sgObject.put("DedicatedUnit", record.sgGrade);
                sgObject.put("InternationUnit", record.sgSi);
                sgObject.put("TraditionalUnit", record.sgConventional);
                object.put("SG", sgObject);

                JSONObject vcObject = new JSONObject();
                vcObject.put("DedicatedUnit", record.vcGrade);
                vcObject.put("InternationUnit", record.vcSi);
                vcObject.put("TraditionalUnit", record.vcConventional);
                object.put("VC", vcObject);

                JSONObject malObject = new JSONObject();
                malObject.put("DedicatedUnit", record.malGrade);
                malObject.put("InternationUnit", record.malSi);
                malObject.put("TraditionalUnit", record.malConventional);
                object.put("MAL", malObject);

                JSONObject crObject = new JSONObject();
                // The CR key takes the cre fields and the UCA key takes the ca fields; every other
                // key matches its field prefix.
                crObject.put("DedicatedUnit", record.creGrade);
                crObject.put("InternationUnit", record.creSi);
                crObject.put("TraditionalUnit", record.creConventional);
                object.put("CR", crObject);

                JSONObject caObject = new JSONObject();
                caObject.put("DedicatedUnit", record.caGrade);
                caObject.put("InternationUnit", record.caSi);
                caObject.put("TraditionalUnit", record.caConventional);
                object.put("UCA", caObject);

                /**带定量值*/
                if (ValberiaSdk.dataStyle == 1) {
                    // The numeric values are added under the key plus 1 only when dataStyle is 1.
                    // dataStyle is read at report time, not when the record was parsed.
                    object.put("URO1", record.uroValue);
                    object.put("BLD1", record.bldValue);
                    object.put("BIL1", record.bilValue);
                    object.put("KET1", record.ketValue);
                    object.put("GLU1", record.gluValue);
                    object.put("PRO1", record.proValue);
                    object.put("PH1", record.phValue);
                    object.put("NIT1", record.nitValue);
                    object.put("LEU1", record.leuValue);
                    object.put("SG1", record.sgValue);
                    object.put("VC1", record.vcValue);
                    object.put("MAL1", record.malValue);
                    object.put("CR1", record.creValue);
                    object.put("UCA1", record.caValue);
                }

                // Objects are appended to displayData, which syncData empties for each session.
                displayData.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // With no records the root is still built and delivered, carrying the info array and an
        // empty data array.
        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("DisplayRoot", "Data Received");
            rootObject.put("DisplayInfo", displayInfo);
            rootObject.put("DisplayData", displayData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = rootObject.toString();
        // Without a callback the JSON is built and then discarded.
        if (null != callback) {
            callback.onCommunicateDisplaySuccess(data);
        }
    }

    /**
     * 功能 ：上传索引数据
     */
    private void reportIndexData() {
        // Reads entries (ResultRecord) rather than records and emits their Level fields. The root
        // pairs indexInfo with indexData under IndexRoot.
        for (int i = 0; i < entries.size(); i++) {
            JSONObject object = new JSONObject();

            ResultRecord record = entries.get(i);

            try {
                object.put("Date", record.dateTime);
                object.put("URO", record.uroLevel);
                object.put("BLD", record.bldLevel);
                object.put("BIL", record.bilLevel);
                object.put("KET", record.ketLevel);
                object.put("GLU", record.gluLevel);
                object.put("PRO", record.proLevel);
                object.put("PH", record.phLevel);
                object.put("NIT", record.nitLevel);
                object.put("LEU", record.leuLevel);
                object.put("SG", record.sgLevel);
                object.put("VC", record.vcLevel);
                object.put("MAL", record.malLevel);
                object.put("CR", record.creLevel);
                object.put("UCA", record.caLevel);

                if (ValberiaSdk.dataStyle == 1) {
                    object.put("URO1", record.uroValue);
                    object.put("BLD1", record.bldValue);
                    object.put("BIL1", record.bilValue);
                    object.put("KET1", record.ketValue);
                    object.put("GLU1", record.gluValue);
                    object.put("PRO1", record.proValue);
                    object.put("PH1", record.phValue);
                    object.put("NIT1", record.nitValue);
                    object.put("LEU1", record.leuValue);
                    object.put("SG1", record.sgValue);
                    object.put("VC1", record.vcValue);
                    object.put("MAL1", record.malValue);
                    object.put("CR1", record.creValue);
                    object.put("UCA1", record.caValue);
                }
                // indexData is only appended to, so a second call within one session repeats every
                // record.
                indexData.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("IndexRoot", "IndexData Received");
            rootObject.put("IndexInfo", indexInfo);
            rootObject.put("IndexData", indexData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = rootObject.toString();
        if (null != callback) {
            callback.onCommunicateIndexSuccess(data);
        }
    }

    /**
     * 功能 ：上传数据
     */
    private void reportData() {
        // Same shape as reportIndexData, but built from records using the Grade fields. It is
        // delivered through onCommunicateSuccess.
        for (int i = 0; i < records.size(); i++) {
            JSONObject object = new JSONObject();

            UnitRecord record = records.get(i);

            try {
                object.put("Date", record.dateTime);
                object.put("URO", record.uroGrade);
                object.put("BLD", record.bldGrade);
                object.put("BIL", record.bilGrade);
                object.put("KET", record.ketGrade);
                object.put("GLU", record.gluGrade);
                object.put("PRO", record.proGrade);
                object.put("PH", record.phGrade);
                object.put("NIT", record.nitGrade);
                object.put("LEU", record.leuGrade);
                object.put("SG", record.sgGrade);
                object.put("VC", record.vcGrade);
                object.put("MAL", record.malGrade);
                object.put("CR", record.creGrade);
                object.put("UCA", record.caGrade);

                if (ValberiaSdk.dataStyle == 1) {
                    object.put("URO1", record.uroValue);
                    object.put("BLD1", record.bldValue);
                    object.put("BIL1", record.bilValue);
                    object.put("KET1", record.ketValue);
                    object.put("GLU1", record.gluValue);
                    object.put("PRO1", record.proValue);
                    object.put("PH1", record.phValue);
                    object.put("NIT1", record.nitValue);
                    object.put("LEU1", record.leuValue);
                    object.put("SG1", record.sgValue);
                    object.put("VC1", record.vcValue);
                    object.put("MAL1", record.malValue);
                    object.put("CR1", record.creValue);
                    object.put("UCA1", record.caValue);
                }
                dataJson.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("Root", "Data Received");
            // Uses displayInfo as its Info array; it holds the same summary objects as indexInfo.
            rootObject.put("Info", displayInfo);
            rootObject.put("Data", dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = rootObject.toString();
        if (null != callback) {
            callback.onCommunicateSuccess(data);
        }
    }

    /**
     * Dropping the reference lets the next onDataReceived start a fresh thread. When this runs on
     * the receive thread itself through disconnect, that thread exits after its current pass.
     */
    private void stopReceiveThread() {
        if (null != receiveThread) {
            receiveThread.stopRunning();
            receiveThread = null;
        }
    }

    /**
     * 连接设备
     */
    @Override
    public void connect(CommunicateCallback callback) {
        // The callback is stored before connecting, because every later report, progress step and
        // timeout failure goes through this field. The same callback is also handed to the
        // manager.
        this.callback = callback;
        manager.connect(getDevice(), callback);
    }

    /**
     * 功能 :断开设备
     */
    @Override
    public void disconnect() {
        // Runs on the receive thread, the timer thread or the caller. The timeout is cancelled
        // first so a pending timer cannot report failure for a session that is being closed.
        cancelTimeout();
        stopReceiveThread();
        if (manager != null) {
            manager.disconnect();
        }
    }

    /**
     * 功能 : 开启倒计时
     */
    protected void startTimeout() {
        // cancelTimeout leaves timer null, so the null check always passes and a new Timer
        // replaces any earlier one. If 5000 ms pass with no further startTimeout or disconnect,
        // the task reports failedCode and then disconnects. With no callback it does neither, and
        // the connection stays open.
        cancelTimeout();
        if (null == timer) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (null != callback) {
                        callback.onCommunicateFailed(failedCode);
                        disconnect();
                    }
                }
            }, 5000);
        }
    }

    /**
     * 功能 : 关闭倒计时
     */
    public void cancelTimeout() {
        // Cancelling discards the scheduled task, and nulling the field lets startTimeout create a
        // fresh Timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 功能 : 不支持实时数据
     */
    @Override
    public void readtimeData() {
        // This device has no live reading, so the request is only logged and no command is sent.
        Log.e(tag, "不支持实时的设备");
    }

    /**
     * 功能 : 同步历史记录数据
     */
    @Override
    public void syncData() {
        // Opens a session: clear the collected state, send the reset, and arm the timeout. The
        // reply to the reset, whose first byte is -16, carries the chain on in ReceiveThread.
        Log.e(tag, "发送复位命令");
        // A new session reports its own records only.
        pendingEntries.clear();
        pendingRecords.clear();
        entries.clear();
        records.clear();
        indexInfo = new JSONArray();
        indexData = new JSONArray();
        displayInfo = new JSONArray();
        dataJson = new JSONArray();
        displayData = new JSONArray();
        // The arrays are replaced before the command goes out, so replies to this reset land in
        // the new arrays.
        manager.write(CommandFactory.resetCommand());
        failedCode = 8388864;
        startTimeout();
    }

    /**
     * 睡眠
     */
    private void sleepMs(int ms) {
        // An interrupt ends the pause early and is only printed; the caller carries on as if the
        // full time had passed.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 任一值超过阈值时返回 true
     */
    private boolean isAbnormal(int co, int no2, int so2) {
        if (co > 1) {
            return true;
        }
        if (no2 > 1) {
            return true;
        }
        if (so2 > 2) {
            return true;
        }
        return false;
    }
}
