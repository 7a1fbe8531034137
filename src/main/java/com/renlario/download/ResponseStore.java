package com.renlario.download;

/**
 * Holds the last info server answer in memory for this process.
 */
public class ResponseStore {

    private static String lastResponse;

    public static void save(String response) {
        lastResponse = response;
    }
}
