/*
 * Stand-in for the maker's analytics library, which is not served: only the two members this
 * library calls. Each logged event is appended as one line to a file of the given name in the
 * app's files folder.
 */
package com.payu.payuanalytics.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class PayUAnalytics {
    private static PayUAnalytics instance;
    private final File file;

    private PayUAnalytics(File file) {
        this.file = file;
    }

    public static synchronized PayUAnalytics getInstance(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (instance == null || !instance.file.equals(file)) {
            instance = new PayUAnalytics(file);
        }
        return instance;
    }

    public synchronized void log(String event) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(event + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
