/*
 * Decodes packed byte records from a measuring device into ResultRecord and UnitRecord objects.
 * Every parser skips the first two bytes, reads a six-byte timestamp from indices 2 to 7, then
 * reads seven bytes that each hold two 3-bit level codes, in bits 0 to 2 and bits 3 to 5.
 * parseResult and parseExtendedResult store those codes as integers, and the extended form also
 * stores the raw value numbers. parseUnitRecord and parseExtendedUnitRecord look each code up in
 * the static itemTable arrays to get grade, SI and conventional strings, and the extended form
 * also scales the value numbers into unit strings. puts is shared by all four to zero-pad
 * timestamp fields, and the tables are the only shared state, which no method writes.
 */
package com.valberia.bc.code.tools;

import com.valberia.bc.code.bean.ResultRecord;
import com.valberia.bc.code.bean.UnitRecord;

import java.text.DecimalFormat;

/**
 * 记录数据解包
 */
public class RecordParser {
    
	private static String logTag = "UnpackManager";
	
    /**
     * Each two-dimensional itemTable maps a 3-bit level code, used as the column index, to three
     * strings: row 0 the grade label, row 1 the SI value and row 2 the conventional value. Column
     * counts differ per table, and each parser's range check before indexing matches them; here
     * there are four columns, so uro codes 0 to 3 are looked up.
     */
    private static String[][] itemTable1 = { 
        {"Norm", "1+", "2+", "3+"},             // [0][x]--缩写
        {"3.3umol/L", "33umol/L", "66umol/L", "131umol/L"},      // [1][x]--SI值
        {"0.2mg/dl", "2mg/dl", "4mg/dl", "8mg/dl"},     // [2][x]--传统值
        
    };

    /**
     * Five columns, so bld codes 0 to 4 are looked up.
     */
    private static String[][] itemTable2 = { 
        {"-", "+-", "1+", "2+", "3+"},                  // [0][x]--缩写
        {"-", "10cells/ul", "25cells/ul", "50cells/ul", "250cells/ul"}, // [1][x]--SI值
        {"-", "0.03mg/dl", "0.08mg/dl", "0.15mg/dl", "0.75mg/dl"},      // [2][x]--传统值
    };

    private static String[][] itemTable3 = { 
        {"-", "1+", "2+", "3+"},            // [0][x]--缩写
        {"0umol/L", "17umol/L", "50umol/L", "100umol/L"},   // [1][x]--SI值
        {"0mg/dl","1mg/dl", "3mg/dl", "6mg/dl"},// [2][x]--传统值
    };

    private static String[][] itemTable4 = { 
        {"-", "1+", "2+", "3+"},            // [0][x]--缩写
        {"0mmol/L", "1.5mmol/L", "4.0mmol/L", "8.0mmol/L"}, // [1][x]--SI值
        {"0mg/dl","15mg/dl", "40mg/dl", "80mg/dl"},// [2][x]--传统值
    };

    /**
     * Six columns, so glucose codes 0 to 5 are accepted; only itemTable10 is as wide.
     */
    private static String[][] itemTable5 = { 
        {"-", "+-", "1+", "2+", "3+", "4+"},            // [0][x]--缩写
        {"0mmol/L", "2.8mmol/L", "5.5mmol/L", "14mmol/L", "28mmol/L", "55mmol/L"},      // [1][x]--SI值
        {"0mg/dl", "50mg/dl", "100mg/dl", "250mg/dl", "500mg/dl", "1000mg/dl"},         // [2][x]--传统值
    };

    private static String[][] itemTable6 = { 
        {"-", "+-", "1+", "2+", "3+"},      // [0][x]--缩写
        {"0g/L", "0.15g/L", "0.3g/L", "1g/L", "3g/L"},      // [1][x]--SI值
        {"0mg/dl", "15mg/dl", "30mg/dl", "100mg/dl", "300mg/dl"},// [2][x]--传统值
    };

    /**
     * One-dimensional, so the same string fills the pH grade, SI and conventional fields; code 2
     * gives "7" for all three.
     */
    private static String[] itemTable7 = { "5", "6", "7", "8", "9" };

    /**
     * Only two columns, so just nit codes 0 and 1 are looked up.
     */
    private static String[][] itemTable8 = {
        {"-", "+"},                     // [0][x]--缩写
        {"-", "18umol/L"},        // [1][x]--SI值
        {"-", "0.12mg/dl"},             // [2][x]--传统值
    };

    /**
     * Rows 1 and 2 hold the same strings, so the leu SI and conventional fields always match.
     */
    private static String[][] itemTable9 = {
        {"-", "+-", "1+", "2+", "3+"},                      // [0][x]--缩写
        {"-", "15cells/ul", "70cells/ul", "125cells/ul", "500cells/ul"},   // [1][x]--SI值
        {"-", "15cells/ul", "70cells/ul", "125cells/ul", "500cells/ul"},   // [2][x]--传统值
    };

    /**
     * One-dimensional like itemTable7, with six entries for sg codes 0 to 5; code 3 gives "1.020"
     * in all three fields.
     */
    private static String[] itemTable10 = { "1.005", "1.010", "1.015", "1.020", "1.025", "1.030" };

    private static String[][] itemTable11 = {
        {"-", "+-", "1+", "2+", "3+"},              // [0][x]--缩写
        {"0mmol/L", "0.6mmol/L", "1.4mmol/L", "2.8mmol/L", "5.6mmol/L"},   // [1][x]--SI值
        {"0mg/dl", "10mg/dl", "25mg/dl",  "50mg/dl", "100mg/dl"},             // [2][x]--传统值
    };

    private static String[][] itemTable12 = {
        {"-", "1+", "2+", "3+"},           // [0][x]--缩写
        {"0.01g/L", "0.03g/L", "0.08g/L", "0.15g/L"},    // [1][x]--SI值
        {"1mg/dl", "3mg/dl", "8mg/dl","15mg/dl"},                               // [2][x]--传统值
    };

    private static String[][] itemTable13 = {
        {"-", "+-", "1+", "2+", "3+"},                  // [0][x]--缩写
        {"0.9mmol/L", "4.4mmol/L", "8.8mmol/L","17.7mmol/L","26.5mmol/L"},       // [1][x]--SI值
        {"10mg/dl", "50mg/dl", "100mg/dl", "200mg/dl", "300mg/dl"},                               // [2][x]--传统值
    };

    private static String[][] itemTable14 = {
        {"-", "1+", "2+", "3+"},            // [0][x]--缩写
        {"0.5mmol/L", "1.25mmol/L", "3.7mmol/L", "12.5mmol/L"},   // [1][x]--SI值
        {"2mg/dl", "5mg/dl", "15mg/dl", "50mg/dl"},    // [2][x]--传统值
    };

	/**
	 * 补0函数
	 */
    public static String puts(int i){
        // Pads values below 10 with one leading zero, so 7 becomes "07" and 12 stays "12"; the
        // timestamp fields passed in are masked and so never negative.
        if(i<10){
            return "0"+i;
        }
        return ""+i;
    }

/**
 * @brief 解析基本报告
 *
 * @param data 需要解包的数据
 */
    public static ResultRecord parseResult(byte[] data){
        // A fresh record is filled and returned; the input array is only read.
        ResultRecord rr = new ResultRecord();
        // Indices 0 and 1 are skipped. The timestamp fills indices 2 to 7 and the level bytes fill
        // 8 to 14, so data needs at least 15 bytes or an ArrayIndexOutOfBoundsException is thrown.
        // The 7-bit year mask gives years 2000 to 2127, and the month mask allows 0 to 15, which
        // is formatted as is.
        int i=2;
        // 获得年
        int year = (data[i++]&0x7f)+2000;
        // 获得月
        int month = (data[i++]&0x0f);
        // 获得日
        int day = (data[i++]&0x1f);
        // 获得时
        int hour = (data[i++]&0x1f);
        // 获得分
        int minute = (data[i++]&0x3f);
        // 获得秒
        int second = (data[i++]&0x3f);
        // 获得检测时间
        rr.dateTime = year+"-"+puts(month)+"-"+puts(day)+" "+puts(hour)+":"+puts(minute)+":"+puts(second);
        // Each condition byte packs two codes, one in bits 0 to 2 and one in bits 3 to 5. The
        // first read of a pair leaves i unchanged and only the second advances it, so both codes
        // come from the same byte; byte 0x1A gives 2 for the first and 3 for the second.
        rr.uroLevel = data[i]&0x7;
        rr.bldLevel = (data[i++]&0x38)>>3;
        rr.bilLevel = data[i]&0x7;
        rr.ketLevel = (data[i++]&0x38)>>3;
        rr.gluLevel = data[i]&0x7;
        rr.proLevel = (data[i++]&0x38)>>3;
        rr.phLevel = data[i]&0x7;
        rr.nitLevel = (data[i++]&0x38)>>3;
        rr.leuLevel = data[i]&0x7;
        rr.sgLevel = (data[i++]&0x38)>>3;
        rr.vcLevel = data[i]&0x7;
        rr.malLevel = (data[i++]&0x38)>>3;
        rr.creLevel = data[i]&0x7;
        rr.caLevel = (data[i++]&0x38)>>3;
        // Codes are stored as raw numbers from 0 to 7, with no table lookup or range check.
        return rr;
    }

    /**
     * @brief 解析基本报告
     *
     * @param data 需要解包的数据
     */
    public static UnitRecord parseUnitRecord(byte[] data) {

        // Reads the same header and condition bytes as parseResult, so data needs at least 15
        // bytes. Each level is turned into grade, SI and conventional strings through the
        // itemTable arrays.
        UnitRecord first = new UnitRecord();
        int i = 2;
        // 获得年
        int year = (data[i++] & 0x7f) + 2000;
        // 获得月
        int month = (data[i++] & 0x0f);
        // 获得日
        int day = (data[i++] & 0x1f);
        // 获得时
        int hour = (data[i++] & 0x1f);
        // 获得分
        int minute = (data[i++] & 0x3f);
        // 获得秒
        int second = (data[i++] & 0x3f);
        // 获得检测时间
        first.dateTime = year + "-" + puts(month) + "-" + puts(day) + " " + puts(hour) + ":" + puts(minute) + ":" + puts(second);
        // 解析条件
        int type1f = data[i] & 0x7;
        // The f and b suffixes hold the low and high 3-bit codes of one byte, in the same pairing
        // as parseResult: type1f is uro, type1b is bld, and so on through type7b for ca.
        int type1b = (data[i++] & 0x38) >> 3;
        int type2f = data[i] & 0x7;
        int type2b = (data[i++] & 0x38) >> 3;
        int type3f = data[i] & 0x7;
        int type3b = (data[i++] & 0x38) >> 3;
        int type4f = data[i] & 0x7;
        int type4b = (data[i++] & 0x38) >> 3;
        int type5f = data[i] & 0x7;
        int type5b = (data[i++] & 0x38) >> 3;
        int type6f = data[i] & 0x7;
        int type6b = (data[i++] & 0x38) >> 3;
        int type7f = data[i] & 0x7;
        int type7b = (data[i++] & 0x38) >> 3;

        // Code 7 marks a missing result and sets all three strings to "NULL". Codes past the table
        // width match neither branch, so those fields keep whatever value UnitRecord was
        // constructed with; the 3-bit mask rules out negative indices.
        if (7 == type1f) {
            first.uroGrade = "NULL";
            first.uroSi = "NULL";
            first.uroConventional = "NULL";
        } else if (type1f < 4) {
            first.uroGrade = itemTable1[0][type1f];
            first.uroSi = itemTable1[1][type1f];
            first.uroConventional = itemTable1[2][type1f];
        }
        if (7 == type1b) {
            first.bldGrade = "NULL";
            first.bldSi = "NULL";
            first.bldConventional = "NULL";
        } else if (type1b < 5) {
            first.bldGrade = itemTable2[0][type1b];
            first.bldSi = itemTable2[1][type1b];
            first.bldConventional = itemTable2[2][type1b];
        }
        if (7 == type2f) {
            first.bilGrade = "NULL";
            first.bilSi = "NULL";
            first.bilConventional = "NULL";
        } else if (type2f < 4) {
            first.bilGrade = itemTable3[0][type2f];
            first.bilSi = itemTable3[1][type2f];
            first.bilConventional = itemTable3[2][type2f];
        }
        if (7 == type2b) {
            first.ketGrade = "NULL";
            first.ketSi = "NULL";
            first.ketConventional = "NULL";
        } else if (type2b < 4) {
            first.ketGrade = itemTable4[0][type2b];
            first.ketSi = itemTable4[1][type2b];
            first.ketConventional = itemTable4[2][type2b];
        }

        if (7 == type3f) {
            first.gluGrade = "NULL";
            first.gluSi = "NULL";
            first.gluConventional = "NULL";
        } else if (type3f < 6) {
            first.gluGrade = itemTable5[0][type3f];
            first.gluSi = itemTable5[1][type3f];
            first.gluConventional = itemTable5[2][type3f];
        }
        if (7 == type3b) {
            first.proGrade = "NULL";
            first.proSi = "NULL";
            first.proConventional = "NULL";
        } else if (type3b < 5) {
            first.proGrade = itemTable6[0][type3b];
            first.proSi = itemTable6[1][type3b];
            first.proConventional = itemTable6[2][type3b];
        }
        // pH here and sg below read one-dimensional tables, so their three fields carry the same
        // string.
        if (7 == type4f) {
            first.phGrade = "NULL";
            first.phSi = "NULL";
            first.phConventional = "NULL";
        } else if (type4f < 5) {
            first.phGrade = itemTable7[type4f];
            first.phSi = itemTable7[type4f];
            first.phConventional = itemTable7[type4f];
        }
        // Code 1 gives "+", "18umol/L" and "0.12mg/dl".
        if (7 == type4b) {
            first.nitGrade = "NULL";
            first.nitSi = "NULL";
            first.nitConventional = "NULL";
        } else if (type4b < 2) {
            first.nitGrade = itemTable8[0][type4b];
            first.nitSi = itemTable8[1][type4b];
            first.nitConventional = itemTable8[2][type4b];
        }
        if (7 == type5f) {
            first.leuGrade = "NULL";
            first.leuSi = "NULL";
            first.leuConventional = "NULL";
        } else if (type5f < 5) {
            first.leuGrade = itemTable9[0][type5f];
            first.leuSi = itemTable9[1][type5f];
            first.leuConventional = itemTable9[2][type5f];
        }
        if (7 == type5b) {
            first.sgGrade = "NULL";
            first.sgSi = "NULL";
            first.sgConventional = "NULL";
        } else if (type5b < 6) {
            first.sgGrade = itemTable10[type5b];
            first.sgSi = itemTable10[type5b];
            first.sgConventional = itemTable10[type5b];
        }
        if (7 == type6f) {
            first.vcGrade = "NULL";
            first.vcSi = "NULL";
            first.vcConventional = "NULL";
        } else if (type6f < 5) {
            first.vcGrade = itemTable11[0][type6f];
            first.vcSi = itemTable11[1][type6f];
            first.vcConventional = itemTable11[2][type6f];
        }
        if (7 == type6b) {
            first.malGrade = "NULL";
            first.malSi = "NULL";
            first.malConventional = "NULL";
        } else if (type6b < 4) {
            first.malGrade = itemTable12[0][type6b];
            first.malSi = itemTable12[1][type6b];
            first.malConventional = itemTable12[2][type6b];
        }
        if (7 == type7f) {
            first.creGrade = "NULL";
            first.creSi = "NULL";
            first.creConventional = "NULL";
        } else if (type7f < 5) {
            first.creGrade = itemTable13[0][type7f];
            first.creSi = itemTable13[1][type7f];
            first.creConventional = itemTable13[2][type7f];
        }
        if (7 == type7b) {
            first.caGrade = "NULL";
            first.caSi = "NULL";
            first.caConventional = "NULL";
        } else if (type7b < 4) {
            first.caGrade = itemTable14[0][type7b];
            first.caSi = itemTable14[1][type7b];
            first.caConventional = itemTable14[2][type7b];
        }
        // No value strings are set here; only parseExtendedUnitRecord fills those.
        return first;
    }

/**
 * @brief 解析扩展报告
 *
 * @param data 需要解析的数据
 */
        public static ResultRecord parseExtendedResult(byte[] data){
            // Same layout as parseResult, followed by 20 value bytes at indices 15..34. data
            // must therefore hold at least 35 bytes. The values are stored raw, without the unit
            // scaling done in parseExtendedUnitRecord.
            ResultRecord rr = new ResultRecord();
            int i=2;
            // 获得年
            int year = (data[i++]&0x7f)+2000;
            // 获得月
            int month = (data[i++]&0x0f);
            // 获得日
            int day = (data[i++]&0x1f);
            // 获得时
            int hour = (data[i++]&0x1f);
            // 获得分
            int minute = (data[i++]&0x3f);
            // 获得秒
            int second = (data[i++]&0x3f);
            // 获得检测时间
            rr.dateTime = year+"-"+puts(month)+"-"+puts(day)+" "+puts(hour)+":"+puts(minute)+":"+puts(second);
            // The level codes are unpacked exactly as in parseResult; after this block i is 15,
            // where the value bytes begin.
            rr.uroLevel = data[i]&0x7;
            rr.bldLevel = (data[i++]&0x38)>>3;
            rr.bilLevel = data[i]&0x7;
            rr.ketLevel = (data[i++]&0x38)>>3;
            rr.gluLevel = data[i]&0x7;
            rr.proLevel = (data[i++]&0x38)>>3;
            rr.phLevel = data[i]&0x7;
            rr.nitLevel = (data[i++]&0x38)>>3;
            rr.leuLevel = data[i]&0x7;
            rr.sgLevel = (data[i++]&0x38)>>3;
            rr.vcLevel = data[i]&0x7;
            rr.malLevel = (data[i++]&0x38)>>3;
            rr.creLevel = data[i]&0x7;
            rr.caLevel = (data[i++]&0x38)>>3;

            // 解析参数
            rr.uroValue = ((data[i++]&0x7f)|((data[i++]&0x1)<<7))&0xffff;
            // Two-byte values put the low 7 bits of the first byte below bits taken from the
            // second byte, shifted left by 7. Java evaluates the left operand first, so the first
            // i++ reads the low byte; bytes 0x05 and 0x01 give 5 | 128 = 133. A 1-bit mask caps
            // the result at 255, and the trailing 0xffff mask leaves these non-negative values
            // unchanged.
            rr.bldValue = ((data[i++]&0x7f)|((data[i++]&0x1)<<7))&0xffff;
            // Single-byte values keep only the low 7 bits, giving 0 to 127.
            rr.bilValue = (data[i++]&0x7f);
            rr.ketValue = (data[i++]&0x7f);
            // Glucose takes three high bits, so its range is 0 to 1023; pro, leu and cre take two,
            // giving up to 511.
            rr.gluValue = ((data[i++]&0x7f)|((data[i++]&0x7)<<7))&0xffff;
            rr.proValue = ((data[i++]&0x7f)|((data[i++]&0x3)<<7))&0xffff;
            rr.phValue = (data[i++]&0x7f);
            rr.nitValue = (data[i++]&0x7f);
            rr.leuValue = ((data[i++]&0x7f)|((data[i++]&0x3)<<7))&0xffff;
            rr.sgValue = (data[i++]&0x7f);
            rr.vcValue = (data[i++]&0x7f);
            rr.malValue = (data[i++]&0x7f);
            rr.creValue = ((data[i++]&0x7f)|((data[i++]&0x3)<<7))&0xffff;
            rr.caValue = (data[i++]&0x7f);

            // i ends at 35 here: 15 header bytes plus 20 value bytes.
            return rr;
        }

    /**
     * @brief 解析扩展报告
     *
     * @param data 需要解包的数据
     */
    public static UnitRecord parseExtendedUnitRecord(byte[] data) {
        UnitRecord first = new UnitRecord();
        // The header and condition layout match parseUnitRecord. After the conditions come 20
        // value bytes, so data needs at least 35 bytes.
        int i = 2;
        // 获得年
        int year = (data[i++] & 0x7f) + 2000;
        // 获得月
        int month = (data[i++] & 0x0f);
        // 获得日
        int day = (data[i++] & 0x1f);
        // 获得时
        int hour = (data[i++] & 0x1f);
        // 获得分
        int minute = (data[i++] & 0x3f);
        // 获得秒
        int second = (data[i++] & 0x3f);
        // 获得检测时间
        first.dateTime = year + "-" + puts(month) + "-" + puts(day) + " " + puts(hour) + ":" + puts(minute) + ":" + puts(second);
        // 解析条件
        int type1f = data[i] & 0x7;
        int type1b = (data[i++] & 0x38) >> 3;
        int type2f = data[i] & 0x7;
        int type2b = (data[i++] & 0x38) >> 3;
        int type3f = data[i] & 0x7;
        int type3b = (data[i++] & 0x38) >> 3;
        int type4f = data[i] & 0x7;
        int type4b = (data[i++] & 0x38) >> 3;
        int type5f = data[i] & 0x7;
        int type5b = (data[i++] & 0x38) >> 3;
        int type6f = data[i] & 0x7;
        int type6b = (data[i++] & 0x38) >> 3;
        int type7f = data[i] & 0x7;
        int type7b = (data[i++] & 0x38) >> 3;
        //解析参数
        int pNum1 = ((data[i++]&0x7f)|((data[i++]&0x1)<<7))&0xffff;
        // pNum1 to pNum14 are decoded exactly like the values in parseExtendedResult, in the same
        // item order from uro to ca, and are used only after all level lookups.
        int pNum2 = ((data[i++]&0x7f)|((data[i++]&0x1)<<7))&0xffff;
        int pNum3 = (data[i++]&0x7f);
        int pNum4 = (data[i++]&0x7f);
        // pNum5 spans ten bits: bytes 0x05 and 0x02 give 5 | 256 = 261, which is later shown as
        // "26.1mmol/L".
        int pNum5 = ((data[i++]&0x7f)|((data[i++]&0x7)<<7))&0xffff;
        int pNum6 = ((data[i++]&0x7f)|((data[i++]&0x3)<<7))&0xffff;
        int pNum7 = (data[i++]&0x7f);
        int pNum8 = (data[i++]&0x7f);
        int pNum9 = ((data[i++]&0x7f)|((data[i++]&0x3)<<7))&0xffff;
        int pNum10 = (data[i++]&0x7f);
        int pNum11 = (data[i++]&0x7f);
        int pNum12 = (data[i++]&0x7f);
        int pNum13 = ((data[i++]&0x7f)|((data[i++]&0x3)<<7))&0xffff;
        int pNum14 = (data[i++]&0x7f);

        // These lookups match parseUnitRecord branch for branch, including leaving fields unset
        // for codes past a table's width.
        if (7 == type1f) {
            first.uroGrade = "NULL";
            first.uroSi = "NULL";
            first.uroConventional = "NULL";
        } else if (type1f < 4) {
            first.uroGrade = itemTable1[0][type1f];
            first.uroSi = itemTable1[1][type1f];
            first.uroConventional = itemTable1[2][type1f];
        }
        if (7 == type1b) {
            first.bldGrade = "NULL";
            first.bldSi = "NULL";
            first.bldConventional = "NULL";
        } else if (type1b < 5) {
            first.bldGrade = itemTable2[0][type1b];
            first.bldSi = itemTable2[1][type1b];
            first.bldConventional = itemTable2[2][type1b];
        }

        if (7 == type2f) {
            first.bilGrade = "NULL";
            first.bilSi = "NULL";
            first.bilConventional = "NULL";
        } else if (type2f < 4) {
            first.bilGrade = itemTable3[0][type2f];
            first.bilSi = itemTable3[1][type2f];
            first.bilConventional = itemTable3[2][type2f];
        }
        if (7 == type2b) {
            first.ketGrade = "NULL";
            first.ketSi = "NULL";
            first.ketConventional = "NULL";
        } else if (type2b < 4) {
            first.ketGrade = itemTable4[0][type2b];
            first.ketSi = itemTable4[1][type2b];
            first.ketConventional = itemTable4[2][type2b];
        }

        if (7 == type3f) {
            first.gluGrade = "NULL";
            first.gluSi = "NULL";
            first.gluConventional = "NULL";
        } else if (type3f < 6) {
            first.gluGrade = itemTable5[0][type3f];
            first.gluSi = itemTable5[1][type3f];
            first.gluConventional = itemTable5[2][type3f];
        }
        if (7 == type3b) {
            first.proGrade = "NULL";
            first.proSi = "NULL";
            first.proConventional = "NULL";
        } else if (type3b < 5) {
            first.proGrade = itemTable6[0][type3b];
            first.proSi = itemTable6[1][type3b];
            first.proConventional = itemTable6[2][type3b];
        }
        if (7 == type4f) {
            first.phGrade = "NULL";
            first.phSi = "NULL";
            first.phConventional = "NULL";
        } else if (type4f < 5) {
            first.phGrade = itemTable7[type4f];
            first.phSi = itemTable7[type4f];
            first.phConventional = itemTable7[type4f];
        }
        if (7 == type4b) {
            first.nitGrade = "NULL";
            first.nitSi = "NULL";
            first.nitConventional = "NULL";
        } else if (type4b < 2) {
            first.nitGrade = itemTable8[0][type4b];
            first.nitSi = itemTable8[1][type4b];
            first.nitConventional = itemTable8[2][type4b];
        }
        if (7 == type5f) {
            first.leuGrade = "NULL";
            first.leuSi = "NULL";
            first.leuConventional = "NULL";
        } else if (type5f < 5) {
            first.leuGrade = itemTable9[0][type5f];
            first.leuSi = itemTable9[1][type5f];
            first.leuConventional = itemTable9[2][type5f];
        }
        if (7 == type5b) {
            first.sgGrade = "NULL";
            first.sgSi = "NULL";
            first.sgConventional = "NULL";
        } else if (type5b < 6) {
            first.sgGrade = itemTable10[type5b];
            first.sgSi = itemTable10[type5b];
            first.sgConventional = itemTable10[type5b];
        }
        if (7 == type6f) {
            first.vcGrade = "NULL";
            first.vcSi = "NULL";
            first.vcConventional = "NULL";
        } else if (type6f < 5) {
            first.vcGrade = itemTable11[0][type6f];
            first.vcSi = itemTable11[1][type6f];
            first.vcConventional = itemTable11[2][type6f];
        }
        if (7 == type6b) {
            first.malGrade = "NULL";
            first.malSi = "NULL";
            first.malConventional = "NULL";
        } else if (type6b < 4) {
            first.malGrade = itemTable12[0][type6b];
            first.malSi = itemTable12[1][type6b];
            first.malConventional = itemTable12[2][type6b];
        }
        if (7 == type7f) {
            first.creGrade = "NULL";
            first.creSi = "NULL";
            first.creConventional = "NULL";
        } else if (type7f < 5) {
            first.creGrade = itemTable13[0][type7f];
            first.creSi = itemTable13[1][type7f];
            first.creConventional = itemTable13[2][type7f];
        }
        if (7 == type7b) {
            first.caGrade = "NULL";
            first.caSi = "NULL";
            first.caConventional = "NULL";
        } else if (type7b < 4) {
            first.caGrade = itemTable14[0][type7b];
            first.caSi = itemTable14[1][type7b];
            first.caConventional = itemTable14[2][type7b];
        }
        // A zero uro value is shown as "3.3umol/L" rather than "3umol/L"; any other value gets 3
        // added, so 30 becomes "33umol/L".
        if (0 == pNum1) {
            first.uroValue = "3.3umol/L";
        } else {
            first.uroValue = (pNum1 + 3) + "umol/L";
        }
        // The bld, bil, nit and leu values are printed unscaled with their unit appended.
        first.bldValue = pNum2 + "cells/ul";
        first.bilValue = pNum3 + "umol/L";
        // The three patterns give one, two and three decimals. A DecimalFormat built from a
        // pattern uses the default locale's symbols, so the decimal separator can differ from a
        // dot.
        DecimalFormat d = new DecimalFormat("0.0");
        DecimalFormat e = new DecimalFormat("0.00");
        DecimalFormat f = new DecimalFormat("0.000");
        // Zero is special-cased because the pattern would otherwise print "0.0mmol/L"; 25 becomes
        // "2.5mmol/L". Glucose follows the same rule.
        if (0 == pNum4) {
            first.ketValue = "0mmol/L";
        } else {
            first.ketValue = d.format(pNum4 / 10.0) + "mmol/L";
        }
        if (0 == pNum5) {
            first.gluValue = "0mmol/L";
        } else {
            first.gluValue = d.format(pNum5 / 10.0) + "mmol/L";
        }
        // The pro value is in hundredths of g/L, so 30 gives "0.30g/L", and zero is printed as
        // "0g/L".
        if (0 == pNum6) {
            first.proValue = "0g/L";
        } else {
            first.proValue = e.format(pNum6 / 100.0) + "g/L";
        }
        // pH is stored in tenths above 5 and has no unit, so 15 gives "6.5" and 0 gives "5.0".
        first.phValue = d.format(pNum7 / 10.0 + 5);
        first.nitValue = pNum8 + "umol/L";
        first.leuValue = pNum9 + "cells/ul";
        // Thousandths offset from 1.005, so raw 10 gives "1.015".
        first.sgValue = f.format(pNum10 / 1000.0 + 1.005);
        // The vc value follows the ket rule: tenths of mmol/L, with zero shown as "0mmol/L".
        if (0 == pNum11) {
            first.vcValue = "0mmol/L";
        } else {
            first.vcValue = d.format(pNum11 / 10.0) + "mmol/L";
        }

        // The mal value is offset by one, so 0 gives "1mg/dl".
        first.malValue = (pNum12+1) + "mg/dl";
        // cre and ca add an offset before dividing by ten and have no zero case: cre 0 gives
        // "0.9mmol/L" and 80 gives "8.9mmol/L".
        first.creValue = d.format((pNum13 + 9) / 10.0) + "mmol/L";
        // A ca value of 20 gives (20 + 5) / 10, shown as "2.5mmol/L".
        first.caValue = d.format((pNum14 + 5) / 10.0) + "mmol/L";
        return first;
    }
}
