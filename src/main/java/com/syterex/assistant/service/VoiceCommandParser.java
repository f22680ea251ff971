/*
 * Turns one recognized Chinese voice command into an intention, data and reply text on a
 * VoiceSessionContext. It does this by trying a fixed chain of regex and prefix parsers in
 * parseVoiceCommand until one claims the command. Parsers look names up in the user's contacts and
 * the phone book, and app labels in the installed-app index. It also serves a capped list of
 * recognition hints built from fixed command words, app labels and contact names. That list is
 * rebuilt on a background task when contacts or packages change, or once an hour has passed since
 * the last build. registerReceivers and unregisterReceivers are meant to be called as a pair
 * around the listening period.
 */
package com.syterex.assistant.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;

import com.syterex.assistant.activity.MusicDefaultAppDialogPreference;
import com.syterex.assistant.activity.PodcastDefaultAppDialogPreference;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.ParsedOptionResult;
import com.syterex.assistant.model.PhoneInfo;
import com.syterex.assistant.model.User;
import com.syterex.assistant.model.VoiceSessionContext;
import com.syterex.assistant.ui.AppItem;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.ChineseNumbers;
import com.syterex.assistant.utility.ContactDirectory;
import com.syterex.assistant.utility.ContactsObserver;
import com.syterex.assistant.utility.InstalledAppIndex;
import com.syterex.assistant.utility.ParsedDuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceCommandParser implements PhraseHintProvider {
    private static final String LOG_TAG = AssistantLog.tagFor(VoiceCommandParser.class);
    /**
     * Hint list returned by getHints. reloadHotwordList replaces it whole from a background
     * thread, so it is volatile to let readers on other threads see the new list.
     */
    private volatile List<String> hotwords;
    /**
     * Set before a reload task starts and cleared at the end of reloadHotwordList, so overlapping
     * change events start only one task at a time.
     */
    private volatile boolean reloading;
    /**
     * Wall-clock time of the last finished rebuild. It starts at 0, so the first getHints call
     * always starts a reload.
     */
    private long lastReloadTime;
    private User user;
    private InstalledAppIndex appRegistry;
    private ContactDirectory phoneBook;
    private Context appContext;
    private ContactsObserver contactObserver;
    /**
     * Any change under the contacts URI rebuilds the hints, because phone-book names are part of
     * them.
     */
    private ContactsObserver.ContactsChangeListener changeListener = (selfChange, uri) -> reloadHotwords();
    /**
     * Installing or removing a package changes the app labels that feed the hints, so both actions
     * start a rebuild.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                AssistantLog.debug(LOG_TAG, Intent.ACTION_SCREEN_OFF);
                reloadHotwords();
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                AssistantLog.debug(LOG_TAG, Intent.ACTION_SCREEN_ON);
                reloadHotwords();
            }
        }
    };

    /**
     * Creates the contacts observer on a main-looper handler, so its change callbacks, and the
     * AsyncTask they start, run on the main thread. Nothing is watched until registerReceivers is
     * called.
     */
    public VoiceCommandParser(User user, InstalledAppIndex appRegistry,
                              ContactDirectory phoneBook, Context appContext) {
        this.user = user;
        this.appRegistry = appRegistry;
        this.phoneBook = phoneBook;
        this.appContext = appContext;
        contactObserver = new ContactsObserver(new Handler(Looper.getMainLooper()),
                changeListener);
    }

    /**
     * Handles volume and playback phrases by prefix and returns false for anything else. It also
     * returns false for 跳, 倒 or 回 commands whose remainder holds no duration, so later parsers in
     * the chain still get those commands.
     */
    private boolean parseMediaControl(VoiceSessionContext context, String command) {
        String replyText;
        if (command.startsWith("大点声") || command.startsWith("大声点") ||
                command.startsWith("响点") || command.startsWith("响一点") ||
                command.startsWith("调大音量") || command.startsWith("声音大") ||
                command.startsWith("声大点") || command.startsWith("声响点")) {
            // Negative adjustment values mark relative steps: -1 for louder and -2 for quieter.
            // The 调音 branch instead stores an absolute percentage.
            context.setData("adjustment", -1);
            context.setIntention(VoiceSessionContext.ADJUST_VOLUME);
            replyText = "调大音量";
        } else if (command.startsWith("小点声") || command.startsWith("小声点") ||
                command.startsWith("轻点") || command.startsWith("轻一点") ||
                command.startsWith("调小音量") || command.startsWith("声音小") ||
                command.startsWith("声小点") || command.startsWith("声轻点")) {
            context.setData("adjustment", -2);
            context.setIntention(VoiceSessionContext.ADJUST_VOLUME);
            replyText = "调小音量";
        } else if (command.startsWith("调音") || command.startsWith("调声") || command.startsWith("调节音")) {
            // Drops a trailing % and uses ChineseNumbers to cut the command down to its number
            // part, which is then parsed as Chinese or Arabic numerals.
            String amountText = ChineseNumbers.trimLeading(
                    ChineseNumbers.trimTrailing(command, "%"), "^\\d|十|百|千|万|亿|一|二|两|三|四|五|六|七|八|九|零");
            long amount = ChineseNumbers.parseChineseNumber(amountText);
            // Only 1 to 100 is accepted: an amount of 50 stores adjustment 50 and replies
            // 调音量到百分之50. Anything else asks how many percent and sets success false, while the
            // intention is still set to volume adjustment.
            if (amount > 0 && amount <= 100) {
                context.setData("adjustment", (int) amount);
                context.setReplyText(String.format("调音量到百分之%d", amount));
            } else {
                context.setReplyText("请说调音量到百分之多少");
                context.setSuccess(false);
            }
            // This branch sets its own reply, so it returns here instead of falling through to the
            // shared setReplyText at the end.
            context.setIntention(VoiceSessionContext.ADJUST_VOLUME);
            return true;
        } else if (command.startsWith("暂停") || command.startsWith("停止") || command.startsWith("停下")) {
            context.setIntention(VoiceSessionContext.CONTROL_MEDIA);
            context.setData("key",
                    KeyEvent.KEYCODE_MEDIA_PAUSE);
            replyText = "停止播放";
        } else if (command.startsWith("开始") || command.startsWith("恢复") || command.startsWith("继续")) {
            context.setIntention(VoiceSessionContext.CONTROL_MEDIA);
            context.setData("key",
                    KeyEvent.KEYCODE_MEDIA_PLAY);
            replyText = "继续播放";
        } else if (command.startsWith("跳到下一个") || command.startsWith("下一个") ||
                command.startsWith("跳到下一曲") || command.startsWith("下一曲") ||
                command.startsWith("跳到下一首") || command.startsWith("下一首")) {
            context.setIntention(VoiceSessionContext.CONTROL_MEDIA);
            context.setData("key",
                    KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
            replyText = "跳到下一曲";
        } else if (command.startsWith("跳到上一个") || command.startsWith("上一个") ||
                command.startsWith("跳到上一曲") || command.startsWith("上一曲") ||
                command.startsWith("跳到上一首") || command.startsWith("上一首")) {
            context.setIntention(VoiceSessionContext.CONTROL_MEDIA);
            context.setData("key",
                    KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD);
            replyText = "跳到上一曲";
        } else if (command.startsWith("跳")) {
            String amountText = ChineseNumbers.trimLeading(command, "^\\d|十|百|千|万|亿|一|二|两|三|四|五|六|七|八|九|零");
            ParsedDuration parsedDuration = ChineseNumbers.parseDuration(amountText);
            if (parsedDuration.parsed) {
                context.setIntention(VoiceSessionContext.CONTROL_MEDIA);
                // The cap is 120 minutes, which is 7,200,000 ms. A longer jump is still claimed,
                // but with a failure reply and no key code.
                if (parsedDuration.millis > 120*60*1000) {
                    context.setReplyText("跳跃不能超过120分钟");
                    context.setSuccess(false);
                    return true;
                }
                context.setData("key", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                // The jump length goes in extra as milliseconds, alongside the fast-forward key
                // code.
                context.setData("extra", parsedDuration.millis);
                replyText = "跳跃" + parsedDuration.amount + parsedDuration.unit;
            } else {
                return false;
            }

        } else if (command.startsWith("倒") || command.startsWith("回")) {
            String amountText = ChineseNumbers.trimLeading(command, "^\\d|十|百|千|万|亿|一|二|两|三|四|五|六|七|八|九|零");
            ParsedDuration parsedDuration = ChineseNumbers.parseDuration(amountText);
            if (parsedDuration.parsed) {
                context.setIntention(VoiceSessionContext.CONTROL_MEDIA);
                if (parsedDuration.millis > 120*60*1000) {
                    context.setReplyText("回放不能超过120分钟");
                    context.setSuccess(false);
                    return true;
                }
                context.setData("key", KeyEvent.KEYCODE_MEDIA_REWIND);
                context.setData("extra", parsedDuration.millis);
                replyText = "回放" + parsedDuration.amount + parsedDuration.unit;
            } else {
                return false;
            }

        } else {
            return false;
        }

        context.setReplyText(replyText);
        return true;
    }

    /**
     * Claims any command that contains 几点 or 时间 anywhere in it.
     */
    private boolean parseTime(VoiceSessionContext context, String command) {
        if (Pattern.matches(".*(几点|时间).*", command)) {
            Pattern pattern = Pattern.compile(".*(几点|时间).*");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                context.setIntention(VoiceSessionContext.READ_TIME);
                return true;
            }
        }

        return false;
    }

    /**
     * Reads a name and 电话 or 手机 in either word order, as in 打电话给X or 给X打电话. The phone book is
     * tried first, then the user's contacts. In local mode an unknown name is still claimed with a
     * not-found reply; otherwise false lets later parsers try.
     */
    private boolean parseCall(VoiceSessionContext context, String command, boolean local) {
        String name = null;
        String type = null;
        if (Pattern.matches("打?(电话|手机)给(\\w+?)$", command)) {
            Pattern pattern = Pattern.compile("打?(电话|手机)给(\\w+?)$");
            Matcher matcher = pattern.matcher(command);

            if (matcher.find()) {
                name = matcher.group(2);
                type = matcher.group(1);
            }
        } else if (Pattern.matches("给?(\\w+?)(打|播|播打)(电话|手机)$", command)) {
            Pattern pattern = Pattern.compile("给?(\\w+?)(打|播|播打)(电话|手机)$");
            Matcher matcher = pattern.matcher(command);

            if (matcher.find()) {
                name = matcher.group(1);
                type = matcher.group(3);
            }
        }
        if (name != null) {
            if (type == null) {
                return false;
            }
            // For 手机 the first number slot is used when it is present; in every other case
            // singleNonNullValue picks the number.
            boolean isMobile = "手机".equals(type);
            PhoneInfo phoneInfo = phoneBook.lookupPhone(name);
            if (phoneInfo != null) {
                context.setIntention(VoiceSessionContext.CALL_PHONE);
                String[] phoneNumbers = phoneInfo.getPhoneNumbers();
                if (isMobile && phoneNumbers[0] != null) {
                    context.setData("targetPhone", phoneNumbers[0]);
                    context.setReplyText(String.format("打%s给%s", type, phoneInfo.getName()));
                } else {
                    String phoneNumber = ContactDirectory.singleNonNullValue(phoneNumbers);
                    if (phoneNumber != null) {
                        context.setData("targetPhone", phoneNumber);
                        context.setReplyText(String.format("打%s给%s", type, phoneInfo.getName()));
                    } else {
                        // With no single number, only the contact name is stored, with no
                        // targetPhone or reply text, and the command is still claimed as a call.
                        context.setData("name", phoneInfo.getName());
                    }
                }
                return true;
            } else {
                // Falls back to the assistant's own contact list, calling the stored cellphone and
                // naming the contact by its alias in the reply.
                Contact contact = user.getContact(name);
                if (contact != null) {
                    context.setIntention(VoiceSessionContext.CALL_PHONE);
                    context.setData("targetPhone", contact.getCellphone());
                    context.setReplyText("打电话给" + contact.getAlias());
                    return true;
                } else if (local) {
                    context.setIntention(VoiceSessionContext.CALL_PHONE);
                    context.setReplyText(String.format("找不到%s的电话号码", name));
                    context.setSuccess(false);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Needs 今天 followed somewhere later by 几号 or 星期几, so 明天几号 is not claimed here.
     */
    private boolean parseDate(VoiceSessionContext context, String command) {
        if (Pattern.matches(".*今天.*(几号|星期几).*", command)) {
            Pattern pattern = Pattern.compile(".*今天.*(几号|星期几).*");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                context.setIntention(VoiceSessionContext.READ_DATE);
                return true;
            }
        }

        return false;
    }

    /**
     * Four command shapes are tried in order. In every shape a name that is not in the user's
     * contacts rejects the command, and local is never consulted.
     */
    private boolean parseMessage(VoiceSessionContext context, String command, boolean local) {
        String targetName = null;
        String content = null;
        Contact contact = null;
        String name = null;
        // Shape 发短信给X说Y, where the name is the shortest run before 说. For example, 发短信给小明说晚点到
        // gives name 小明 and content 晚点到. Only this shape also accepts 快讯.
        if (Pattern.matches("^发?(快信|快线|快讯|短信|信息|消息)给(\\w+?)说(\\w+)$", command)) {
            Pattern pattern = Pattern.compile("^发?(快信|快线|快讯|短信|信息|消息)给(\\w+?)说(\\w+)$");
            Matcher matcher = pattern.matcher(command);

            if (matcher.find()) {
                name = matcher.group(2);
                content = matcher.group(3);
                contact = user.getContact(name);
                if (contact == null) {
                    return false;
                }
            }
        } else if (Pattern.matches("给?(\\w+?)发(快信|快线|短信|信息|消息)说(\\w+)$", command)) {
            Pattern pattern = Pattern.compile("给?(\\w+?)发(快信|快线|短信|信息|消息)说(\\w+)$");
            Matcher matcher = pattern.matcher(command);

            if (matcher.find()) {
                name = matcher.group(1);
                content = matcher.group(3);
                contact = user.getContact(name);
                if (contact == null) {
                    return false;
                }
            }
        } else if (Pattern.matches("给?(\\w+?)发(快信|快线|短信|信息|消息)(\\w*)$", command)) {
            Pattern pattern = Pattern.compile("给?(\\w+?)发(快信|快线|短信|信息|消息)(\\w*)$");
            Matcher matcher = pattern.matcher(command);

            if (matcher.find()) {
                name = matcher.group(1);
                content = matcher.group(3);
                contact = user.getContact(name);
                if (contact == null) {
                    return false;
                }
            }
        } else if (Pattern.matches("^发?(快信|快线|短信|信息|消息)给(\\w*)$", command)) {
            Pattern pattern = Pattern.compile("^发?(快信|快线|短信|信息|消息)给(\\w*)$");
            Matcher matcher = pattern.matcher(command);

            if (matcher.find()) {
                name = matcher.group(2);
                for (int i = 1; i <= Math.min(4, name.length()); i++) {
                    targetName = name.substring(0, i);
                    contact = user.getContact(targetName);
                    if (contact != null) {
                        break;
                    }
                }
                if (contact == null) {
                    return false;
                }
                content = name.substring(targetName.length());
            }
        } else {
            return false;
        }

        // startIndex records where the message text begins in the raw command, found with indexOf.
        if (!TextUtils.isEmpty(content)) {
            int startIndex = command.indexOf(content);
            context.setData("startIndex", startIndex);
        }
        context.setIntention(VoiceSessionContext.SEND_MESSAGE);
        context.setData("friendId", contact.getUserId());

        return true;
    }

    /**
     * Any command containing 天气 is claimed, and the date defaults to 今天.
     */
    private boolean parseWeather(VoiceSessionContext context, String command) {
        if (command.contains("天气")) {
            String date = "今天";
            context.setIntention(VoiceSessionContext.READ_WEATHER);
            // The greedy leading .* makes the group the last of 今天, 明天 or 后天 that still has 天气
            // after it, so 明天天气 gives 明天.
            if (Pattern.matches(".*(今天|明天|后天).*天气.*", command)) {
                Pattern pattern = Pattern.compile(".*(今天|明天|后天).*天气.*");
                Matcher matcher = pattern.matcher(command);
                if (matcher.find()) {
                    date = matcher.group(1);
                }
            }
            context.setData("date", date);
            return true;
        }

        return false;
    }

    /**
     * When a sender is named between 从 or 重 and 来 or 发, it must be a known contact, and its id is
     * stored. An unknown sender rejects the command. A plain question such as 有没有消息 matches the
     * second pattern and reads messages with no sender filter.
     */
    private boolean parseMessageQuery(VoiceSessionContext context, String command,
                                      boolean local) {
        if (Pattern.matches("\\w*(有|读|听)\\w*[从|重](\\w+?)(来|发)\\w*(快信|快线|信息|消息)", command)) {
            Pattern pattern = Pattern.compile("\\w*(有|读|听)\\w*[从|重](\\w+?)(来|发)\\w*(快信|快线|信息|消息)");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                String name = matcher.group(2);
                Contact contact = user.getContact(name);
                if (contact == null) {
                    return false;
                }
                context.setData("userId", contact.getUserId());
            }
        } else if (!Pattern.matches("\\w*(有|读|听)\\w*(快信|快线|信息|消息)", command)) {
            return false;
        }
        context.setIntention(VoiceSessionContext.READ_MESSAGE);

        return true;
    }

    /**
     * Each pair maps a spoken word to the string true or false. 不 is the only negative entry and
     * sits last, so it decides only when every positive word is absent or preceded by 不. A new
     * list is built on each call.
     */
    public static List<Pair<String, String>> buildYesNoOptions() {
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(new Pair<>("是", "true"));
        list.add(new Pair<>("回", "true"));
        list.add(new Pair<>("想", "true"));
        list.add(new Pair<>("听", "true"));
        list.add(new Pair<>("好", "true"));
        list.add(new Pair<>("行", "true"));
        list.add(new Pair<>("可以", "true"));
        list.add(new Pair<>("继续", "true"));
        list.add(new Pair<>("接听", "true"));
        list.add(new Pair<>("播放", "true"));
        list.add(new Pair<>("不", "false"));

        return list;
    }

    /**
     * Last in the chain because it claims almost any command that has 到 or 去 followed by text. For
     * example, 导航到北京 gives the destination 北京.
     */
    private boolean parseNavigation(VoiceSessionContext context, String command) {
        if (Pattern.matches("\\w*(到|去)(.*)$", command)) {
            Pattern pattern = Pattern.compile("\\w*(到|去)(.*)$");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                String address = matcher.group(2);
                // A bare 去 or 到 at the end leaves an empty destination, so the command is not
                // claimed.
                if (TextUtils.isEmpty(address)) {
                    return false;
                }
                context.setIntention(VoiceSessionContext.NAVIGATE_PLACE);
                context.setData("destination", address);
                return true;
            }
        }

        return false;
    }

    /**
     * In the named-app form, the text between 从 or 重 and 来 or 发 is looked up as an app label, so
     * 读一下从短信来的通知 looks up 短信. A command of at most six characters that ends in 通知 reads all
     * notifications.
     */
    private boolean parseNotification(VoiceSessionContext context, String command,
                                      boolean local) {
        if (Pattern.matches("\\w*[从|重](\\w+?)(来|发)\\w*通知$", command)) {
            Pattern pattern = Pattern.compile("\\w*[从|重](\\w+?)(来|发)\\w*通知$");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                context.setIntention(VoiceSessionContext.READ_NOTIFICATION);
                String packageLabel = matcher.group(1);
                AssistantLog.debug(LOG_TAG, "Looking for package: " + packageLabel);
                String appName = appRegistry.findLabel(packageLabel);
                if (appName != null) {
                    String replyText = String.format("朗读一下从%s来的通知", appName);
                    context.setReplyText(replyText);
                    String packageName = appRegistry.getPackageForLabel(appName);
                    context.setData("packageName", packageName);
                    return true;
                } else if (local) {
                    context.setReplyText("找不到" + packageLabel);
                    context.setSuccess(false);
                    return true;
                }
            }
        } else if (command.length() <= 6 && command.endsWith("通知")) {
            context.setIntention(VoiceSessionContext.READ_NOTIFICATION);
            context.setReplyText("朗读一下通知");
            return true;
        }

        return false;
    }

    /**
     * Holds the yes/no answers plus 始终, which comes after them. For 始终可以, matchOption therefore
     * finds 可以 first and returns true, not always.
     */
    public static List<Pair<String, String>> buildAllOptions() {
        List<Pair<String, String>> list = buildYesNoOptions();
        list.add(new Pair<>("始终", "always"));
        return list;
    }

    /**
     * Matches an exact phrase only, such as 放音乐. A package saved under the music shortcut
     * preference is used as is. Without one, the first entry of the music picker's list is used,
     * and an empty list is claimed with a reply asking the user to install a music app.
     */
    private boolean parseMusic(VoiceSessionContext context, String command) {
        if (Pattern.matches("(打开|播放|放|听)音乐", command)) {
            Pattern pattern = Pattern.compile("(打开|播放|放|听)音乐");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                context.setIntention(VoiceSessionContext.OPEN_APP);
                final String SETTING_APP_KEY = "setting_app_shortcut_music";
                String defaultPackageName = AssistantUtils.getStringPreference(appContext, SETTING_APP_KEY, null);
                String actionReply, packageName = defaultPackageName;
                if (defaultPackageName == null) {
                    MusicDefaultAppDialogPreference dialog = new MusicDefaultAppDialogPreference(appContext);
                    List<AppItem> items = dialog.getItems();
                    if (items.size() == 0) {
                        context.setReplyText("没有找到音乐应用，请安装音乐应用");
                        context.setSuccess(false);
                        return true;
                    }
                    packageName = items.get(0).getAppName();
                    actionReply = String.format("用%s播放音乐", items.get(0).getPackageName());
                } else {
                    actionReply = "播放音乐";
                }
                context.setReplyText(actionReply);
                context.setData("packageName", packageName);
                return true;
            }
        }

        return false;
    }

    /**
     * Splits commands such as 打开地图搜索公园 into the app label 地图 and the query 公园. It runs before
     * parseOpenApp, so an 打开 command followed by a search verb and text searches inside the app
     * instead of only opening it.
     */
    private boolean parseAppSearch(VoiceSessionContext context, String command, boolean local) {
        if (Pattern.matches("^(在|打开)?(\\w{2,})(里面|里)?(放|播放|搜索|打开)(\\w+)$", command)) {
            Pattern pattern = Pattern.compile("^(在|打开)?(\\w{2,})(里面|里)?(放|播放|搜索|打开)(\\w+)$");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                String packageLabel = matcher.group(2);
                String trackName = matcher.group(5);
                AssistantLog.debug(LOG_TAG, String.format("Search %s in package: (%s)", trackName, packageLabel));
                String appName = appRegistry.findLabel(packageLabel);
                if (appName != null) {
                    AssistantLog.debug(LOG_TAG, String.format("Opening (%s) and searching '%s'", appName, trackName));
                    context.setIntention(VoiceSessionContext.OPEN_APP);
                    String replyText = String.format("在%s搜索%s", appName, trackName);
                    context.setReplyText(replyText);
                    context.setData("appLabel", appName);
                    context.setData("query", trackName);
                    context.setSkipResume(true);
                    return true;
                } else if (local) {
                    context.setIntention(VoiceSessionContext.OPEN_APP);
                    context.setReplyText("找不到" + packageLabel);
                    context.setSuccess(false);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Follows the same flow as parseMusic for the exact command 听书, using the podcast shortcut
     * preference and the podcast picker's list.
     */
    private boolean parsePodcast(VoiceSessionContext context, String command) {
        if (Pattern.matches("听书", command)) {
            Pattern pattern = Pattern.compile("听书");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                context.setIntention(VoiceSessionContext.OPEN_APP);
                final String SETTING_APP_KEY = "setting_app_shortcut_podcast";
                String defaultPackageName = AssistantUtils.getStringPreference(appContext, SETTING_APP_KEY, null);
                String actionReply, packageName = defaultPackageName;
                if (defaultPackageName == null) {
                    PodcastDefaultAppDialogPreference dialog = new PodcastDefaultAppDialogPreference(appContext);
                    List<AppItem> items = dialog.getItems();
                    if (items.size() == 0) {
                        context.setReplyText("没有找到听书应用，请安装听书应用");
                        context.setSuccess(false);
                        return true;
                    }
                    packageName = items.get(0).getAppName();
                    actionReply = String.format("用%s听书", items.get(0).getPackageName());
                } else {
                    actionReply = "听书";
                }
                context.setReplyText(actionReply);
                context.setData("packageName", packageName);
                return true;
            }
        }

        return false;
    }

    /**
     * Both prefixes are two characters long, so cutting by the length of 打开 also removes 播放. A
     * bare 打开 or 播放 is claimed with a question asking what to open.
     */
    private boolean parseOpenApp(VoiceSessionContext context, String command, boolean local) {
        if (command.startsWith("打开") || command.startsWith("播放")) {
            context.setIntention(VoiceSessionContext.OPEN_APP);
            String packageLabel = command.substring("打开".length(), command.length());
            if (TextUtils.isEmpty(packageLabel)) {
                context.setReplyText("要打开什么东西？");
                context.setSuccess(false);
                return true;
            }
            AssistantLog.debug(LOG_TAG, "Looking for package: " + packageLabel);
            String appName = appRegistry.findLabel(packageLabel);
            if (appName != null) {
                AssistantLog.debug(LOG_TAG, String.format("Start Activity (%s)", appName));
                context.setReplyText("打开" + appName);
                context.setData("appLabel", appName);
                context.setSkipResume(true);
                return true;
            } else if (local) {
                context.setReplyText("找不到" + packageLabel);
                context.setSuccess(false);
                return true;
            }
        }

        return false;
    }

    /**
     * Starts at most one background rebuild at a time; calls made while one is running are dropped
     * rather than queued.
     */
    private void reloadHotwords() {
        if (!reloading) {
            reloading = true;
            new HotwordReloadTask().execute();
        }
    }

    /**
     * Matches exact phrases only, for example 读文章 or 听文章.
     */
    private boolean parseArticle(VoiceSessionContext context, String command) {
        if (Pattern.matches("(读|朗读|播放|放|听)文章", command)) {
            Pattern pattern = Pattern.compile("(读|朗读|播放|放|听)文章");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                context.setIntention(VoiceSessionContext.READ_ARTICLE);
                context.setReplyText("朗读文章");
                context.setSkipResume(true);
                return true;
            }
        }

        return false;
    }

    /**
     * 不要听 is checked first, so a command that contains both 不要听 and 删除 marks the item as played
     * rather than deleting it.
     */
    private boolean parseListenAction(VoiceSessionContext context, String command) {
        String action;

        if (Pattern.matches(".*(不要听).*", command)) {
            Pattern pattern = Pattern.compile(".*(不要听).*");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                context.setIntention(VoiceSessionContext.MARK_MEDIA);
                action = "markAsPlayed";
            } else {
                return false;
            }
        } else if (Pattern.matches(".*(删了|删除).*", command)) {
            Pattern pattern = Pattern.compile(".*(删了|删除).*");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                context.setIntention(VoiceSessionContext.MARK_MEDIA);
                action = "delete";
            } else {
                return false;
            }
        } else {
            return false;
        }

        context.setData("action", action);
        context.setSkipResume(true);

        return true;
    }

    /**
     * The first yes/no entry found in the command, and not after a 不, decides the reply, so the
     * list order in buildYesNoOptions matters. When no entry is found, the reply is false.
     */
    private void parseOptionReply(VoiceSessionContext context, String command) {
        // A fresh list on each call, so the 始终 entry that buildAllOptions appends never enters
        // yes/no parsing.
        List<Pair<String, String>> options = buildYesNoOptions();
        // Stays false when no word matches, so an answer such as 嗯 stores false.
        Boolean reply = false;
        for (int i = 0; i < options.size(); i++) {
            Pair<String, String> pair = options.get(i);

            if (containsOption(command, pair.first)) {
                reply = pair.second.equals("true");
                break;
            }
        }

        context.setData("reply", reply);
    }

    /**
     * Whether the command holds the option with no 不 before it. In 不想 or 不想听 the 想 and 听
     * are negated, so they do not match and the 不 entry decides.
     */
    private static boolean containsOption(String command, String option) {
        int index = command.indexOf(option);
        return index >= 0 && !command.substring(0, index).contains("不");
    }

    /**
     * Returns the first listed option found without a preceding 不, with the index just past its
     * first occurrence, or null when none matches. For 可以的 with the yes/no list, 可以 is found at 0
     * and the index is 2.
     */
    public ParsedOptionResult matchOption(String command, List<Pair<String, String>> options) {
        for (int i = 0; i < options.size(); i++) {
            Pair<String, String> pair = options.get(i);

            if (containsOption(command, pair.first)) {
                int currentIndex = command.indexOf(pair.first);
                currentIndex += pair.first.length();

                return new ParsedOptionResult(pair.first, pair.second, command, currentIndex);
            }
        }

        return null;
    }

    @Override
    public List<String> getHints() {
        // Rebuilds when the last build is over an hour old, which is 3,600,000 ms. The current
        // list is returned right away while the rebuild runs in the background.
        if (System.currentTimeMillis() - lastReloadTime > 60 * 60 * 1000) {
            reloadHotwords();
        }
        return hotwords;
    }

    /**
     * A pending prompt turns every command into a yes/no answer, which is always claimed.
     * Otherwise the parsers run in this order and the first to return true wins: message queries
     * come before calls and messages, app search before plain app opening, and navigation last.
     * localMode lets the call, notification, app-search and open-app parsers claim an unresolved
     * name with a not-found reply.
     */
    public boolean parseVoiceCommand(VoiceSessionContext context, String command,
                                     boolean localMode) {
        if (context.getPromptText() != null) {
            parseOptionReply(context, command);
            return true;
        } else if (parseMessageQuery(context, command, localMode)) {
            return true;
        } else if (parseCall(context, command, localMode)) {
            return true;
        } else if (parseMessage(context, command, localMode)) {
            return true;
        } else if (parseNotification(context, command, localMode)) {
            return true;
        } else if (parseMediaControl(context, command)) {
            return true;
        } else if (parseMusic(context, command)) {
            return true;
        } else if (parsePodcast(context, command)) {
            return true;
        } else if (parseAppSearch(context, command, localMode)) {
            return true;
        } else if (parseOpenApp(context, command, localMode)) {
            return true;
        } else if (parseTime(context, command)) {
            return true;
        } else if (parseDate(context, command)) {
            return true;
        } else if (parseWeather(context, command)) {
            return true;
        } else if (parseArticle(context, command)) {
            return true;
        } else if (parseListenAction(context, command)) {
            return true;
        } else if (parseNavigation(context, command)) {
            return true;
        }

        return false;
    }

    /**
     * Watches the contacts table, including descendant URIs, and the package added and removed
     * broadcasts. Those broadcasts carry a package: data URI, so the filter needs the package
     * scheme to receive them.
     */
    public void registerReceivers() {
        appContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, contactObserver);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        appContext.registerReceiver(packageReceiver, intentFilter);
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, so this
     * must follow registerReceivers.
     */
    public void unregisterReceivers() {
        appContext.getContentResolver().unregisterContentObserver(contactObserver);
        appContext.unregisterReceiver(packageReceiver);
    }

    /**
     * Builds the hint list from 34 fixed command words, then up to 100 suggested app labels, then
     * contact aliases and phone-book names, capped at 500 entries. It runs on the background task
     * and ends by clearing reloading and stamping lastReloadTime.
     */
    public void reloadHotwordList() {
        HashSet<String> highPrioritySet = new HashSet<>();
        highPrioritySet.add("大圣");
        highPrioritySet.add("打开");
        highPrioritySet.add("播放");
        highPrioritySet.add("搜索");
        highPrioritySet.add("删除");
        highPrioritySet.add("通知");
        highPrioritySet.add("朗读");
        highPrioritySet.add("大点声");
        highPrioritySet.add("大声点");
        highPrioritySet.add("响一点");
        highPrioritySet.add("响点");
        highPrioritySet.add("声大点");
        highPrioritySet.add("声响点");
        highPrioritySet.add("小点声");
        highPrioritySet.add("小声点");
        highPrioritySet.add("轻一点");
        highPrioritySet.add("轻点");
        highPrioritySet.add("声小点");
        highPrioritySet.add("声轻点");
        highPrioritySet.add("听一下");
        highPrioritySet.add("接听");
        highPrioritySet.add("暂停");
        highPrioritySet.add("停止");
        highPrioritySet.add("继续");
        highPrioritySet.add("跳跃");
        highPrioritySet.add("回放");
        highPrioritySet.add("打电话");
        highPrioritySet.add("发快信");
        highPrioritySet.add("发信息");
        highPrioritySet.add("发短信");
        highPrioritySet.add("播客助手");
        highPrioritySet.add("放音乐");
        highPrioritySet.add("听书");
        highPrioritySet.add("听文章");

        // getSuggestedLabels(100) supplies the app labels, and a label equal to a fixed word is
        // kept only once.
        for (String label : appRegistry.getSuggestedLabels(100)) {
            if (!highPrioritySet.contains(label)) {
                highPrioritySet.add(label);
            }
        }

        // The 34 fixed words plus at most 100 labels leave room for at least 366 names.
        int limit = 500;
        HashSet<String> normalPrioritySet = new HashSet<>();

        // Aliases from the user's contacts and names from the phone book merge into one set,
        // keeping only those that containsIdeograph accepts; duplicates across the two sources
        // collapse.
        Collection<String> aliases = user.getContactAliases();
        for (String alias : aliases) {
            if (!normalPrioritySet.contains(alias) && AssistantUtils.containsIdeograph(alias)) {
                normalPrioritySet.add(alias);
            }
        }

        Collection<String> names = phoneBook.getNames();
        for (String name : names) {
            if (!normalPrioritySet.contains(name) && AssistantUtils.containsIdeograph(name)) {
                normalPrioritySet.add(name);
            }
        }

        boolean addedAllUserContacts = false;
        // If the names fit, all of them are added. Otherwise names of up to three characters go in
        // first until there are 500 entries, and longer names fill any room left. Because the sets
        // are hashed, which names make the cut follows no stable order.
        if (normalPrioritySet.size() > limit - highPrioritySet.size()) {
            // short names first, then longer ones while there is room
            for (String name : normalPrioritySet) {
                if (name.length() <= 3 && !highPrioritySet.contains(name)) {
                    highPrioritySet.add(name);
                }
                if (highPrioritySet.size() >= limit) {
                    // Set when the cap is reached during the short-name pass, so the long-name
                    // pass is skipped.
                    addedAllUserContacts = true;
                    break;
                }
            }
            if (!addedAllUserContacts) {
                for (String name : normalPrioritySet) {
                    if (name.length() > 3 && !highPrioritySet.contains(name)) {
                        highPrioritySet.add(name);
                    }
                    if (highPrioritySet.size() >= limit) {
                        break;
                    }
                }
            }
        } else {
            for (String name : normalPrioritySet) {
                if (!highPrioritySet.contains(name)) {
                    highPrioritySet.add(name);
                }
            }
        }

        // Trims to 500 in case the list passed the limit. Assigning a new list replaces the old
        // one in a single volatile write.
        if (highPrioritySet.size() > limit) {
            hotwords = new ArrayList<>(highPrioritySet).subList(0, limit);
        } else {
            hotwords = new ArrayList<>(highPrioritySet);
        }

        reloading = false;
        lastReloadTime = System.currentTimeMillis();
    }

    /**
     * Refreshes the app index and the phone book off the main thread before rebuilding, so the
     * hints reflect newly installed apps and edited contacts.
     */
    private class HotwordReloadTask extends AsyncTask<Void, Void, Void> {

        protected Void reloadAll(Void... params) {
            AssistantLog.verbose(LOG_TAG, "reloading");
            appRegistry.refresh();
            phoneBook.loadContacts();
            reloadHotwordList();
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only delegates, so the whole reload runs on the AsyncTask worker thread.
            return reloadAll(params);
        }
    }
}
