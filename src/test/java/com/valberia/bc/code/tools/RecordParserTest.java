/*
 * Checks RecordParser on hand-built frames. RECORD is a 16-byte record, and extended() widens it
 * to the 36-byte form with all levels 0 and the chosen value bytes from offset 15. The tests set
 * the raw levels and values against their grade and unit strings, including level 7, a level past
 * its table, and raw zeros.
 */
package com.valberia.bc.code.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valberia.bc.code.bean.ResultRecord;
import com.valberia.bc.code.bean.UnitRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordParserTest {
    /** Header, position 0 and last, 2026-11-02 08:15:00, then the level pairs (URO, BLD) ... (CRE, CA). */
    private static final byte[] RECORD = {(byte) 0xe2, 0x40, 26, 11, 2, 8, 15, 0,
            0x1a, 0x08, 0x02, 0x0a, 0x13, 0x00, 0x39, 0};

    /** A 36-byte record with levels 0 and these 20 value bytes (low 7 bits, then the high bits). */
    private static byte[] extended(int... valueBytes) {
        // copyOf pads RECORD with zeros up to 36 bytes, so unset value bytes read as 0, while the
        // header and date bytes stay as RECORD has them.
        byte[] frame = Arrays.copyOf(RECORD, 36);
        // Clears the seven level bytes at offsets 8 to 14, so every level is 0.
        Arrays.fill(frame, 8, 15, (byte) 0);
        for (int i = 0; i < valueBytes.length; i++) {
            frame[15 + i] = (byte) valueBytes[i];
        }
        return frame;
    }

    @Test
    public void decodesLevelsGradesAndValues() {
        ResultRecord levels = RecordParser.parseResult(RECORD);
        assertEquals("2026-11-02 08:15:00", levels.dateTime);
        assertEquals(2, levels.uroLevel);
        assertEquals(3, levels.bldLevel);
        assertEquals(1, levels.ketLevel);
        assertEquals(2, levels.phLevel);
        assertEquals(2, levels.sgLevel);
        assertEquals(1, levels.creLevel);

        UnitRecord grades = RecordParser.parseUnitRecord(RECORD);
        assertEquals("2026-11-02 08:15:00", grades.dateTime);
        // The grade tables differ by item: URO level 2 and BLD level 3 both read 2+, and pH level
        // 2 reads 7.
        assertEquals("2+", grades.uroGrade);
        assertEquals("66umol/L", grades.uroSi);
        assertEquals("4mg/dl", grades.uroConventional);
        assertEquals("2+", grades.bldGrade);
        assertEquals("50cells/ul", grades.bldSi);
        assertEquals("7", grades.phGrade);
        assertEquals("1.015", grades.sgConventional);
        assertEquals("+-", grades.creGrade);

        // URO's bytes 14 and 1 give 14 + 1×128 = 142, and CRE's bytes 0 and 2 give 2×128 = 256.
        // KET and CA take one byte each, 15 and 45.
        byte[] frame = extended(14, 1, 10, 0, 5, 15, 55, 0, 15, 0, 15, 18, 70, 0, 10, 6, 29, 0, 2, 45);
        ResultRecord raw = RecordParser.parseExtendedResult(frame);
        assertEquals(142, raw.uroValue);
        assertEquals(15, raw.ketValue);
        assertEquals(256, raw.creValue);
        assertEquals(45, raw.caValue);

        UnitRecord values = RecordParser.parseExtendedUnitRecord(frame);
        assertEquals("145umol/L", values.uroValue);
        assertEquals("10cells/ul", values.bldValue);
        assertEquals("1.5mmol/L", values.ketValue);
        assertEquals("5.5mmol/L", values.gluValue);
        assertEquals("0.15g/L", values.proValue);
        assertEquals("0.6mmol/L", values.vcValue);
        assertEquals("70cells/ul", values.leuValue);
        assertEquals("5.0mmol/L", values.caValue);
        // All levels were cleared to 0, which reads Norm for URO.
        assertEquals("Norm", values.uroGrade);
    }

    @Test
    public void levelSevenIsNullAndALevelPastItsTableIsLeftUnset() {
        // URO 4 is past its table of 4; BLD 7 is not measured
        byte[] frame = extended();
        // 0x3c is 111100 in binary: URO takes the low three bits, 4, and BLD the next three, 7.
        frame[8] = 0x3c;
        // The 16-byte and the 36-byte parser must treat these levels alike.
        for (UnitRecord record : new UnitRecord[]{RecordParser.parseUnitRecord(frame),
                RecordParser.parseExtendedUnitRecord(frame)}) {
            assertNull(record.uroGrade);
            assertNull(record.uroSi);
            assertEquals("NULL", record.bldGrade);
            assertEquals("NULL", record.bldSi);
            assertEquals("NULL", record.bldConventional);
        }
        assertEquals(7, RecordParser.parseResult(frame).bldLevel);
    }

    @Test
    public void rawZeroAndOffsetValues() {
        UnitRecord values = RecordParser.parseExtendedUnitRecord(
                extended(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 10, 0, 29, 0, 2, 0));
        // A raw 0 still gives a non-zero string for URO and CA, but 0 for KET, GLU, PRO and VC.
        // The raw pH 15, SG 10, MAL 29 and CRE 256 match the first test's frame.
        assertEquals("3.3umol/L", values.uroValue);
        assertEquals("0mmol/L", values.ketValue);
        assertEquals("0mmol/L", values.gluValue);
        assertEquals("0g/L", values.proValue);
        assertEquals("0mmol/L", values.vcValue);
        assertEquals("6.5", values.phValue);
        assertEquals("1.015", values.sgValue);
        assertEquals("30mg/dl", values.malValue);
        assertEquals("26.5mmol/L", values.creValue);
        assertEquals("0.5mmol/L", values.caValue);
    }
}
