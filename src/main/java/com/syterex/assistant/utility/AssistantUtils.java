/*
 * Groups static helpers for the app, plus shared static state for location lookup and a cached
 * reading dictionary. The preference helpers read and write the default SharedPreferences, and the
 * widget and engine flags are built on them. Audio helpers work on 16-bit little-endian PCM.
 * createWavHeader writes a 44-byte header, appendWavFile joins two files that each have such a
 * header and patches both size fields, and extractSpeechSegment trims quiet samples using
 * isSampleAbove. getLastLocation shares locationManager, locationReceived and lastLocation with
 * the static listener. transliterate only maps characters after loadDictionary has filled the
 * cached dictionary.
 */
package com.syterex.assistant.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.syterex.assistant.R;
import com.syterex.assistant.activity.SignInActivity;
import com.syterex.assistant.activity.WebFallback;
import com.syterex.assistant.service.VoiceCommandService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.Timestamp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AssistantUtils {
    private static final String logTag = AssistantLog.tagFor(AssistantUtils.class);
    /**
     * Looked up lazily by getLastLocation and then kept for the process; the listener also uses it
     * to unregister itself.
     */
    private static LocationManager locationManager;
    /**
     * Set false before each request and true by the listener; volatile so the polling loop in
     * getLastLocation sees a write made on the main looper's thread.
     */
    private static volatile boolean locationReceived;
    /**
     * Latest fix delivered to the listener. It is kept across calls, so a timed-out wait in
     * getLastLocation returns the fix from an earlier request, or null if none ever arrived.
     */
    private static Location lastLocation;
    /**
     * One-shot listener: it unregisters after the first fix, so each request yields at most one
     * update.
     */
    private static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix is stored before the flag, so a poller that sees the flag sees the fix.
            lastLocation = location;
            locationReceived = true;
            locationManager.removeUpdates(locationListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    /**
     * Built on first use by getReplacementMap; maps two-letter reading prefixes to a one-letter
     * substitute.
     */
    private static HashMap<String, String> replacements;
    /**
     * Filled once by loadDictionary. transliterate reads it but never loads it, so text passes
     * through unchanged until loadDictionary has run.
     */
    private static HashMap<String, List<String>> dictionary;


    /**
     * commit writes synchronously and returns only after the change is persisted, unlike apply;
     * the other put and remove helpers do the same.
     */
    public static void putIntPreference(Context context, final String key, final int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns 0 for a key that was never stored, so an unset value cannot be told from a stored 0.
     */
    public static int getIntPreference(Context context, final String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, 0);
    }

    public static void putLongPreference(Context context, final String key, final long value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putBooleanPreference(Context context, final String key, final boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBooleanPreference(Context context, final String key, boolean dft) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, dft);
    }

    /**
     * A missing key reads as 0, as in getIntPreference.
     */
    public static long getLongPreference(Context context, final String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong(key, 0);
    }

    public static void putStringPreference(Context context, final String key, final String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getStringPreference(Context context, final String key, String def) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, def);
    }

    public static void removePreference(Context context, final String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Below API 23 permissions are granted at install, so nothing is asked, and no dialog appears
     * when all are already held. Request code 0 is what the activity's result callback receives.
     */
    public static void requestPermissions(Activity activity, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if (hasPermissions(activity, permissions))
            return;

        ActivityCompat.requestPermissions(activity, permissions, 0);
    }

    /**
     * True when every listed permission is granted, on any device below API 23, or for an empty
     * list.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static void setGoogleTtsInstalled(Context context, boolean installed) {
        putBooleanPreference(context, "PREF_KEY_GOOGLETTS_INSTALLED", installed);
    }

    /**
     * False until setGoogleTtsInstalled(true) has stored the flag.
     */
    public static boolean isGoogleTtsInstalled(Context context) {
        return getBooleanPreference(context, "PREF_KEY_GOOGLETTS_INSTALLED", false);
    }

    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        // Create the NotificationChannels, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        NotificationChannel notificationChannelMedia = new NotificationChannel("Media", context.getString(R.string.notification_channel_media), NotificationManager.IMPORTANCE_LOW);
        notificationChannelMedia.setDescription(context.getString(R.string.notification_channel_media_description));

        // Media gets low importance, which posts without sound; Message gets default importance.
        // The ids "Media" and "Message" are what notifications must name to post on these
        // channels.
        NotificationChannel notificationChannelMessage = new NotificationChannel("Message", context.getString(R.string.notification_channel_message), NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannelMessage.setDescription(context.getString(R.string.notification_channel_message_description));

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        // Creating a channel whose id already exists updates its name and description, so this can
        // run on every start.
        notificationManager.createNotificationChannels(Arrays.asList(notificationChannelMedia, notificationChannelMessage));
    }

    /**
     * The secure setting lists enabled listeners as flattened component names joined by ':'. Any
     * entry in this app's package counts, unparsable entries are skipped, and an unset or empty
     * setting gives false.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares Build.MANUFACTURER ignoring case; the three checks below do the same with their own
     * literal.
     */
    public static boolean isGoogleDevice() {
        return "Google".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isXiaomiDevice() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuaweiDevice() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isVivoDevice() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Passes no sent or delivery intents, so no result comes back to the caller; sending needs the
     * SMS permission.
     */
    public static void sendSms(String number, String text) {
        SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
    }

    /**
     * The setting is stored as a string and parsed here; when it is absent the default "1" is
     * parsed, giving 1.
     */
    public static int getVolumeBoost(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("setting_volumeboost", Integer.toString(getDefaultVolumeBoost())));
    }

    public static int getDefaultVolumeBoost() {
        return 1;
    }

    /**
     * Rough magnitude of a little-endian 16-bit sample, built from the absolute value of each
     * byte. For lowByte = 20 and highByte = -5: 5 * 256 + 20 = 1300, which is not above a limit
     * of 1300.
     */
    public static boolean isSampleAbove(byte lowByte, byte highByte, int limit) {
        int h = highByte;
        if (h < 0)
            h *= -1;

        return (h << 8) + Math.abs(lowByte) > limit;
    }

    /**
     * Walks by code point, so a character outside the BMP, which takes two chars, is tested once;
     * an empty string gives false.
     */
    public static boolean containsIdeograph(String s) {
        for (int offset = 0, cp; offset < s.length(); offset += Character.charCount(cp)) {
            cp = Character.codePointAt(s, offset);
            if (Character.isIdeographic(cp)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Two nulls are equal and one null is not; otherwise case is ignored, so "Abc" equals "aBC".
     */
    public static boolean equalsNullSafe(String field, String obj) {
        if (field == null && obj == null) {
            return true;
        }

        if (field == null && obj != null) {
            return false;
        }

        if (field != null && obj == null){
            return false;
        }

        return field.equalsIgnoreCase(obj);
    }

    /**
     * encoding is bits per sample. For mono 16000 Hz 16-bit audio: byteRate = 16000 * 1 * 16 / 8 =
     * 32000 and alignment = 1 * 16 / 8 = 2. Every multi-byte field is written little-endian, low
     * byte first.
     */
    public static byte[] createWavHeader(int channels, long frequency, byte encoding, int pcmAudioByteCount) {
        byte[] wavHeader = new byte[44];
        int sizeAll = pcmAudioByteCount + 36; //should be total size of the file "minus 8 bytes"
        long byteRate = frequency * channels * encoding / 8;
        int alignment = channels * encoding / 8;

        wavHeader[0] = 'R';  // RIFF/WAVE header
        wavHeader[1] = 'I';
        wavHeader[2] = 'F';
        wavHeader[3] = 'F';
        wavHeader[4] = (byte) (sizeAll & 0xff);  //size of everything after this byte
        wavHeader[5] = (byte) ((sizeAll >> 8) & 0xff);
        wavHeader[6] = (byte) ((sizeAll >> 16) & 0xff);
        wavHeader[7] = (byte) ((sizeAll >> 24) & 0xff);
        wavHeader[8] = 'W';  //WAVE
        wavHeader[9] = 'A';
        wavHeader[10] = 'V';
        wavHeader[11] = 'E';
        wavHeader[12] = 'f';  // 'fmt ' chunk
        wavHeader[13] = 'm';
        wavHeader[14] = 't';
        wavHeader[15] = ' ';
        wavHeader[16] = 16;  //16 for PCM.  This is the size of the rest of the Subchunk which follows this number
        wavHeader[17] = 0;
        wavHeader[18] = 0;
        wavHeader[19] = 0;

        wavHeader[20] = 1;  // format = 1 for PCM
        wavHeader[21] = 0;
        // Only the low byte of channels is written and the high byte stays 0; alignment at offset
        // 32 is written the same way.
        wavHeader[22] = (byte) channels;  //mono or stereo
        wavHeader[23] = 0;
        wavHeader[24] = (byte) (frequency & 0xff);  //sample rate
        wavHeader[25] = (byte) ((frequency >> 8) & 0xff);
        wavHeader[26] = (byte) ((frequency >> 16) & 0xff);
        wavHeader[27] = (byte) ((frequency >> 24) & 0xff);

        wavHeader[28] = (byte) (byteRate & 0xff);  //byte rate
        wavHeader[29] = (byte) ((byteRate >> 8) & 0xff);
        wavHeader[30] = (byte) ((byteRate >> 16) & 0xff);
        wavHeader[31] = (byte) ((byteRate >> 24) & 0xff);

        wavHeader[32] = (byte) alignment;  //block alignment
        wavHeader[33] = 0;
        wavHeader[34] = encoding;  //bits per sample
        wavHeader[35] = 0;

        wavHeader[36] = 'd';
        wavHeader[37] = 'a';
        wavHeader[38] = 't';
        wavHeader[39] = 'a';
        // The data chunk size is the raw PCM byte count, the same number of bytes the caller is
        // expected to write after this header.
        wavHeader[40] = (byte) (pcmAudioByteCount & 0xff);
        wavHeader[41] = (byte) ((pcmAudioByteCount >> 8) & 0xff);
        wavHeader[42] = (byte) ((pcmAudioByteCount >> 16) & 0xff);
        wavHeader[43] = (byte) ((pcmAudioByteCount >> 24) & 0xff);

        return wavHeader;
    }

    /**
     * Reads the whole file and treats it as 16-bit little-endian samples starting at byte 0, then
     * finds the first and last sample above 1300. Returns null when the file has under two bytes,
     * has no loud sample, or has only one. An I/O failure is logged and also gives null.
     */
    public static AudioSegment extractSpeechSegment(String filePath) {
        try {
            File file = new File(filePath);
            byte[] bytes = new byte[(int) file.length()];

            //read file into bytes[]
            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();

            if (bytes.length < 2)
                return null;

            int startPos = -1;
            // Steps by 2 so i always points at a sample's low byte; the bound length - 1 keeps i +
            // 1 inside the array.
            for (int i = 0; i < bytes.length - 1; i += 2) {
                if (isSampleAbove(bytes[i], bytes[i + 1], 1300)) {
                    //possible start
                    startPos = i;
                    break;
                }
            }

            if (startPos == -1)
                return null;

            int endPos = -1;
            for (int i = bytes.length - 2; i >= 0; i -= 2) {
                if (isSampleAbove(bytes[i], bytes[i + 1], 1300)) {
                    //possible end
                    endPos = i;
                    break;
                }
            }

            // Equal positions mean a single loud sample, which is not treated as speech.
            if (startPos >= endPos)
                return null;

            // Pads 4800 bytes before and 9600 after, clamped to the array. Example: loud samples
            // at 3000 and 20000 in a 40000-byte file give 0 and 29600.
            startPos = Math.max(0, startPos - 4800);
            endPos = Math.min(bytes.length, endPos + 9600);

            return new AudioSegment(bytes, startPos, endPos);

        } catch (IOException e) {
            AssistantLog.logException(logTag, e);
        }

        return null;
    }

    /**
     * Appends the audio of filePath2 to filePath1 in place, then rewrites filePath1's RIFF and
     * data sizes. Both files are taken to have a 44-byte header, and audio lengths are their file
     * lengths minus 44, measured before writing. Any exception is only logged.
     */
    public static void appendWavFile(String filePath1, String filePath2) {
        try {

            long sampleLen1 = new File(filePath1).length() - 44;
            long sampleLen2 = new File(filePath2).length() - 44;

            // Opened in append mode so the copied bytes land after filePath1's existing audio.
            DataOutputStream dos = new DataOutputStream(
                    new BufferedOutputStream(
                            new FileOutputStream(filePath1, true)));

            DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(
                            new FileInputStream(filePath2)));

            // Skips the second file's header so only its samples are copied.
            dis.skip(44);

            int readSoFar = 0;
            byte[] buffer = new byte[8000];

            //read complete sound file
            while (readSoFar < sampleLen2) {
                int lengthRead = dis.read(buffer);
                if (lengthRead == -1)
                    break;

                dos.write(buffer, 0, lengthRead);
                readSoFar += lengthRead;
            }
            // Closing flushes the buffered output, so the appended audio is in the file before the
            // header is patched.
            dos.close();
            dis.close();


            //fix length
            long newSampleLength = sampleLen1 + sampleLen2;

            //chunk size
            byte[] chunkSize = new byte[4];
            // Example: 1000 and 500 audio bytes give 1500, so 1536 is written at offset 4 and 1500
            // at offset 40.
            long len = newSampleLength + 36;  //RIFF chunk size = data size + 36

            chunkSize[0] = (byte) (len & 0xff);
            chunkSize[1] = (byte) ((len >> 8) & 0xff);
            chunkSize[2] = (byte) ((len >> 16) & 0xff);
            chunkSize[3] = (byte) ((len >> 24) & 0xff);

            RandomAccessFile wavFile = new RandomAccessFile(filePath1, "rw");
            wavFile.seek(4);
            wavFile.write(chunkSize, 0, 4);


            //data chunk subsize
            chunkSize[0] = (byte) (newSampleLength & 0xff);
            chunkSize[1] = (byte) ((newSampleLength >> 8) & 0xff);
            chunkSize[2] = (byte) ((newSampleLength >> 16) & 0xff);
            chunkSize[3] = (byte) ((newSampleLength >> 24) & 0xff);

            wavFile.seek(40);
            wavFile.write(chunkSize, 0, 4);

            wavFile.close();

        } catch (Exception e) {
            AssistantLog.logException(logTag, e);
        }
    }

    public static Gson createGson() {
        return new GsonBuilder().create();
    }

    /**
     * The duration metadata is a string of milliseconds. If the retriever reports none, parseInt
     * throws NumberFormatException, which is not an IOException.
     */
    public static int getDurationMillis(String filePath) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(filePath);
        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        mmr.release();
        return Integer.parseInt(durationStr);
    }

    /**
     * Finds this app's process by name among the running processes and reports whether its
     * importance is foreground; an unlisted process gives false.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
            if (appProcess.processName.equals(context.getApplicationInfo().processName)) {
                return (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            }
        }
        return false;
    }

    /**
     * Compares the installer the system recorded with the literal package name, ignoring case; no
     * recorded installer gives false.
     */
    public static boolean isInstalledFromPlayStore(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return "com.android.vending".equalsIgnoreCase(installer);
    }

    /**
     * Nanoseconds are cut down to whole milliseconds by integer division: 2 s and 1,500,000 ns
     * give 2001.
     */
    public static long toMillis(Timestamp timestamp) {
        return timestamp.getSeconds() * 1000L + timestamp.getNanos() / 1000000;
    }

    /**
     * Cuts at the last dot, but only when the first dot is past index 0: "a.b.c" gives "a.b",
     * while ".bashrc" and ".a.b" are returned unchanged.
     */
    public static String stripExtension(String str) {
        if (str.indexOf(".") > 0)
            str = str.substring(0, str.lastIndexOf("."));

        return str;
    }

    /**
     * From API 26 startForegroundService is used, and the started service must then call
     * startForeground shortly after starting.
     */
    public static void startVoiceService(Context context) {
        Intent intent = new Intent(context, VoiceCommandService.class);
        intent.setAction("com.syterex.assistant.actions.VoiceCommandService");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Returns the last known GPS fix if there is one. Otherwise it registers the one-shot listener
     * and polls every 200 ms for up to 5 s. The fix is delivered on the main looper, so the wait
     * can only succeed when this runs on another thread. Missing location permission is caught and
     * gives null.
     */
    public static Location getLastLocation(Context context) {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (location != null) {
                return location;
            }

            // Reset so a fix from an earlier request does not end the wait at once.
            locationReceived = false;
            // A 100 ms minimum interval and 0 m distance mean the provider's first fix is
            // delivered.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, locationListener, context.getMainLooper());

            //wait for location update for max 5 second
            try {
                long start = System.currentTimeMillis();
                while (!locationReceived && System.currentTimeMillis() < start + 5000) {
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                AssistantLog.logException(logTag, e);
                // location is null at this point, so an interrupted wait yields null.
                return location;
            } finally {
                // Stops the updates when no fix came in time; after a fix this does nothing.
                locationManager.removeUpdates(locationListener);
            }

            // Holds the new fix, or after a timeout the fix from an earlier request or null.
            return lastLocation;

        } catch (SecurityException e) {
            AssistantLog.logException(logTag, e);
        }

        return null;
    }

    /**
     * Asks for one address at the location and returns its sub-administrative area, which may
     * itself be null; a failed lookup or an empty result gives null.
     */
    public static String reverseGeocodeArea(Context context, Location location) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        // Address found using the Geocoder.
        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException ex) {
            // Catch network or other I/O problems.
            AssistantLog.logException(logTag, ex);
        }

        if (addresses != null && addresses.size() > 0) {
            return addresses.get(0).getSubAdminArea();
        }

        return null;
    }

    /**
     * Removes a final dot and the non-dot characters after it: "a.b.c" gives "a.b" and ".bashrc"
     * gives "". "a." is unchanged because at least one character must follow the dot.
     */
    public static String stripFileExtension(String str) {
        return str.replaceFirst("[.][^.]+$", "");
    }

    /**
     * The system picks an app for the URI; when none can handle it, startActivity throws
     * ActivityNotFoundException.
     */
    public static void openUri(Context context, String uriStr) {

        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uriStr));
        context.startActivity(intent);
    }

    public static void startSignIn(Context context) {
        context.startActivity(new Intent(context, SignInActivity.class));
    }

    /**
     * Opens the support chat: MessageActivity handles this action with its fixed support id.
     */
    public static void openSupport(Context context) {
        Intent intent = new Intent(context, com.syterex.assistant.activity.MessageActivity.class);
        intent.setAction("com.syterex.assistant.actions.Feedback");
        context.startActivity(intent);
    }

    /**
     * True when there is no connected network, so a server request would only fail.
     */
    public static boolean isNetworkDisabled(Context context) {
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo == null || !networkInfo.isConnected();
    }

    /**
     * Built once and reused for the rest of the process.
     */
    private static HashMap<String, String> getReplacementMap() {
        if (replacements != null)
            return replacements;

        replacements = new HashMap<>();

        replacements.put("ii", "y");
        replacements.put("uu", "w");
        replacements.put("vv", "y");
        replacements.put("ee", "y");

        return replacements;
    }

    /**
     * Cached after the first call, even when reading stopped part-way through an I/O error; a
     * later line for the same character overwrites the earlier one.
     */
    public static HashMap<String, List<String>> loadDictionary(Context context) {
        if (dictionary != null)
            return dictionary;

        dictionary = new HashMap<>();

        InputStream inputStream = context.getResources().openRawResource(R.raw.dict);

        String line;
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            line = bufferedReader.readLine();
            while (line != null) {
                // Line format: the first char is the key, the char at index 1 is skipped as a
                // separator, and the rest is a comma-separated list of readings.
                String ch = line.substring(0, 1);
                List<String> readings = new ArrayList<>();

                for (String reading : line.substring(2).split(",")) {
                    // A reading whose first two letters are a replacement key has them swapped, so
                    // "iian" becomes "yan".
                    String start = reading.substring(0, 2);
                    if (getReplacementMap().containsKey(start))
                        reading = getReplacementMap().get(start) + reading.substring(2);

                    readings.add(reading);
                }

                dictionary.put(ch, readings);
                line = bufferedReader.readLine();
            }
        } catch (IOException e) {
            AssistantLog.logException(logTag, e);
        }

        return dictionary;
    }

    /**
     * Copies the configuration so the caller's context keeps its locale; only the returned
     * Resources use desiredLocale.
     */
    public static Resources localizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * Replaces each char found in the dictionary with its first reading and keeps every other
     * char. When the dictionary is not loaded, or a char maps to an empty list, the char stays as
     * it is.
     */
    public static String transliterate(String text) {
        String result = "";
        for (int i = 0; i < text.length(); i++) {
            String ch = Character.toString(text.charAt(i));

            if (dictionary != null && dictionary.containsKey(ch)) {
                List<String> list = dictionary.get(ch);

                if (list.size() > 0) {
                    ch = list.get(0);
                }
            }

            result += ch;
        }

        return result;
    }

    public static void openUrl(Activity activity, String url) {

        WebFallback webFallback = new WebFallback();
        webFallback.open(activity, Uri.parse(url));
    }

    /**
     * Headsets are supported: devices offering the Headset (0x1108) or Hands-Free (0x111E)
     * profile. A device whose UUIDs are not known (null) is not.
     */
    public static boolean isSupportedDevice(android.os.ParcelUuid[] uuids) {
        if (uuids == null) {
            return false;
        }
        // Either UUID anywhere in the array is enough.
        for (android.os.ParcelUuid uuid : uuids) {
            if (uuid.equals(android.os.ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB"))
                    || uuid.equals(android.os.ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as startVoiceService, for any service intent.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Asks the headset profile to connect the device at address. The profile's connect method is
     * hidden, so it is called by reflection; a failure is only logged.
     */
    public static void connectBluetooth(Context context, final String address) {
        // getProfileProxy answers asynchronously, so the connect attempt runs later in the
        // listener and this method returns at once.
        final android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        adapter.getProfileProxy(context, new android.bluetooth.BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, android.bluetooth.BluetoothProfile proxy) {
                try {
                    proxy.getClass().getMethod("connect", android.bluetooth.BluetoothDevice.class)
                            .invoke(proxy, adapter.getRemoteDevice(address));
                } catch (Exception e) {
                    AssistantLog.logException(logTag, e);
                }
                // The proxy is released whether or not connect succeeded.
                adapter.closeProfileProxy(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, android.bluetooth.BluetoothProfile.HEADSET);
    }

    /**
     * Widget background: Constant.WidgetBackground, DARK (0) while unset.
     */
    public static int getWidgetTheme(Context context) {
        return getIntPreference(context, "KEY_PREF_WIDGET_THEME");
    }

    /**
     * 0 (unset) shows the pod drawables as they are; any other value tints them.
     */
    public static int getWidgetImageStyle(Context context) {
        return getIntPreference(context, "KEY_PREF_WIDGET_IMAGE_STYLE");
    }

    /**
     * True unless the system is in night mode.
     */
    public static boolean isLightMode(Context context) {
        // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_UNDEFINED also counts as
        // light.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Draws the drawable tinted with the colour resource into a bitmap of its intrinsic size, for
     * RemoteViews.
     */
    public static android.graphics.Bitmap getTintedBitmap(Context context, int drawableId, int colorId) {
        // mutate gives this drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same resource.
        android.graphics.drawable.Drawable drawable = context.getDrawable(drawableId).mutate();
        drawable.setTint(context.getColor(colorId));
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * This version has one image per earbud, so the image type and the two state flags (the
     * widget passes LIGHT, false, false) do not change it.
     */
    public static int getLeftPodImage(Context context, com.syterex.assistant.model.ImageType imageType,
                                      boolean charging, boolean inCase) {
        return R.drawable.pod_left;
    }

    /**
     * See getLeftPodImage.
     */
    public static int getRightPodImage(Context context, com.syterex.assistant.model.ImageType imageType,
                                       boolean charging, boolean inCase) {
        return R.drawable.pod_right;
    }
}
