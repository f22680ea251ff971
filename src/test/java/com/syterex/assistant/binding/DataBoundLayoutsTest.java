/*
 * Checks that each data-bound layout inflates into the expected generated binding class and shows
 * its model's values as text. screen inflates a layout through DataBindingUtil under the app
 * theme, sets one binding variable and flushes pending bindings. row drives an adapter's create
 * and bind calls for one position, as a RecyclerView would. Both flatten the resulting view tree
 * into a string with texts, and contains asserts that each expected value occurs in it.
 */
package com.syterex.assistant.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.model.Card;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.Message;
import com.syterex.assistant.model.Transcript;
import com.syterex.assistant.model.User;
import com.syterex.assistant.model.Utterance;
import com.syterex.assistant.ui.AppAdapter;
import com.syterex.assistant.ui.AppInfoViewModel;
import com.syterex.assistant.ui.AppItem;
import com.syterex.assistant.ui.ArticleAdapter;
import com.syterex.assistant.ui.CallViewModel;
import com.syterex.assistant.ui.CardAdapter;
import com.syterex.assistant.ui.CommandViewModel;
import com.syterex.assistant.ui.ContactAdapter;
import com.syterex.assistant.ui.MessageAdapter;
import com.syterex.assistant.ui.MessageViewModel;
import com.syterex.assistant.ui.PhoneVerificationViewModel;
import com.syterex.assistant.ui.SettingItem;
import com.syterex.assistant.ui.UtteranceAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** Each data-bound screen inflates through DataBindingUtil, each list item through its adapter, and shows its model. */
@RunWith(RobolectricTestRunner.class)
public class DataBoundLayoutsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Inflation goes through this wrapper so theme attributes used by the layouts resolve against
     * R.style.AppTheme.
     */
    private final ContextThemeWrapper themed = new ContextThemeWrapper(app, R.style.AppTheme);

    /** Inflates a screen's layout through DataBindingUtil, binds the model and returns the texts it shows. */
    private String screen(int layout, Class<?> type, int variable, Object model) {
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(themed), layout, null, false);
        // Compares exact classes, so a layout that inflates into a differently named binding class
        // fails here.
        assertEquals(type, binding.getClass());
        binding.setVariable(variable, model);
        // Without this flush the bound values would be applied later, and texts would read the
        // views before the model reached them.
        binding.executePendingBindings();
        return texts(binding.getRoot());
    }

    /** Creates and binds the adapter's row at position, as a RecyclerView does, and returns its texts. */
    private String row(RecyclerView.Adapter adapter, int position, Class<?> type) {
        ViewGroup parent = new FrameLayout(themed);
        // getItemViewType picks the view type per position, so adapters with several row layouts
        // return different holders for different positions.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        // getBinding looks up the binding attached to the row's root. If the row was inflated
        // without data binding, it returns null and getClass fails the test.
        assertEquals(type, DataBindingUtil.getBinding(holder.itemView).getClass());
        return texts(holder.itemView);
    }

    /**
     * Depth-first walk that emits each TextView's text followed by "|", in child order. Views that
     * are neither TextView nor ViewGroup add nothing, and a TextView's own children are not
     * visited. Example: a group holding TextViews "Li" and "13800000001" gives "Li|13800000001|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder s = new StringBuilder();
        // Because the instanceof test sits in the loop condition, the loop ends at once for leaf
        // views and the cast only runs on a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /**
     * Uses substring matching only, so a value also passes when it is part of a longer text; for
     * example, "2" matches inside "12".
     */
    private static void contains(String shown, String... values) {
        for (String value : values) assertTrue(value + " not in " + shown, shown.contains(value));
    }

    @Test
    public void screensShowTheirModels() {
        AppInfoViewModel about = new AppInfoViewModel(app, null);
        about.setVersionName("2.5.1");
        contains(screen(R.layout.activity_about, AppInfoBinding.class, BR.viewModel, about), "2.5.1");

        CommandViewModel command = new CommandViewModel(null);
        command.setKeyword("小明");
        command.setLabel("13800000001");
        contains(screen(R.layout.activity_addfriend, CredentialsBinding.class, BR.viewModel, command), "小明", "13800000001");

        Contact contact = new Contact("+86-13800000001", "小明");
        contains(screen(R.layout.activity_managefriend, ContactDetailBinding.class, BR.contact, contact),
                "小明", "+86-13800000001");

        CallViewModel call = new CallViewModel(null, contact);
        call.setConnected(true);
        call.setElapsedSeconds(65);
        // 65 elapsed seconds is 1 minute 5 seconds, so the connected call screen is expected to
        // show it as "01:05", each part two digits.
        contains(screen(R.layout.activity_message, MessageListBinding.class, BR.viewModel, call), "01:05");

        SettingItem setting = new SettingItem();
        setting.setText("已添加");
        setting.setEnabled(true);
        contains(screen(R.layout.activity_receive_text, ProgressBinding.class, BR.viewModel, setting), "已添加");

        PhoneVerificationViewModel signIn = new PhoneVerificationViewModel();
        signIn.setPhoneNumber("13800000001");
        signIn.setName("Li");
        contains(screen(R.layout.activity_signin, SignInBinding.class, BR.viewModel, signIn), "13800000001", "Li");

        User user = new User();
        user.setUserId("+86-13800000001");
        user.setSecurityToken("token");
        user.setName("Li");
        contains(screen(R.layout.fragment_account, UserBinding.class, BR.user, user), "Li", "+86-13800000001");

        Article article = new Article("h1", 1000L, 0, false, "http://127.0.0.1/a", "标题", "正文", "d", "作者", null);
        // The article screen only has to inflate into ArticleBinding and bind without failing; its
        // text is not checked.
        screen(R.layout.activity_article_detail, ArticleBinding.class, BR.article, article);
    }

    @Test
    public void listItemsShowTheirModels() {
        AppItem app = new AppItem("Chat", "com.example.chat", null);
        contains(row(new AppAdapter(Collections.singletonList(app)), 0, CheckRowBinding.class), "Chat");

        Article article = new Article("h1", 1000L, 0, false, "http://127.0.0.1/a", "标题", "正文", "d", "作者", null);
        contains(row(new ArticleAdapter(Collections.singletonList(article)), 0, ArticleItemBinding.class), "标题", "作者");

        Card card = new Card("打电话", "打电话给小明", null);
        contains(row(new CardAdapter(Collections.singletonList(card)), 0, CardBinding.class), "打电话", "打电话给小明");

        Contact contact = new Contact("+86-13800000001", "小明");
        contact.setUnHeardMessageCount(2);
        // The unheard count set to 2 must appear somewhere in the contact row's text.
        contains(row(new ContactAdapter(Collections.singletonList(contact)), 0, ContactBinding.class), "小明", "2");

        Message right = new Message("m1.amr", 0, 1000L, true);
        right.setTranscript("你好");
        Message left = new Message("m2.amr", 0, 2000L, false);
        left.setTranscript("再见");
        // Entries 0 and 2 wrap the same Message built with last argument true, and entry 1 wraps
        // one built with false. Rows 0 and 1 are expected to use different binding classes; entry
        // 2 is never bound here.
        MessageAdapter messages = new MessageAdapter(Arrays.asList(new MessageViewModel(right, null),
                new MessageViewModel(left, null), new MessageViewModel(right, null)));
        contains(row(messages, 0, MessageBinding.class), "你好");
        contains(row(messages, 1, MessageItemLeftBinding.class), "再见");

        // Position 0 uses the single-string Utterance constructor and position 1 the
        // transcript-list one. Each is expected to get its own binding class.
        UtteranceAdapter utterances = new UtteranceAdapter(Arrays.asList(new Utterance("好的"),
                new Utterance(Collections.singletonList(new Transcript("打电话给小明", 1f)), 0, 0)));
        contains(row(utterances, 0, UtteranceListBinding.class), "好的");
        contains(row(utterances, 1, UtteranceTextBinding.class), "打电话给小明");
    }
}
