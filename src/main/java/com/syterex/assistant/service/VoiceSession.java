/*
 * Runs one spoken assistant exchange at a time on a background AsyncTask. start launches
 * SessionTask, which takes audio focus and opens Bluetooth SCO. The task then listens or speaks a
 * prompt, parses the result into an intention and runs dialogs such as message replies, calls,
 * weather or navigation. Finally it speaks the reply, restores media and performs app launches or
 * dialing. Each wait on the recognizer, SCO, playback or a download polls a volatile flag every
 * 500 ms until an asynchronous callback flips it. Notifications from the bus are queued per
 * package and read aloud on request; init must run before start.
 */
package com.syterex.assistant.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Keep;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;

import com.syterex.assistant.R;
import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.activity.MainThreadBus;
import com.syterex.assistant.activity.VoiceCommandActivity;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.GetWeatherCompletedEvent;
import com.syterex.assistant.model.Media;
import com.syterex.assistant.model.Message;
import com.syterex.assistant.model.NewNotificationEvent;
import com.syterex.assistant.model.NotificationEvent;
import com.syterex.assistant.model.ParsedOptionResult;
import com.syterex.assistant.model.PlaceInfo;
import com.syterex.assistant.model.ReadableNotification;
import com.syterex.assistant.model.RecognitionResult;
import com.syterex.assistant.model.Transcript;
import com.syterex.assistant.model.User;
import com.syterex.assistant.model.Utterance;
import com.syterex.assistant.model.UtteranceCompletedEvent;
import com.syterex.assistant.model.VoiceMessageEvent;
import com.syterex.assistant.model.VoiceSessionCompletedEvent;
import com.syterex.assistant.model.VoiceSessionContext;
import com.syterex.assistant.utility.AnalyticsReporter;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.BluetoothScoManager;
import com.syterex.assistant.utility.ContactDirectory;
import com.syterex.assistant.utility.InstalledAppIndex;
import com.syterex.assistant.utility.PermissionManager;
import com.syterex.assistant.utility.TextToSpeaker;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class VoiceSession {
    private static final String TAG = AssistantLog.tagFor(VoiceSession.class);

    /**
     * Bus for utterance, status and completion events; this object also subscribes to it for
     * notification events, registered in init on the main looper.
     */
    private MainThreadBus eventBus = BusHolder.getBus();
    private AppData appData;
    private LocalDataStore localDataStore;
    private VoiceCommandService voiceCommandService;
    private Handler handler;
    private AssistantClient apiClient;
    private VoiceCommandParser commandParser;
    private ContactDirectory contactLookup;
    private BluetoothScoManager scoController;
    private TextToSpeaker ttsSpeaker;
    private VoiceRecognizer voiceRecognizer;
    private VoiceCaptureSession voiceCapture;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private InstalledAppIndex appLabelResolver;
    /**
     * Dictionary loaded in init and shared by the user's contact lookup and the ContactDirectory.
     */
    private HashMap<String, java.util.List<String>> contactIndex;
    /**
     * Collects the utterances of the current exchange from prompts, recognition and replies until
     * the next post; init creates the first one and doInBackground clears it when a session
     * starts.
     */
    private UtteranceCompletedEvent utteranceEvent;
    /**
     * True from start until finishSession; a second start while it is true stops the running
     * session instead of opening another.
     */
    private volatile boolean sessionActive = false;
    private SessionTask sessionTask = null;
    /**
     * Cleared before a recognizer or capture starts and set by its callback, or by startListening
     * when SCO fails; the wait loops poll it from the task thread, so it is volatile.
     */
    private volatile boolean resultReady;
    private RecognitionResult recognitionResult;
    private String capturedAudioPath;
    /**
     * Completion flags for SCO start, prompt playback, SCO stop and message download: each is set
     * before its asynchronous call, flipped by its callback, and polled with a 30 s limit.
     */
    private volatile boolean scoReady;
    private volatile boolean promptPlaying;
    private volatile boolean scoOffPending;
    private volatile boolean downloading;

    /**
     * Writes the result before the volatile flag, so a waiter that sees resultReady true also sees
     * the result stored here.
     */
    private VoiceRecognizer.RecognitionCallback recognitionCallback = result -> {
        recognitionResult = result;
        resultReady = true;
    };

    /**
     * Same ordering rule as the recognition callback: store the path first, then publish it
     * through the volatile flag.
     */
    private VoiceCaptureSession.VoiceCaptureListener captureCallback = audioPath -> {
        capturedAudioPath = audioPath;
        resultReady = true;
    };

    /**
     * Record whether focus was granted and SCO opened, so release happens only when each is held
     * and is not repeated by finishSession.
     */
    private volatile boolean audioFocusHeld;
    private volatile boolean scoConnected;
    private PermissionManager permissionManager;

    /**
     * Notifications from these package names are never queued for reading.
     */
    private static final HashSet<String> IGNORED_PACKAGES = new HashSet<>(Arrays.asList(
            "com.miui.securitycenter", "com.android.phone", "android", "google", "com.google.android.googlequicksearchbox"));

    /**
     * Focus changes are only logged; losing focus does not stop a running session.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    AssistantLog.verbose(TAG, "AUDIOFOCUS_GAIN");
                    return;
                case AudioManager.AUDIOFOCUS_LOSS:
                    AssistantLog.verbose(TAG, "AUDIOFOCUS_LOSS");
            }
        }
    };

    /**
     * Keyed by package name. Entries are added by onNotificationEvent and drained by
     * readNotificationsFor.
     */
    private HashMap<String, java.util.List<ReadableNotification>> pendingNotifications =
            new HashMap<String, java.util.List<ReadableNotification>>();

    /**
     * Only stores collaborators; the speaker, handler, parser, recognizer and capture are built in
     * init, so every method that uses them needs init first.
     */
    public VoiceSession(VoiceCommandService service, LocalDataStore localData,
                        AudioManager audioManager, BluetoothScoManager scoController,
                        AssistantClient apiClient) {
        this.voiceCommandService = service;
        this.audioManager = audioManager;
        this.localDataStore = localData;
        this.appData = localDataStore.getData();
        this.scoController = scoController;
        this.apiClient = apiClient;
    }

    /**
     * Maps a 0–100 percentage onto the stream's integer scale, clamping at both ends. For a
     * maximum of 15, 40% gives round(6.0) = 6 and 33% gives round(4.95) = 5; 0 or less returns 0
     * without reading the maximum.
     */
    private int percentToVolume(int streamType, long percentage) {
        if (percentage <= 0L) {
            return 0;
        }

        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        if (percentage >= 100L) {
            return maxVolume;
        }

        return (int)Math.round((double) percentage * maxVolume / 100.0);
    }

    /**
     * Computes the level one step above or below the current one, kept within 0 and the maximum;
     * the caller applies it.
     */
    private int stepVolume(int streamType, boolean increase) {
        int currentVolume = audioManager.getStreamVolume(streamType);
        if (increase) {
            int maxVolume = audioManager.getStreamMaxVolume(streamType);
            return Math.min(maxVolume, currentVolume + 1);
        } else {
            return Math.max(0, currentVolume - 1);
        }
    }

    /**
     * One package gets its own format with the title placed before a speech marker; every other
     * package joins title and text with a space. A null title is formatted by String.format as the
     * text null.
     */
    private String formatNotificationText(ReadableNotification notification) {
        String formatString;
        switch (notification.packageName) {
            case "com.tencent.mm":
                formatString = "%s说: %s";
                break;
            default:
                formatString = "%s %s";
                break;
        }
        return String.format(formatString, notification.title, notification.text);
    }

    /**
     * Reports success, then queues the recognizer's current audio for upload. The file name is the
     * transcript filename with its extension stripped by AssistantUtils and .wav appended. It also
     * votes for the transcript at matchedIndex, and returns the name that the context and option
     * results refer to later.
     */
    private String uploadMatchedAudio(RecognitionResult result, int matchedIndex) {
        AnalyticsReporter.trackEventWithAttribute("Speech Recognition", "Result", "Success");

        String audioFilename = AssistantUtils.stripExtension(result.getTranscriptFilename()) + ".wav";
        AssistantLog.verbose(TAG, String.format("Will upload audio file %s", audioFilename));
        apiClient.queueAudioUpload(voiceRecognizer.getAudioPath(), audioFilename, false);
        apiClient.vote(result.getTranscriptFilename(), matchedIndex);

        return audioFilename;
    }

    /**
     * Saves the reply as a local message and delivers it, returning the sentence to speak, or an
     * empty string when nothing was sent. Contacts with relation 3 get it through the API, after
     * which the message list is refetched. Others get it through sendAudioMessage, which needs the
     * contact's text-message flag or a spoken yes.
     */
    private String replyToContact(String friendId, Contact contact, int startIndex,
                                   String audioFilename, String audioPath, SessionTask sessionTask) {
        // Built as already heard and already downloaded from audioPath, which is null when the
        // content came from the recognized audio rather than a new recording.
        Message message = new Message(audioFilename, startIndex, System.currentTimeMillis(), true);
        message.setHeard(true);
        message.markAsDownloaded(audioPath);
        // The contact's message list is changed on the main thread through the main-looper
        // handler.
        handler.post(() -> contact.addMessage(message, voiceCommandService));

        String replyText = "";
        if (contact.getRelation() == 3) {
            apiClient.sendMessage(friendId, audioFilename, startIndex);
            apiClient.getMessages();
            replyText = String.format(
                    voiceCommandService.getString(R.string.reply_send_message), contact.getAlias());
        } else {
            if (contact.getAllowTextMessage()) {
                voiceCommandService.sendAudioMessage(contact, audioFilename);
                replyText = String.format(
                        voiceCommandService.getString(R.string.reply_send_textmessage), contact.getAlias());
            } else {
                // Asks with the full option set. The value always stores the permission on the
                // contact and sends, true sends once, and any other value or no match sends
                // nothing and leaves the reply empty.
                ParsedOptionResult askForSendResult = matchOptionResult(
                        speakAndRecognize(String.format(voiceCommandService.getString(R.string.ask_allow_textmessage_spokenformat),
                                contact.getAlias()), sessionTask), VoiceCommandParser.buildAllOptions());
                if (askForSendResult != null) {
                    switch (askForSendResult.getValue()) {
                        case "always":
                            contact.setAllowTextMessage(true);
                            voiceCommandService.sendAudioMessage(contact, audioFilename);
                            replyText = String.format(
                                    voiceCommandService.getString(R.string.reply_send_textmessage), contact.getAlias());
                            break;
                        case "true":
                            voiceCommandService.sendAudioMessage(contact, audioFilename);
                            replyText = String.format(
                                    voiceCommandService.getString(R.string.reply_send_textmessage), contact.getAlias());
                            break;
                        default:
                            replyText = "";
                            break;
                    }
                }
            }
        }

        return replyText;
    }

    /**
     * Replaces any previous player with a new one that plays the raw resource with
     * voice-communication usage. The completion listener clears promptPlaying, which
     * playPromptAndWait polls; an IOException is logged and the player released.
     */
    private void playRawResource(int resourceId) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            mediaPlayer.setOnCompletionListener(mp -> {
                promptPlaying = false;
                mp.release();
            });
            AssetFileDescriptor descriptor = voiceCommandService.getResources().openRawResourceFd(resourceId);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            AssistantLog.logException(TAG, e);
            mediaPlayer.release();
        }
    }

    /**
     * Reads the adjustment from the context and does nothing when it is absent. The two negative
     * codes step once from the current level, and any other value is taken as a percentage; boost
     * is added afterwards. For example, 50 on a 15-step stream with boost 1 gives round(7.5) = 8,
     * plus 1, so 9.
     */
    private void applyVolumeAdjustment(int streamType, VoiceSessionContext context, int boost) {
        Object volumeAdjustment = context.getData("adjustment");
        if (volumeAdjustment == null) {
            return;
        }
        int adjustment = (Integer) volumeAdjustment;
        switch (adjustment) {
            case -2: // one step softer
                audioManager.setStreamVolume(streamType, stepVolume(streamType, false) + boost, 0);
                break;
            case -1: // one step louder
                audioManager.setStreamVolume(streamType, stepVolume(streamType, true) + boost, 0);
                break;
            default:
                audioManager.setStreamVolume(streamType, boost + percentToVolume(streamType, adjustment), 0);
        }
        logStreamVolume(streamType);
    }

    /**
     * Starts download and playback, then blocks until the callback clears downloading, the task is
     * cancelled, or 30 s pass. A timeout or the interrupt from cancel(true) lands in the catch,
     * which only logs, so the caller carries on as if playback had finished.
     */
    private void playMessageAndWait(Message message) {
        downloading = true;
        message.downloadAndPlay(voiceCommandService, () -> downloading = false);

        try {
            long timeoutAt = System.currentTimeMillis();
            final long DOWNLOAD_TIMEOUT = 30000;
            timeoutAt += DOWNLOAD_TIMEOUT;
            while (downloading && !sessionTask.isCancelled()) {
                if (System.currentTimeMillis() > timeoutAt) {
                    throw new TimeoutException();
                }
                Thread.sleep(500);
            }
        } catch (Exception ex) {
            AssistantLog.logException(TAG, ex);
        }
    }

    /**
     * Tries transcripts in their given order, and the first one the parser accepts wins. Only the
     * winning audio is uploaded and voted for. With no match the recording is deleted, a fallback
     * reply is set, and the utterance is stored with matched index -1.
     */
    private void handleRecognitionResult(VoiceSessionContext context, RecognitionResult recognitionResult) {
        int matchedIndex = -1;
        // A null or failed result plays the stop sound and leaves the context's intention as it
        // was, since executeIntent runs afterwards either way.
        if (recognitionResult == null || !recognitionResult.getSuccess()) {
            AssistantLog.debug(TAG, "No voice results");
            playPromptAndWait(R.raw.stop2);
            matchedIndex = -1;
            AnalyticsReporter.trackEventWithAttribute("Speech Recognition", "Result", "No result");
        } else {
            matchedIndex = -1;
            for (int i = 0, size = recognitionResult.getTranscripts().size(); i < size; i++) {
                Transcript transcript = recognitionResult.getTranscripts().get(i);
                AssistantLog.verbose(TAG, String.format("Received results: %s (%f)", transcript.text, transcript.score));

                // The last argument tells the parser whether this is the final transcript. With
                // three transcripts where index 0 is rejected and index 1 accepted, matchedIndex
                // becomes 1, and only transcript 1 is uploaded and voted for.
                if (!commandParser.parseVoiceCommand(context, transcript.text, i == size - 1)) {
                    continue;
                }

                context.setSuccess(true);
                matchedIndex = i;
                AssistantLog.verbose(TAG, String.format("Found matched skill %d", context.getIntention()));

                String audioFilename = uploadMatchedAudio(recognitionResult, matchedIndex);
                context.setAudioFilename(audioFilename);

                if (matchedIndex != -1) {
                    break;
                }
            }

            if (matchedIndex == -1) {
                String replyText = "大圣我还没有这个技能，请下回再试";
                context.setReplyText(replyText);
                context.setSuccess(false);
                AnalyticsReporter.trackEventWithAttribute("Speech Recognition", "Result", "No intent");
            }
        }

        // The recording is kept only when some transcript matched, since its upload has then
        // already been queued.
        if (matchedIndex == -1) {
            voiceRecognizer.deleteAudioFile();
        }

        // Build utterance event
        if (recognitionResult != null && recognitionResult.getSuccess()) {
            Utterance utterance  = new Utterance(recognitionResult.getTranscripts(),
                    matchedIndex,
                    context.getIntention());
            utteranceEvent.addUtterance(utterance);
        }

        if (!TextUtils.isEmpty( context.getReplyText())) {
            utteranceEvent.addUtterance(new Utterance(context.getReplyText()));
        }

        if (utteranceEvent.hasUtterance()) {
            appData.addUtterance(utteranceEvent.getUtterances());
        }

        // Each post hands over its own event: the bus may deliver it later on the main thread, so
        // the next batch starts in a new one.
        eventBus.post(utteranceEvent);
        utteranceEvent = new UtteranceCompletedEvent();
    }

    /**
     * Runs the dialog for the parsed intention on the task thread, speaking questions and waiting
     * for answers where needed. Replies are stored as utterances, and several branches also put
     * them in the context for doInBackground to speak. Launching apps and dialing are left to
     * performIntentAction, which runs after the session's audio; the navigation launch is instead
     * posted from here with a delay.
     */
    private void executeIntent(VoiceSessionContext context, SessionTask sessionTask) {
        String replyText = "";
        int intention = context.getIntention();
        switch (intention) {
            case VoiceSessionContext.SEND_MESSAGE: // send a voice message
                // The permission request runs asynchronously, so without SEND_SMS this branch ends
                // with the fixed permission reply.
                if (ensurePermissions(Manifest.permission.SEND_SMS)) {
                    User currentUser = appData.user;
                    String friendId = (String) context.getData("friendId");
                    Contact contact = currentUser.getContactById(friendId);

                    boolean canSend = true;
                    String audioPath = null;
                    int startIndex = 0;
                    String audioFilename = context.getAudioFilename();

                    // A startIndex in the context means the message content lies inside the
                    // recognized audio from that index, so the already uploaded recognition file
                    // is sent. Otherwise a separate recording is made, and its file name replaces
                    // audioFilename.
                    Object startIndexData = context.getData("startIndex");
                    if (startIndexData != null) {
                        startIndex = (Integer) startIndexData;
                    } else {
                        audioPath = recordAudioReply(String.format("请说您想要发给%s的快信", contact.getAlias()), sessionTask);
                        if (audioPath != null) {
                            audioFilename = new File(audioPath).getName();
                        } else {
                            // A null path means the recording timed out or the task was cancelled,
                            // so nothing is sent and the reply stays empty.
                            canSend = false;
                        }
                    }

                    if (canSend) {
                        replyText = replyToContact(friendId, contact, startIndex, audioFilename, audioPath, sessionTask);
                    }
                    context.setReplyText(replyText);
                } else {
                    replyText = "请开启权限";
                }


                if (!TextUtils.isEmpty(replyText)) {
                    utteranceEvent.addUtterance(new Utterance(replyText));
                }

                break;
            // Three paths. A given filename plays just that message when a reply is requested. A
            // given userId plays that contact's unheard messages, and otherwise all unheard
            // messages play. Unless the user declines mid-list, up to 10 older messages before the
            // last one played are then offered.
            case VoiceSessionContext.READ_MESSAGE:
                User currentUser = appData.user;
                String contactId = (String) context.getData("userId");
                if (contactId != null) {
                    Contact parentContact = currentUser.getContactById(contactId);

                    String filename = (String) context.getData("filename");
                    if (filename != null) {
                        Object shouldReply = context.getData("reply");
                        // The one-item list is played with onlyFirst set, so the reply offer
                        // happens once and no continue question follows.
                        if (shouldReply != null && (Boolean) shouldReply) {
                            Message message = parentContact.getMessage(filename);
                            replyToMessageList(Arrays.asList(message), true, sessionTask);
                        }
                    } else {
                        java.util.List<Message> messages = parentContact.getUnHeardMessages();

                        boolean shouldContinue = true;
                        Message lastMessage = null;
                        if (messages.size() > 0) {
                            String introductionText = String.format("您有%s个从%s来的快信",
                                    messages.size(), parentContact.getAlias());
                            utteranceEvent.addUtterance(new Utterance(introductionText));
                            ttsSpeaker.speakAndWait(introductionText, "1", sessionTask);
                            shouldContinue = replyToMessages(messages, sessionTask);

                            // The last played message anchors the older-message query; it stays
                            // null when there were no unheard messages.
                            lastMessage = messages.get(messages.size() - 1);
                        }

                        if (shouldContinue) {
                            // Offer to play older messages
                            ParsedOptionResult shouldPlayOlderResult = matchOptionResult(
                                    speakAndRecognize(String.format("您已经没有从%s来的未听过的快信了。您想继续听旧的快信吗？",
                                            parentContact.getAlias()), sessionTask), VoiceCommandParser.buildYesNoOptions());

                            if (shouldPlayOlderResult != null) {
                                if ("true".equals(shouldPlayOlderResult.getValue())) {
                                    // At most 10 messages older than lastMessage; the boolean
                                    // result is not used, since no further prompt follows.
                                    messages = parentContact.getMessagesPriorTo(lastMessage, 10);
                                    replyToMessages(messages, sessionTask);
                                }
                            }
                        }
                    }

                } else {
                    java.util.List<Message> messages = currentUser.getAllUnHeardMessages();

                    boolean shouldContinue = true;
                    Message lastMessage = null;
                    if (messages.size() > 0) {
                        String introductionText;
                        // When the session began with a prompt, the introduction is skipped and
                        // the reply flag decides; false leaves the switch at once, which also
                        // skips the older-message offer.
                        if (context.hasPrompt()) {
                            boolean shouldReply = (Boolean) context.getData("reply");
                            if (!shouldReply) {
                                break;
                            }
                        } else {
                            introductionText = String.format("您有%s个快信", messages.size());
                            utteranceEvent.addUtterance(new Utterance(introductionText));
                            ttsSpeaker.speakAndWait(introductionText, "1", sessionTask);
                        }

                        shouldContinue = replyToMessages(messages, sessionTask);

                        lastMessage = messages.get(messages.size() - 1);
                    }

                    if (shouldContinue) {
                        // Offer to play older messages
                        ParsedOptionResult shouldContinueResult = matchOptionResult(
                                speakAndRecognize("您已经没有未听过的快信了。您想继续听旧的快信吗？", sessionTask), VoiceCommandParser.buildYesNoOptions());

                        if (shouldContinueResult != null) {
                            if ("true".equals(shouldContinueResult.getValue())) {
                                messages = currentUser.getMessagesPriorTo(lastMessage, 10);
                                replyToMessages(messages, sessionTask);
                            }
                        }
                    }
                }
                break;
            case VoiceSessionContext.ADJUST_VOLUME: // adjust volume of the Bluetooth SCO stream
                applyVolumeAdjustment(6, context, AssistantUtils.getVolumeBoost(voiceCommandService));
                break;
            // The hour of day picks a period word: 0 alone, 1–4, 5–11, 12 alone, 13–18 and 19–23
            // each get their own. At 15:07 the 13–18 word is used, and the 12-hour pattern then
            // yields 3 and 07.
            case VoiceSessionContext.READ_TIME:
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                Date currentDate = calendar.getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("h点mm分");
                int hour24 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                String period;
                if (hour24 == 0) {
                    period = "半夜";
                } else if (hour24 <= 4) {
                    period = "凌晨";
                } else if (hour24 <= 11) {
                    period = "早上";
                } else if (hour24 == 12) {
                    period = "中午";
                } else if (hour24 <= 18) {
                    period = "下午";
                } else {
                    period = "晚上";
                }
                replyText = String.format("现在是%s%s", period, dateFormat.format(currentDate));
                context.setReplyText(replyText);

                if (!TextUtils.isEmpty(replyText)) {
                    utteranceEvent.addUtterance(new Utterance(replyText));
                }

                break;
            // Month, day and full weekday name are formatted with the Chinese locale, so the
            // weekday comes out in that language.
            case VoiceSessionContext.READ_DATE:
                java.util.Calendar todayCalendar = java.util.Calendar.getInstance();
                Date today = todayCalendar.getTime();
                SimpleDateFormat dayFormat = new SimpleDateFormat("M月d号EEEE", Locale.CHINESE);
                replyText = String.format("今天是%s", dayFormat.format(today));
                context.setReplyText(replyText);

                if (!TextUtils.isEmpty(replyText)) {
                    utteranceEvent.addUtterance(new Utterance(replyText));
                }

                break;
            // Needs location permission and a last known location. A geocoded city name is sent
            // alone with zero coordinates; when geocoding yields nothing, an empty city and the
            // real coordinates are sent. The reply is stored whichever way this ends, including
            // the permission and no-location cases.
            case VoiceSessionContext.READ_WEATHER:
                if (ensurePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    String dateText = (String) context.getData("date");

                    Location location = AssistantUtils.getLastLocation(voiceCommandService);
                    if (location == null) {
                        replyText = "查不到您现在的地点";
                    } else {
                        String cityName = null;
                        if (location != null) {
                            cityName = AssistantUtils.reverseGeocodeArea(voiceCommandService, location);
                            if (!TextUtils.isEmpty(cityName)) {
                                AssistantLog.verbose(TAG, "City is " + cityName);
                            }
                        }

                        Calendar cal = Calendar.getInstance();
                        // Two recognized words shift the query by one and two days; any other
                        // value queries today, while the spoken reply still echoes dateText.
                        switch (dateText) {
                            case "明天":
                                cal.add(Calendar.DATE, 1);
                                break;
                            case "后天":
                                cal.add(Calendar.DATE, 2);
                        }

                        SimpleDateFormat queryDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        String dateString = queryDateFormat.format(cal.getTime());

                        GetWeatherCompletedEvent event;
                        if (TextUtils.isEmpty(cityName)) {
                            event = apiClient.getWeather("", location.getLatitude(), location.getLongitude(), dateString);
                        } else {
                            event = apiClient.getWeather(cityName, 0, 0, dateString);
                        }

                        // A code of 0 is taken as success; any other code gives the not-found
                        // reply.
                        if (event.code == 0) {
                            replyText = String.format("%s天气%s", dateText, event.text);
                        } else {
                            replyText = String.format("查不到%s天气情况", dateText);
                        }
                    }
                } else {
                    replyText = "请开启权限";
                }

                context.setReplyText(replyText);
                utteranceEvent.addUtterance(new Utterance(replyText));
                break;
            // Looks up the destination near the current position and builds a navigation-app URI
            // with the place's coordinates to six decimals. If an installed activity handles it,
            // the launch is posted 2 s later on the main handler; otherwise the reply asks for the
            // app to be installed.
            case VoiceSessionContext.NAVIGATE_PLACE:
                if (ensurePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    String destination = (String) context.getData("destination");
                    Location location = AssistantUtils.getLastLocation(voiceCommandService);
                    if (location != null) {
                        PlaceInfo placeInfo = apiClient.getPlace(location.getLatitude(),
                                location.getLongitude(), destination);
                        if (placeInfo != null) {
                            String amapUriString = String.format("androidamap://navi?sourceApplication=darson" +
                                            "&lat=%.6f" +
                                            "&lon=%.6f" +
                                            "&poiname=%s" +
                                            "&dev=0" +
                                            "&style=0",
                                    placeInfo.latitude, placeInfo.longitude, placeInfo.name);
                            replyText = String.format("打开高德地图开车去%s", placeInfo.name);

                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(amapUriString));
                            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (mapIntent.resolveActivity(voiceCommandService.getPackageManager()) != null) {
                                handler.postDelayed(() -> voiceCommandService.startActivity(mapIntent), 2000);
                            } else {
                                replyText = "请安装高德地图";
                            }
                        } else {
                            replyText = String.format("查不到%s的地址", destination);
                        }
                    } else {
                        replyText = "查不到当前地址";
                    }
                } else {
                    replyText = "请开启权限";
                }

                context.setReplyText(replyText);
                utteranceEvent.addUtterance(new Utterance(replyText));
                break;

            // Offers up to four numbers for the named contact, in the slot order of the looked-up
            // array, and asks which one. The chosen option's value is the number itself, saved as
            // targetPhone for performIntentAction to dial. With no match, or no name, nothing is
            // stored and no reply is set.
            case VoiceSessionContext.CALL_PHONE:
                String contactName;
                if (ensurePermissions(Manifest.permission.CALL_PHONE)) {
                    contactName = (String) context.getData("name");
                    if (contactName != null) {
                        String[] phoneNumbers = contactLookup.lookupPhone(contactName).getPhoneNumbers();
                        java.util.List<Pair<String, String>> options = new ArrayList<>();
                        java.util.List<String> optionChoices = new ArrayList<>();
                        if (phoneNumbers[0] != null) {
                            options.add(new Pair<>("手机", phoneNumbers[0]));
                            optionChoices.add("手机");
                        }
                        if (phoneNumbers[1] != null) {
                            options.add(new Pair<>("住宅电话", phoneNumbers[1]));
                            optionChoices.add("住宅电话");
                        }
                        if (phoneNumbers[2] != null) {
                            options.add(new Pair<>("单位电话", phoneNumbers[2]));
                            optionChoices.add("单位电话");
                        }
                        if (phoneNumbers[3] != null) {
                            options.add(new Pair<>("其他电话", phoneNumbers[3]));
                            optionChoices.add("其他电话");
                        }

                        // Labels are joined with a comma into the question; on a match getOption
                        // gives the label and getValue the number, as used below.
                        ParsedOptionResult result = matchOptionResult(speakAndRecognize(String.format("%s有%s，您是要打哪一个？", contactName, TextUtils.join("，", optionChoices)), sessionTask), options);
                        if (result != null) {
                            context.setData("targetPhone", result.getValue());

                            replyText = String.format("打%s给%s", result.getOption(), contactName);
                            context.setReplyText(replyText);
                            utteranceEvent.addUtterance(new Utterance(replyText));
                        }
                    }
                } else {
                    replyText = "请开启权限";
                    context.setReplyText(replyText);
                    utteranceEvent.addUtterance(new Utterance(replyText));
                }

                break;
        }

        // Same hand-off as at the end of handleRecognitionResult: store the batch in appData, post
        // it and start a new one.
        if (utteranceEvent.hasUtterance()) {
            appData.addUtterance(utteranceEvent.getUtterances());
        }

        eventBus.post(utteranceEvent);
        utteranceEvent = new UtteranceCompletedEvent();
    }

    /**
     * Sends the keys as a string array in a broadcast carrying the cancel command; whichever
     * component receives that action does the removal.
     */
    private void cancelNotifications(java.util.List<String> notificationKeys) {
        Intent intent = new Intent("com.syterex.assistant.service.NLS_CONTROL");
        intent.putExtra("command", "cancel");
        intent.putExtra("notificationkeys", notificationKeys.toArray(new String[0]));
        voiceCommandService.sendBroadcast(intent);
    }

    /**
     * Skips ongoing notifications, media-style ones and those from IGNORED_PACKAGES, checking in
     * that order and stopping at the first hit.
     */
    private boolean shouldIgnoreNotification(StatusBarNotification statusBarNotification) {
        boolean shouldIgnore = false;

        if (statusBarNotification.isOngoing()) {
            shouldIgnore = true;
        }

        if (!shouldIgnore) {
            String androidTemplate = statusBarNotification.getNotification().extras.getString(Notification.EXTRA_TEMPLATE);
            if (Notification.MediaStyle.class.getName().equals(androidTemplate)) {
                shouldIgnore = true;
            }
        }

        if (!shouldIgnore) {
            if (IGNORED_PACKAGES.contains(statusBarNotification.getPackageName())) {
                shouldIgnore = true;
            }
        }
        return shouldIgnore;
    }

    private boolean replyToMessages(java.util.List<Message> messages, SessionTask sessionTask) {
        return replyToMessageList(messages, false, sessionTask);
    }

    /**
     * Plays each message and offers a reply. Returns false only when the user declines, or gives
     * no match, at the continue question between messages. It returns true on finishing the list,
     * on cancellation, on an empty list, and after the first message when onlyFirst is set. The
     * unheard-message paths use true to offer older messages.
     */
    private boolean replyToMessageList(java.util.List<Message> messages, boolean onlyFirst, SessionTask sessionTask) {
        NotificationManager notificationManager = (NotificationManager) voiceCommandService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted before playback starts.
        notificationManager.cancelAll();

        for (int i = 0; i < messages.size(); i++) {
            if (this.sessionTask.isCancelled()) {
                return true;
            }

            Message message = messages.get(i);
            playMessageAndWait(message);

            Contact parentContact = message.getParent();
            ParsedOptionResult shouldReplyResult = matchOptionResult(speakAndRecognize(String.format("您想回快信给%s吗？", parentContact.getAlias()), sessionTask), VoiceCommandParser.buildYesNoOptions());
            if (shouldReplyResult != null && "true".equals(shouldReplyResult.getValue())) {
                String audioPath = null;
                String audioFilename = null;

                // The option result's index marks where the reply content starts in its
                // transcript. With index 2 in a 4-character transcript the rest has 2 characters,
                // under the limit of 3, so a separate recording is made. A longer rest sends the
                // recognized audio, already uploaded under its wav name, with that start index.
                int startingIndex = shouldReplyResult.getIndex();

                String replyText = shouldReplyResult.getTranscript().substring(startingIndex);

                boolean shouldPrompt = replyText.length() < 3;
                boolean canSend = !shouldPrompt;

                if (shouldPrompt) {
                    audioPath = recordAudioReply(String.format("请说您想要发给%s的快信", parentContact.getAlias()), sessionTask);

                    if (audioPath != null) {
                        startingIndex = 0;
                        canSend = true;
                        audioFilename = new File(audioPath).getName();
                    }
                } else {
                    audioFilename = shouldReplyResult.getWavFilename();
                }

                if (canSend) {
                    replyText = replyToContact(parentContact.getUserId(), parentContact, startingIndex, audioFilename, audioPath, sessionTask);
                    if (!TextUtils.isEmpty(replyText)) {
                        utteranceEvent.addUtterance(new Utterance(replyText));
                        ttsSpeaker.speakAndWait(replyText, "1", sessionTask);
                    }
                }

            }

            if (onlyFirst && i == 0) {
                return true;
            }

            // No continue question is asked after the last message.
            if (i < messages.size() - 1) {
                ParsedOptionResult shouldContinueResult = matchOptionResult(speakAndRecognize("您想继续听下一个快信吗？", sessionTask), VoiceCommandParser.buildYesNoOptions());
                if (shouldContinueResult == null || !"true".equals(shouldContinueResult.getValue())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns true when every permission is held. Otherwise it starts an asynchronous request
     * whose callbacks only log and returns false at once. The current intent then answers with the
     * permission reply instead of waiting for the user.
     */
    private boolean ensurePermissions(String... permissions) {
        if (!AssistantUtils.hasPermissions(voiceCommandService, permissions)) {
            permissionManager.requestPermissions(Arrays.asList(permissions), new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted() {
                    AssistantLog.verbose(TAG, "permission granted");
                }

                @Override
                public void onDenied() {
                    AssistantLog.verbose(TAG, "permission denied");
                }
            });

            return false;
        }

        return true;
    }

    /**
     * Returns at once if a prompt is already playing. Otherwise it plays the prompt and blocks
     * until the completion listener clears promptPlaying, the task is cancelled, or 30 s pass.
     * promptPlaying is reset at the end however the wait ended, so later prompts are not skipped.
     */
    private void playPromptAndWait(int resourceId) {
        if (promptPlaying) {
            return;
        }

        promptPlaying = true;
        playRawResource(R.raw.stop2);
        try {
            long timeoutAt = System.currentTimeMillis();
            final long PROMPT_TIMEOUT = 30000;
            timeoutAt += PROMPT_TIMEOUT;
            while (promptPlaying && !sessionTask.isCancelled()) {
                if (System.currentTimeMillis() > timeoutAt) {
                    throw new TimeoutException();
                }
                Thread.sleep(500);
            }
        } catch (Exception ex) {
            AssistantLog.logException(TAG, ex);
        }
        promptPlaying = false;
    }

    /**
     * Unless the context says to skip, restores media after the session. Only a CONTROL_MEDIA
     * intention supplies a key code and a long extra; any other intention resumes only when the
     * service has a resume pending. Seek and skip keys first resume playback and then queue the
     * key, and the seek keys pass extra along.
     */
    private void resumeMediaIfNeeded(VoiceSessionContext context) {
        if (context.getSkipResume()) {
            return;
        }

        int resumeAction = 0;
        long extra = 0;

        if (context.getIntention() == VoiceSessionContext.CONTROL_MEDIA) {
            Object key = context.getData("key");
            resumeAction = key != null ? (Integer) key : 0;
            Object extraObject = context.getData("extra");
            if (extraObject != null) {
                extra = (Long) extraObject;
            }
        }

        switch (resumeAction) {
            case 0:
                if (voiceCommandService.isResumePending()) {
                    voiceCommandService.sendKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                voiceCommandService.sendKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                voiceCommandService.queueKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, extra);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                voiceCommandService.sendKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                voiceCommandService.queueKey(KeyEvent.KEYCODE_MEDIA_REWIND, extra);
                break;
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                voiceCommandService.sendKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                voiceCommandService.queuePendingKey(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
                break;
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                voiceCommandService.sendKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                voiceCommandService.queuePendingKey(KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                voiceCommandService.sendKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                break;
        }
    }

    /**
     * Acts only for READ_NOTIFICATION, where a null packageName reads every package.
     * readNotificationsFor queues speech without waiting, so this blocks in waitUntilDone until
     * the queued notifications have been spoken.
     */
    private void readNotifications(VoiceSessionContext context, SessionTask sessionTask) {
        if (context.getIntention() != VoiceSessionContext.READ_NOTIFICATION) {
            return;
        }

        String packageName = (String) context.getData("packageName");

        readNotificationsFor(packageName);
        ttsSpeaker.waitUntilDone(sessionTask);
    }

    private void logStreamVolume(int streamType) {
        AssistantLog.verbose(TAG, String.format("Stream type (%d): %d of %d",
                streamType, audioManager.getStreamVolume(streamType),
                audioManager.getStreamMaxVolume(streamType)));
    }

    /**
     * Carries out the intent's effect on the task thread after audio focus has been released and
     * the reply spoken.
     */
    private void performIntentAction(VoiceSessionContext context) {
        switch (context.getIntention()) {
            case VoiceSessionContext.OPEN_APP:
                String label = (String) context.getData("appLabel");
                String packageName = (String) context.getData("packageName");
                if (label == null && packageName == null) {
                    break;
                }

                String searchTerms = (String) context.getData("query");
                // An explicit package name wins over resolving the spoken label.
                String targetPackage = packageName != null ? packageName : appLabelResolver.getPackageForLabel(label);
                voiceCommandService.playWhenActive(targetPackage);

                // With a query, a search action intent goes to the target package if it resolves,
                // and 3 s later the query is also broadcast under this app's own search action.
                // Without a query, the package's launch intent is started. Failures in either path
                // are logged and skipped.
                if (!TextUtils.isEmpty(searchTerms)) {
                    Intent searchIntent = new Intent("com.google.android.gms.actions.SEARCH_ACTION");
                    searchIntent.setPackage(targetPackage);
                    searchIntent.putExtra("query", searchTerms);
                    searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        if (searchIntent.resolveActivity(voiceCommandService.getPackageManager()) != null) {
                            voiceCommandService.startActivity(searchIntent);

                            handler.postDelayed(() -> {
                                Intent searchBroadcast = new Intent();
                                searchBroadcast.setAction("com.syterex.assistant.actions.SEARCH_ACTION");
                                searchBroadcast.putExtra("query", searchTerms);
                                voiceCommandService.sendBroadcast(searchBroadcast);
                            }, 3000);
                        }
                    } catch (Exception e) {
                        AssistantLog.logException(TAG, e);

                    }
                } else {
                    try {
                        Intent launchIntent = voiceCommandService.getPackageManager().getLaunchIntentForPackage(targetPackage);
                        voiceCommandService.startActivity(launchIntent);
                    } catch (Exception e) {
                        AssistantLog.logException(TAG, e);
                    }
                }
                break;
            case VoiceSessionContext.READ_ARTICLE:
                voiceCommandService.playArticles();
                break;
            // Music gets no boost; the voice-call stream gets the service's boost value.
            case VoiceSessionContext.ADJUST_VOLUME:
                applyVolumeAdjustment(AudioManager.STREAM_MUSIC, context, 0);
                applyVolumeAdjustment(AudioManager.STREAM_VOICE_CALL, context, AssistantUtils.getVolumeBoost(voiceCommandService));
                break;
            case VoiceSessionContext.CALL_PHONE:
                String targetPhone = (String) context.getData("targetPhone");
                if (targetPhone != null) {
                    dialNumber(targetPhone);
                }
                break;
            // Only when media is selected: a skip-forward key is queued, and the two listed action
            // names also mark the media played; any other name only queues the skip.
            case VoiceSessionContext.MARK_MEDIA: // mark current media as played
                Media media = voiceCommandService.getSelectedMedia();
                if (media != null) {
                    voiceCommandService.queuePendingKey(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
                    String actionName = (String) context.getData("action");

                    switch (actionName) {
                        case "markAsPlayed":
                        case "delete":
                            media.setPlayed(true);
                            break;
                    }
                    break;
                }
        }
    }

    /**
     * Opens SCO for an intent that is already known, plays the notification sound and speaks the
     * text if there is one. scoReady is set on success and failure alike, so the wait ends as soon
     * as the callback runs. A failure only posts a status message and the session goes on.
     */
    private void turnOnScoAndSpeak(String text, SessionTask sessionTask) {
        scoReady = false;
        scoController.turnOnSco(success -> {
            if (success) {
                AssistantLog.verbose(TAG, "SCO turned on");
                scoConnected = true;
                playRawResource(R.raw.notification);

                if (!TextUtils.isEmpty(text)) {
                    ttsSpeaker.speak(text, "1");
                    utteranceEvent.addUtterance(new Utterance(text));
                }
            } else {
                AssistantLog.warn(TAG, "Turning on SCO failed");
                eventBus.post(new VoiceMessageEvent("打不开蓝牙"));
            }
            scoReady = true;
        });

        waitForScoReady();

        if (!TextUtils.isEmpty(text)) {
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
                AssistantLog.logException(TAG, ex);
            }

            ttsSpeaker.waitUntilDone(sessionTask);
        }
    }

    /**
     * Starts recognition and the repeating listen prompt before SCO is requested. Once SCO opens,
     * the prompt sound or greeting plays and a status message is posted. If SCO fails, resultReady
     * is set, so waitForRecognition returns at once with the null result.
     */
    private RecognitionResult startListening(String greeting) {
        resultReady = false;
        recognitionResult = null;
        voiceRecognizer.start();
        scheduleListeningPrompt();

        scoController.turnOnSco(success -> {
            if (success) {
                AssistantLog.verbose(TAG, "SCO turned on");
                scoConnected = true;
                if (TextUtils.isEmpty(greeting)) {
                    playRawResource(getPromptSoundResId());
                } else {
                    ttsSpeaker.speak(greeting, "1");
                    utteranceEvent.addUtterance(new Utterance(greeting));
                }
                eventBus.post(new VoiceMessageEvent("在听..."));
            } else {
                AssistantLog.warn(TAG, "Turning on SCO failed");
                eventBus.post(new VoiceMessageEvent("打不开蓝牙"));
                resultReady = true;
            }
        });

        return waitForRecognition();
    }

    /**
     * Dials only if CALL_PHONE is granted at this moment; otherwise nothing happens and no reply
     * is spoken.
     */
    private void dialNumber(String targetPhone) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(String.format("tel:%s", targetPhone)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (ActivityCompat.checkSelfPermission(voiceCommandService, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            voiceCommandService.startActivity(intent);
        }
    }

    /**
     * Synchronized with onNotificationEvent on this object, so the map does not change while it is
     * read. Each queued notification is spoken with its own utterance id counting up from 2; its
     * list is then cleared and its keys sent for cancellation. A null package reads every
     * non-empty list. When nothing was read, a fixed phrase is spoken with id 2.
     */
    private synchronized void readNotificationsFor(String packageName) {
        if (packageName == null) {
            int textIndex = 2;
            boolean isEmpty = true;
            for (String currentPackageName : pendingNotifications.keySet()) {
                java.util.List<ReadableNotification> notifications = pendingNotifications.get(currentPackageName);
                if (notifications == null || notifications.size() <= 0) {
                    continue;
                }

                java.util.List<String> notificationKeys = new ArrayList<>();
                for (ReadableNotification notification : notifications) {
                    // The app label is used first; the notification title stands in when no label
                    // is found.
                    String displayName = appLabelResolver.getLabelForPackage(notification.packageName);
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = notification.title;
                    }

                    ttsSpeaker.speak(String.format("从%s发来的通知：%s", displayName, formatNotificationText(notification)), Integer.toString(textIndex));
                    textIndex++;
                    notificationKeys.add(notification.key);
                }

                isEmpty = false;
                // The emptied list stays in the map, so later notifications for the package are
                // added to it.
                notifications.clear();
                cancelNotifications(notificationKeys);
            }

            if (!isEmpty) {
                return;
            }

        } else {
            java.util.List<ReadableNotification> notifications = pendingNotifications.get(packageName);
            if (notifications != null && notifications.size() != 0) {
                java.util.List<String> notificationKeys = new ArrayList<>();

                int textIndex = 2;
                for (ReadableNotification notification : notifications) {
                    String displayName = appLabelResolver.getLabelForPackage(notification.packageName);
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = notification.title;
                    }

                    ttsSpeaker.speak(String.format("从%s发来的通知：%s", displayName, formatNotificationText(notification)), Integer.toString(textIndex));
                    textIndex++;
                    notificationKeys.add(notification.key);
                }

                notifications.clear();
                cancelNotifications(notificationKeys);
                return;
            }
        }

        ttsSpeaker.speak("没有新的通知", "2");
    }

    /**
     * Replaces any pending listen prompt with one due in 1.5 s; the handler re-arms it every 1.5 s
     * until resultReady is true.
     */
    private void scheduleListeningPrompt() {
        handler.removeMessages(VOICE_LISTEN_TIMEOUT);
        handler.sendEmptyMessageDelayed(VOICE_LISTEN_TIMEOUT, 1500);
    }

    /**
     * Removes every pending message and posted runnable on the main handler, not only the listen
     * prompt.
     */
    private void cancelTimers() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the prompt-sound preference as a number. 1 picks one start sound; 0, any other number
     * or an unparsable value picks the other.
     */
    private int getPromptSoundResId() {
        String promptSound = PreferenceManager.getDefaultSharedPreferences(voiceCommandService).getString("setting_promptsound", "0");
        int promptSoundId = 0;

        try {
            promptSoundId = Integer.parseInt(promptSound);
        } catch (NumberFormatException ex) {
        }

        switch (promptSoundId) {
            case 1:
                return R.raw.start2;
            case 0: // fall through
            default:
                return R.raw.start3;
        }
    }

    /**
     * Must run once before start. The dictionary feeds the user lookup and the ContactDirectory,
     * and the parser needs those plus the app index. The recognizer needs the parser, so the order
     * of these steps matters. Bus registration is posted to the main looper.
     */
    public void init() {
        ttsSpeaker = new TextToSpeaker(voiceCommandService);
        ttsSpeaker.setEngine(appData.setting.ttsEngine);

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case VOICE_LISTEN_TIMEOUT:
                        // Plays the in-progress sound and re-arms itself while no result has
                        // arrived. A 4 s wait plays it at 1.5 s and at 3 s; once resultReady is
                        // true the chain stops.
                        if (!resultReady) {
                            playRawResource(R.raw.inprogress);
                            handler.removeMessages(VOICE_LISTEN_TIMEOUT);
                            handler.sendEmptyMessageDelayed(VOICE_LISTEN_TIMEOUT, 1500);
                        }
                        break;
                }
            }
        };

        appLabelResolver = new InstalledAppIndex(voiceCommandService);
        appLabelResolver.refresh();

        contactIndex = AssistantUtils.loadDictionary(voiceCommandService);
        appData.user.setupLookup(contactIndex);
        contactLookup = new ContactDirectory(voiceCommandService, contactIndex);
        contactLookup.loadContacts();

        commandParser = new VoiceCommandParser(appData.user, appLabelResolver, contactLookup, voiceCommandService);
        commandParser.reloadHotwordList();
        commandParser.registerReceivers();

        voiceRecognizer = new VoiceRecognizer(voiceCommandService, commandParser, appData, recognitionCallback);
        utteranceEvent = new UtteranceCompletedEvent();
        voiceCapture = new VoiceCaptureSession(voiceCommandService, captureCallback, 3000, 60000);

        new Handler(Looper.getMainLooper()).post(() -> eventBus.register(VoiceSession.this));

        permissionManager = PermissionManager.getInstance(voiceCommandService);
    }

    /**
     * The message of the repeating listen prompt, armed by scheduleListeningPrompt.
     */
    private static final int VOICE_LISTEN_TIMEOUT = 1;

    /**
     * Rechecks the TTS language only for the one engine package named here, and at most once per
     * 15 minutes (900000 ms). A stored time of 0 counts as never checked. With the last check 10
     * minutes ago nothing happens; after 16 minutes the time is stored and the language rechecked.
     */
    private void checkGoogleTts() {
        if (appData.setting.ttsEngine != null) {
            if (!"com.google.android.tts".equals(appData.setting.ttsEngine)) { // Not google tts
                return;
            }

            long lastCheckAt = AssistantUtils.getLongPreference(voiceCommandService, "PREF_KEY_CHECK_GOOGLE_TTS");
            if (lastCheckAt == 0 || System.currentTimeMillis() - lastCheckAt > 15 * 60 * 1000) {
                AssistantUtils.putLongPreference(voiceCommandService, "PREF_KEY_CHECK_GOOGLE_TTS", System.currentTimeMillis());
                ttsSpeaker.recheckLanguage();
            }
        }

    }

    private void stopScoIfConnected() {
        if (scoConnected) {
            stopSco();
        }
    }

    private void abandonAudioFocusIfHeld() {
        if (audioFocusHeld) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioFocusHeld = false;
        }
    }

    /**
     * Asks the SCO manager to turn off and blocks until its callback clears scoOffPending and
     * scoConnected, the task is cancelled, or 30 s pass.
     */
    private void stopSco() {
        scoOffPending = true;
        scoController.turnOffSco(() -> {
            scoOffPending = false;
            scoConnected = false;
            AssistantLog.debug(TAG, "Sco turned off");
        });

        try {
            long timeoutAt = System.currentTimeMillis();
            final long SCO_OFF_TIMEOUT = 30000;
            timeoutAt += SCO_OFF_TIMEOUT;
            while (scoOffPending && !sessionTask.isCancelled()) {
                if (System.currentTimeMillis() > timeoutAt) {
                    throw new TimeoutException();
                }
                Thread.sleep(500);
            }
        } catch (Exception ex) {
            AssistantLog.logException(TAG, ex);
        }
    }

    /**
     * Polls for the callback's result for up to 30 s; a timeout or interrupt stops the recognizer.
     * All handler messages are then cleared, which ends the listen prompt. The returned result may
     * be null.
     */
    private RecognitionResult waitForRecognition() {
        long timeoutAt = System.currentTimeMillis();
        final long RECOGNITION_TIMEOUT = 30000;
        timeoutAt += RECOGNITION_TIMEOUT;

        try {
            while (!resultReady && !sessionTask.isCancelled()) {
                if (System.currentTimeMillis() > timeoutAt) {
                    throw new TimeoutException();
                }
                Thread.sleep(500);
            }

        } catch (Exception ex) {
            AssistantLog.logException(TAG, ex);
            voiceRecognizer.stop();
        }

        cancelTimers();

        return recognitionResult;
    }

    /**
     * Same 500 ms poll and 30 s limit for the SCO-on callback; a timeout is only logged, and the
     * caller goes on.
     */
    private void waitForScoReady() {
        long timeout = System.currentTimeMillis();
        final long SCO_READY_TIMEOUT = 30000;
        timeout += SCO_READY_TIMEOUT;
        try {
            while (!scoReady && !sessionTask.isCancelled()) {
                if (System.currentTimeMillis() > timeout) {
                    throw new TimeoutException();
                }
                Thread.sleep(500);
            }
        } catch (Exception ex) {
            AssistantLog.logException(TAG, ex);
        }
    }

    /**
     * The total limit is 60 s + 10 s = 70 s. On timeout the capture is cancelled. The returned
     * path is the one set by captureCallback.
     */
    private String waitForCapturedAudio() {
        long timeoutAt = System.currentTimeMillis();
        final long RECORDING_TIMEOUT = 60000;
        timeoutAt += RECORDING_TIMEOUT;
        timeoutAt += 10000;
        try {
            while (!resultReady && !sessionTask.isCancelled()) {
                if (System.currentTimeMillis() > timeoutAt) {
                    throw new TimeoutException();
                }
                Thread.sleep(500);
            }
        } catch (Exception ex) {
            AssistantLog.logException(TAG, ex);
            voiceCapture.cancel();
        }

        cancelTimers();

        return capturedAudioPath;
    }

    /**
     * Matches a spoken answer against label and value pairs, trying transcripts in order and
     * stopping at the first match. That match's audio is uploaded and its wav name stored on the
     * result. Returns null when recognition failed or nothing matched, and the recording is then
     * deleted. The heard utterance is logged with intention 0 and the batch posted.
     */
    public ParsedOptionResult matchOptionResult(RecognitionResult recognitionResult, java.util.List<Pair<String, String>> options) {
        int matchedIndex = -1;
        ParsedOptionResult parsedOptionResult = null;
        if (recognitionResult == null || !recognitionResult.getSuccess()) {
            AssistantLog.debug(TAG, "No voice results");
            playPromptAndWait(R.raw.stop2);
            AnalyticsReporter.trackEventWithAttribute("Speech Recognition", "Result", "No result");
        } else {
            matchedIndex = -1;
            for (int i = 0, size = recognitionResult.getTranscripts().size(); i < size; i++) {
                Transcript transcript = recognitionResult.getTranscripts().get(i);
                AssistantLog.verbose(TAG, String.format("Received results: %s (%f)", transcript.text, transcript.score));
                parsedOptionResult = commandParser.matchOption(transcript.text, options);
                if (parsedOptionResult == null) {
                    continue;
                }

                matchedIndex = i;
                String uploadFilename = uploadMatchedAudio(recognitionResult, matchedIndex);
                parsedOptionResult.setWavFilename(uploadFilename);
                break;
            }

            if (matchedIndex == -1) {
                AnalyticsReporter.trackEventWithAttribute("Speech Recognition", "Result", "No intent");
            }
        }

        if (matchedIndex == -1) {
            voiceRecognizer.deleteAudioFile();
        }

        // Build utterance event
        if (recognitionResult != null && recognitionResult.getSuccess()) {
            Utterance utterance = new Utterance(recognitionResult.getTranscripts(),
                    matchedIndex,
                    0);
            utteranceEvent.addUtterance(utterance);
        }

        if (utteranceEvent.hasUtterance()) {
            appData.addUtterance(utteranceEvent.getUtterances());
        }

        eventBus.post(utteranceEvent);
        utteranceEvent = new UtteranceCompletedEvent();

        return parsedOptionResult;
    }

    /**
     * Resets the shared result, speaks the question and waits for it to finish before recognition
     * starts. It then records the question as an utterance, arms the listen prompt and waits for
     * the answer.
     */
    public RecognitionResult speakAndRecognize(String text, SessionTask sessionTask) {
        resultReady = false;
        recognitionResult = null;
        ttsSpeaker.speakAndWait(text, "1", sessionTask);
        utteranceEvent.addUtterance(new Utterance(text));
        voiceRecognizer.start();
        scheduleListeningPrompt();
        return waitForRecognition();
    }

    /**
     * Runs the whole session on the thread-pool executor. Every exit goes through finishSession,
     * which closes SCO, releases focus, saves data and posts the completion event.
     */
    public class SessionTask extends AsyncTask<VoiceSessionContext, Void, Void> {
        @Override
        protected Void doInBackground(VoiceSessionContext... params) {
            checkGoogleTts();
            VoiceSessionContext context = params[0];

            // Without granted focus the session ends at once.
            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return finishSession();
            }

            audioFocusHeld = true;
            // Brings up the activity in UI-only mode when it is not visible; a failure to start it
            // is logged and the session continues.
            if (!voiceCommandService.isUiVisible()) {
                try {
                    Intent uiIntent = new Intent(voiceCommandService, VoiceCommandActivity.class);
                    uiIntent.setAction("LAUNCH_UI_ONLY");
                    uiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    voiceCommandService.startActivity(uiIntent);
                } catch (Exception ex) {
                    AssistantLog.logException(TAG, ex);
                }
            }

            utteranceEvent.clearUtterance();

            RecognitionResult recognitionResult = null;
            // An intent already in the context skips listening and only opens SCO to speak its
            // prompt. Otherwise the session listens, greeting with the prompt if one is given.
            if (context.hasIntent()) {
                turnOnScoAndSpeak(context.getPromptText(), this);
            } else {
                recognitionResult = startListening(context.hasPrompt() ? context.getPromptText() : null);
            }

            // The sessionTask field is this task once start has assigned it, so this checks
            // whether the running task was cancelled.
            if (sessionTask.isCancelled()) { return finishSession(); }

            if (recognitionResult != null) {
                handleRecognitionResult(context, recognitionResult);
            }

            executeIntent(context, this);

            // SCO is closed before the reply is spoken.
            stopScoIfConnected();

            if (sessionTask.isCancelled()) { return finishSession(); }

            if (!TextUtils.isEmpty(context.getReplyText())) {
                ttsSpeaker.speakAndWait(context.getReplyText(), "1", this);
            }

            readNotifications(context, this);
            abandonAudioFocusIfHeld();
            resumeMediaIfNeeded(context);

            voiceCommandService.scheduleRefresh();
            // Runs after focus is abandoned and scheduleRefresh, so launches, calls and
            // volume changes happen after the session's own audio.
            performIntentAction(context);

            return finishSession();
        }

        /**
         * Also called by start on the main thread when the task exists but is not running.
         */
        private Void finishSession() {
            stopScoIfConnected();
            abandonAudioFocusIfHeld();

            localDataStore.saveData();
            sessionActive = false;
            eventBus.post(new VoiceSessionCompletedEvent());
            voiceCommandService.clearResumePending();
            return null;
        }
    }

    /**
     * Stops any speech first. If a session is active, a running task is cancelled with interrupt,
     * which breaks its sleeps, and otherwise finishSession is called directly. Either way this
     * call starts nothing new; only when no session is active is a new task created and executed.
     */
    public void start(VoiceSessionContext context) {
        ttsSpeaker.stopSpeaking();

        if (sessionActive) {
            if (sessionTask.getStatus() == AsyncTask.Status.RUNNING) {
                sessionTask.cancel(true);
            } else {
                sessionTask.finishSession();
            }
            return;
        }

        sessionActive = true;
        sessionTask = new SessionTask();
        sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    public void setTtsEngine(String engine) {
        ttsSpeaker.setEngine(engine);
    }

    /**
     * Returns the captured audio file's path, or null on timeout or cancel; otherwise the upload
     * is queued under the path's last segment.
     */
    public String recordAudioReply(String text, SessionTask sessionTask) {
        // Shares resultReady with recognition, and both reset it before starting;
        // capturedAudioPath is cleared so a timeout returns null.
        resultReady = false;
        capturedAudioPath = null;
        ttsSpeaker.speakAndWait(text, "1", sessionTask);
        utteranceEvent.addUtterance(new Utterance(text));
        voiceCapture.start();
        scheduleListeningPrompt();
        String audioPath = waitForCapturedAudio();
        if (audioPath == null) {
            return null;
        }
        AssistantLog.verbose(TAG, String.format("Will upload audio file %s", audioPath));
        String audioFilename = new File(audioPath).getName();
        apiClient.queueAudioUpload(audioPath, audioFilename, true);
        return audioPath;
    }

    public void recheckLanguage() {
        ttsSpeaker.recheckLanguage();
    }

    public ContactDirectory getContactLookup() {
        return contactLookup;
    }

    /**
     * Releases the parser receivers, recognizer, capture and player; bus unregistration is posted
     * to the main looper, and any error there is logged.
     */
    public void destroy() {
        if (commandParser != null) {
            commandParser.unregisterReceivers();
        }

        if (voiceRecognizer != null) {
            voiceRecognizer.release();
        }

        if (voiceCapture != null) {
            voiceCapture.cancel();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                eventBus.unregister(VoiceSession.this);
            } catch (Exception ex) {
                AssistantLog.logException(TAG, ex);
            }
        });
    }

    public boolean isActive() { return sessionActive; }

    /**
     * Called by the bus on delivery; synchronized with readNotificationsFor on this object, so the
     * per-package lists change only under that lock.
     */
    @Keep
    @com.squareup.otto.Subscribe
    public synchronized void onNotificationEvent(NotificationEvent event) {
        if (event.notification == null) {
            return;
        }

        StatusBarNotification statusBarNotification = event.notification;
        AssistantLog.verbose(TAG, String.format("Got notification (%b) %d: %s %s from (%s)",
                event.posted,
                statusBarNotification.getId(),
                statusBarNotification.getKey(),
                statusBarNotification.getNotification().tickerText,
                statusBarNotification.getPackageName()));

        if (shouldIgnoreNotification(statusBarNotification)) {
            return;
        }

        // A posted notification with non-empty text is appended to its package's list, which is
        // created on first use, and a NewNotificationEvent announces it. One with empty text is
        // dropped. A removed notification deletes every queued entry with the same key.
        if (event.posted) {
            Bundle extras = statusBarNotification.getNotification().extras;
            String title = extras.getString(Notification.EXTRA_TITLE);
            CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!TextUtils.isEmpty(text)) {
                String packageName = statusBarNotification.getPackageName();
                java.util.List<ReadableNotification> earlierNotifications = pendingNotifications.get(packageName);
                if (earlierNotifications == null) {
                    earlierNotifications = new ArrayList<>();
                    pendingNotifications.put(packageName, earlierNotifications);
                }
                earlierNotifications.add(new ReadableNotification(statusBarNotification.getPackageName(),
                        statusBarNotification.getKey(), title, text.toString()));
                eventBus.post(new NewNotificationEvent(statusBarNotification.getPackageName()));
            }
        } else { // Removing notifications
            String packageName = statusBarNotification.getPackageName();
            java.util.List<ReadableNotification> earlierNotifications = pendingNotifications.get(packageName);
            if (earlierNotifications != null) {
                Iterator<ReadableNotification> iterator = earlierNotifications.iterator();
                while (iterator.hasNext()) {
                    ReadableNotification notification = iterator.next();
                    if (notification.key.equals(statusBarNotification.getKey())) {
                        iterator.remove();
                    }
                }
            }
        }
    }
}
