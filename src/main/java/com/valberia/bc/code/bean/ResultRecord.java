/*
 * Decoded record in raw form: dateTime as yyyy-MM-dd HH:mm:ss, the level of each of the 14 items
 * and, for 36-byte records, each raw value. RecordParserTest shows parseResult and
 * parseExtendedResult filling it, with a value read as its low 7 bits plus its high bits times
 * 128.
 */
package com.valberia.bc.code.bean;

/**
 * 检测结果: the raw 3-bit level of each item (7 = not measured) and, from 36-byte records,
 * its raw value.
 */
public class ResultRecord {
    public String dateTime;
    public int uroLevel;
    public int bldLevel;
    public int bilLevel;
    public int ketLevel;
    public int gluLevel;
    public int proLevel;
    public int phLevel;
    public int nitLevel;
    public int leuLevel;
    public int sgLevel;
    public int vcLevel;
    public int malLevel;
    public int creLevel;
    public int caLevel;
    public int uroValue;
    public int bldValue;
    public int bilValue;
    public int ketValue;
    public int gluValue;
    public int proValue;
    public int phValue;
    public int nitValue;
    public int leuValue;
    public int sgValue;
    public int vcValue;
    public int malValue;
    public int creValue;
    public int caValue;
}
