package com.renlario.download;

/**
 * The "n" values of the last info server answer; empty until one arrives.
 */
public class ResponseCodes {

    public static int[] codes = new int[0];
}
