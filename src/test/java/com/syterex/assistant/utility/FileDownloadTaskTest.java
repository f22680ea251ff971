/*
 * Runs FileDownloadTask on a three-byte temporary file, given by its file: URI and the target
 * "internal_dir". The test expects the listener to receive the absolute path of a file with the
 * same name in the app's files directory.
 */
package com.syterex.assistant.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {

    @Test
    public void downloadToInternalDirReachesListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = File.createTempFile("voice", ".amr");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        String[] result = new String[1];
        // Runnable::run as the executor does the background work on the test thread. result is a
        // one-element array because a lambda cannot assign a local variable.
        new FileDownloadTask(app, path -> result[0] = path, null)
                .executeOnExecutor(Runnable::run, source.toURI().toString(), "internal_dir");
        // Runs whatever the task posted to the main looper, so result[0] is set before the
        // assertion reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File(app.getFilesDir(), source.getName()).getAbsolutePath(), result[0]);
    }
}
