// Starts the stand-in servers on 127.0.0.1 and keeps them running until killed: the backend (BackendStandIn, with
// its HTTP downloads) and the speech recogniser (SpeechStandIn). Not part of the app.
//   mvn -B test-compile exec:exec@stand-ins -Dstand-ins.args="--port 50100 --speech-port 50101 --http-port 50180"
// Options (defaults in brackets): --port [50100], --http-port [50180], --speech-port [50101], --version-code [1],
// --version-name [1.0], --apk FILE (the update offered by the version check), --data FILE [BackendStandIn.DEFAULT_DATA],
// --transcript TEXT (repeatable: what the recogniser hears, in turn).
package com.syterex.stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandIns {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        List<String> transcripts = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--transcript")) transcripts.add(args[i + 1]);
            else options.put(args[i], args[i + 1]);
        }
        SpeechStandIn speech = SpeechStandIn.start(Integer.parseInt(options.getOrDefault("--speech-port", "50101")),
                transcripts);
        String apk = options.get("--apk"), data = options.get("--data");
        BackendStandIn backend = BackendStandIn.start(Integer.parseInt(options.getOrDefault("--port", "50100")),
                Integer.parseInt(options.getOrDefault("--http-port", "50180")),
                Integer.parseInt(options.getOrDefault("--version-code", "1")), options.getOrDefault("--version-name", "1.0"),
                apk != null ? new File(apk) : null, data != null ? new File(data) : null, speech.getPort());
        System.out.println("Backend stand-in on 127.0.0.1:" + backend.getPort() + " (speech calls passed on to 127.0.0.1:"
                + speech.getPort() + "), downloads at " + backend.getHttpBase());
        System.out.println("App settings: setting_server=127.0.0.1:" + backend.getPort() + ", setting_media_server="
                + backend.getHttpBase() + ", setting_download_server=" + backend.getHttpBase());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            backend.stop();
            speech.stop();
        }));
        Thread.currentThread().join();
    }
}
