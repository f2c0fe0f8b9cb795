/*
 * Builds the two-byte and seven-byte command frames that the driver writes to the analyzer. Each
 * frame opens with a header byte of 0x80 or above, and every later byte stays below 0x80, so the
 * op codes and time fields must fit in 7 bits.
 */
package com.valberia.bc.code.device;

import java.util.Calendar;

/**
 * 命令生成: a header byte with the high bit set, then data bytes of 7 bits.
 */
public class CommandFactory {

    public static byte[] resetCommand() {
        return new byte[]{(byte) 0x90, 0x00};
    }

    public static byte[] readVersionCommand() {
        return new byte[]{(byte) 0x92, 0x00};
    }

    /**
     * 对时: yy MM dd HH mm ss of now, yy counted from 2000.
     */
    public static byte[] syncTimeCommand() {
        // Calendar.MONTH counts from 0, hence the +1. The year byte holds 0 to 127 past 2000, and
        // HOUR_OF_DAY runs from 0 to 23.
        Calendar now = Calendar.getInstance();
        return new byte[]{(byte) 0x93, (byte) (now.get(Calendar.YEAR) - 2000),
                (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH),
                (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE),
                (byte) now.get(Calendar.SECOND)};
    }

    public static byte[] readCountCommand() {
        return new byte[]{(byte) 0x80, 0x00};
    }

    /**
     * op: 0x00 first group, 0x01 next group, 0x02 the same group again, 0x7e upload finished.
     */
    public static byte[] qualitativeDataCommandType1(int op) {
        return new byte[]{(byte) 0x81, (byte) op};
    }

    /**
     * Takes the same op codes as qualitativeDataCommandType1, as do both quantitative commands
     * below.
     */
    public static byte[] qualitativeDataCommand(int op) {
        return new byte[]{(byte) 0x82, (byte) op};
    }

    public static byte[] deleteDataCommand() {
        return new byte[]{(byte) 0x83, 0x00};
    }

    public static byte[] quantitativeDataCommandType1(int op) {
        return new byte[]{(byte) 0x84, (byte) op};
    }

    public static byte[] quantitativeDataCommand(int op) {
        return new byte[]{(byte) 0x85, (byte) op};
    }
}
