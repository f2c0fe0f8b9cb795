package analyzer;

import android.bluetooth.BluetoothDevice;

import com.valberia.bc.code.base.CommunicationManager;
import com.valberia.bc.code.callback.CommunicateCallback;
import com.valberia.bc.code.callback.ProtocolListener;

import java.io.ByteArrayOutputStream;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * Stand-in for the urine analyzer and its Bluetooth link, which these machines lack; test code,
 * not part of the SDK. It holds stored measurements, one text line each:
 * {@code yyyy-MM-dd HH:mm:ss}, 14 levels (URO BLD BIL KET GLU PRO PH NIT LEU SG VC MAL CRE CA),
 * then optionally 14 raw values in that order. It answers each command of the protocol from its
 * own thread a little later, each answer delivered whole to the ProtocolListener.
 */
public class UrineAnalyzer implements CommunicationManager {
    private static final int DELAY_MS = 30;
    /** Bytes of each raw value in a 36-byte record: low 7 bits first, then the high bits. */
    private static final int[] VALUE_BYTES = {2, 2, 1, 1, 2, 2, 1, 1, 2, 1, 1, 1, 2, 1};
    private static final int[] VERSION = {1, 0, 3};

    private static class Measurement {
        LocalDateTime time;
        int[] levels = new int[14];
        int[] values = new int[14];
        boolean sent, uploaded;
    }

    private final ProtocolListener listener;
    private final Timer link = new Timer("analyzer-link", true);
    private final List<Measurement> stored = new ArrayList<>();
    /** Records not uploaded when the first group was asked for, and where the current group starts. */
    private List<Measurement> queue = new ArrayList<>();
    private int groupStart;
    private Measurement lost;
    private boolean on = true;
    private boolean connected;

    public UrineAnalyzer(ProtocolListener listener) {
        this.listener = listener;
    }

    public synchronized void store(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            String[] t = line.trim().split("\\s+");
            Measurement m = new Measurement();
            m.time = LocalDateTime.parse(t[0] + "T" + t[1]);
            for (int i = 0; i < 14; i++) {
                m.levels[i] = Integer.parseInt(t[2 + i]);
                m.values[i] = t.length > 16 ? Integer.parseInt(t[16 + i]) : 0;
            }
            stored.add(m);
        }
    }

    public synchronized int storedCount() {
        return stored.size();
    }

    /** Switched off, it answers nothing. */
    public synchronized void setOn(boolean on) {
        this.on = on;
    }

    /** The frame of stored record {@code index} is lost the first time it is sent. */
    public synchronized void loseOnce(int index) {
        lost = stored.get(index);
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized void connect(BluetoothDevice device, CommunicateCallback callback) {
        connected = true;
    }

    @Override
    public synchronized void disconnect() {
        connected = false;
    }

    @Override
    public synchronized void write(byte[] command) {
        if (!on) {
            return;
        }
        int header = command[0] & 0xff;
        int op = command[1];
        boolean records = header == 0x81 || header == 0x82 || header == 0x84 || header == 0x85;
        if (records && op == 0x7e) {
            for (Measurement m : stored) {
                m.uploaded |= m.sent;
            }
            return;
        }
        switch (header) {
            case 0x90:
                answer(0xf0, 0);
                break;
            case 0x92:
                answer(0xf2, 0, 0, 0, VERSION[2], VERSION[1], VERSION[0], 0);
                break;
            case 0x93:
                answer(0xf3, validTime(command) ? 0 : 1, 0);
                break;
            case 0x80: {
                int total = stored.size();
                int left = notUploaded().size();
                answer(0xe0, 0, total & 0x7f, total >> 7, left & 0x7f, left >> 7, 0);
                break;
            }
            case 0x83:
                stored.clear();
                answer(0xe3, 0, 0);
                break;
            case 0x81:
            case 0x84: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                notUploaded().stream().max(Comparator.comparing((Measurement m) -> m.time))
                        .ifPresent(m -> send(out, header + 0x60, m, 0, true));
                deliver(out.toByteArray());
                break;
            }
            case 0x82:
            case 0x85:
                sendGroup(header + 0x60, header == 0x82 ? 10 : 5, op);
                break;
            default:
                break;
        }
    }

    /** op 0x00 first group, 0x01 next group, 0x02 the same group again. */
    private void sendGroup(int header, int size, int op) {
        if (op == 0x00) {
            queue = notUploaded();
            groupStart = 0;
        } else if (op == 0x01) {
            groupStart += size;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int end = Math.min(groupStart + size, queue.size());
        for (int i = groupStart; i < end; i++) {
            send(out, header, queue.get(i), i - groupStart, i == queue.size() - 1);
        }
        deliver(out.toByteArray());
    }

    private void send(ByteArrayOutputStream out, int header, Measurement m, int position, boolean last) {
        if (m == lost) {
            lost = null;
            return;
        }
        m.sent = true;
        boolean extended = header == 0xe4 || header == 0xe5;
        byte[] f = new byte[extended ? 36 : 16];
        f[0] = (byte) header;
        f[1] = (byte) (position | (last ? 0x40 : 0));
        int[] time = {m.time.getYear() - 2000, m.time.getMonthValue(), m.time.getDayOfMonth(),
                m.time.getHour(), m.time.getMinute(), m.time.getSecond()};
        for (int i = 0; i < 6; i++) {
            f[2 + i] = (byte) time[i];
        }
        for (int i = 0; i < 7; i++) {
            f[8 + i] = (byte) (m.levels[2 * i] | m.levels[2 * i + 1] << 3);
        }
        int at = 15;
        for (int i = 0; extended && i < 14; i++) {
            f[at++] = (byte) (m.values[i] & 0x7f);
            if (VALUE_BYTES[i] == 2) {
                f[at++] = (byte) (m.values[i] >> 7);
            }
        }
        out.writeBytes(f);
    }

    private List<Measurement> notUploaded() {
        return stored.stream().filter(m -> !m.uploaded).collect(Collectors.toList());
    }

    private static boolean validTime(byte[] c) {
        try {
            LocalDateTime.of(2000 + c[1], c[2], c[3], c[4], c[5], c[6]);
            return true;
        } catch (DateTimeException e) {
            return false;
        }
    }

    private void answer(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        deliver(frame);
    }

    private void deliver(byte[] frame) {
        if (frame.length == 0) {
            return;
        }
        link.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.onDataReceived(frame);
            }
        }, DELAY_MS);
    }
}
