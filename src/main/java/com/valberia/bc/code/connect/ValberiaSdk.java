package com.valberia.bc.code.connect;

/**
 * SDK 设置
 */
public class ValberiaSdk {
    /**
     * Delete every stored record after the upload.
     */
    public static boolean isDelete = false;
    /**
     * 0: levels only; 1: levels with quantitative values.
     */
    public static int dataStyle = 0;
    /**
     * 0: every record not yet uploaded; 1: the newest one only.
     */
    public static int dataType = 0;
}
