/*
 * Loads the app's AppData from a JSON file in private storage once, keeps that one instance in
 * memory, and writes it back on request. getData parses localData.json and runs the model's
 * migrate, shrink and loadReferences steps. After a good parse it copies the file to
 * localDataBk.json, so the backup is refreshed only from a file that just parsed. When parsing
 * fails it falls back to that backup, and then to an empty AppData. saveData serializes the same
 * cached instance, so any changes made to the object getData returned are what gets written.
 */
package com.syterex.assistant.service;

import android.content.Context;

import com.syterex.assistant.model.AppData;
import com.syterex.assistant.utility.AnalyticsReporter;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

public class LocalDataStore {
    private static final String TAG = AssistantLog.tagFor(LocalDataStore.class);

    private Context context;
    private AppData cachedData = null;
    /**
     * Held by both the first load in getData and saveData, so a write cannot interleave with the
     * initial read of the file.
     */
    private Object lock = new Object();

    public LocalDataStore(Context context) {
        this.context = context;
    }

    /**
     * Lines are joined without separators, which JSON tolerates. Gson yields null for an empty
     * file, so that case becomes a fresh AppData. Any read or parse exception propagates to
     * getData, which chooses the fallback.
     */
    private AppData readData(String filename) throws IOException {
        FileInputStream fis = context.openFileInput(filename);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader bufferedReader = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String line;
        AppData result;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            result = AssistantUtils.createGson().fromJson(sb.toString(), AppData.class);
        } finally {
            isr.close();
            fis.close();
        }
        if (result == null) {
            result = new AppData();
        }
        // These post-load steps run on every successful load, including a load from the backup
        // file.
        result.migrate();
        result.shrink();
        result.loadReferences();
        return result;
    }

    private void backupData() {
        try {
            copyFile(new File(context.getFilesDir(), "localData.json"), new File(context.getFilesDir(), "localDataBk.json"));
        } catch (IOException e) {
            AssistantLog.logException(TAG, e);
        }
    }

    // Falls back to the backup copy when the main data file cannot be parsed.
    public synchronized AppData getData() {
        // Only the first call touches disk; later calls return the same instance, even when it
        // came from a fallback.
        if (cachedData != null)
            return cachedData;

        synchronized (lock) {
            try {
                cachedData = readData("localData.json");
                // Runs only after a successful parse, so a corrupt main file never overwrites the
                // backup.
                backupData();
                return cachedData;
            } catch (FileNotFoundException e) {
                cachedData = new AppData();
                return cachedData;
            } catch (Exception e) {
                AnalyticsReporter.trackEventWithSeverity(e.toString(), "error");
                try {
                    cachedData = readData("localDataBk.json");
                    return cachedData;
                } catch (Exception e1) {
                    AnalyticsReporter.trackEventWithSeverity(e1.toString(), "error");
                    cachedData = new AppData();
                    AssistantLog.logException(TAG, e1);
                    return cachedData;
                }
            }
        }
    }

    public void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    public void saveData() {
        synchronized (lock) {
            try {
                FileOutputStream fos = context.openFileOutput("localData.json", Context.MODE_PRIVATE);
                try {
                    fos.write(AssistantUtils.createGson().toJson(cachedData).getBytes());
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                AssistantLog.logException(TAG, e);
            }
        }
    }
}
