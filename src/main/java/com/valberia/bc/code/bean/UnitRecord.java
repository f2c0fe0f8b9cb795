/*
 * Display form of a record, with every field a string. The grades and the SI and conventional
 * strings follow from each item's level, and the value strings carry their unit, as in 145umol/L.
 * RecordParserTest expects the text NULL for level 7 and a null field for a level past its item's
 * table.
 */
package com.valberia.bc.code.bean;

/**
 * 带单位的检测结果: grade, SI and conventional strings of each item and, from 36-byte
 * records, its value with unit.
 */
public class UnitRecord {
    public String dateTime;
    public String uroGrade, uroSi, uroConventional, uroValue;
    public String bldGrade, bldSi, bldConventional, bldValue;
    public String bilGrade, bilSi, bilConventional, bilValue;
    public String ketGrade, ketSi, ketConventional, ketValue;
    public String gluGrade, gluSi, gluConventional, gluValue;
    public String proGrade, proSi, proConventional, proValue;
    public String phGrade, phSi, phConventional, phValue;
    public String nitGrade, nitSi, nitConventional, nitValue;
    public String leuGrade, leuSi, leuConventional, leuValue;
    public String sgGrade, sgSi, sgConventional, sgValue;
    public String vcGrade, vcSi, vcConventional, vcValue;
    public String malGrade, malSi, malConventional, malValue;
    public String creGrade, creSi, creConventional, creValue;
    public String caGrade, caSi, caConventional, caValue;
}
