package com.syterex.assistant;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.syterex.assistant.databinding.ActivityAboutBinding;
import com.syterex.assistant.databinding.ActivityArticleDetailBinding;
import com.syterex.assistant.databinding.ActivityBatteryAirpodsMaxBinding;
import com.syterex.assistant.databinding.ActivityBatteryBinding;
import com.syterex.assistant.databinding.ActivityBatteryFlatAirpodsMaxBinding;
import com.syterex.assistant.databinding.ActivityBatteryFlatBinding;
import com.syterex.assistant.databinding.ActivityChatBindingImpl;
import com.syterex.assistant.databinding.ActivityEarbudBinding;
import com.syterex.assistant.databinding.ActivityPurchaseTrackerBinding;
import com.syterex.assistant.databinding.ActivityReceiveTextBinding;
import com.syterex.assistant.databinding.ActivitySigninBinding;
import com.syterex.assistant.databinding.ActivityTrackerBinding;
import com.syterex.assistant.databinding.AppItemBinding;
import com.syterex.assistant.databinding.ArticleItemBinding;
import com.syterex.assistant.databinding.CardHelpCommandsBinding;
import com.syterex.assistant.databinding.CommandItemActionBinding;
import com.syterex.assistant.databinding.CommandItemBinding;
import com.syterex.assistant.databinding.CommandItemHintcardBinding;
import com.syterex.assistant.databinding.CommandItemLeftBinding;
import com.syterex.assistant.databinding.FragmentAccountBinding;
import com.syterex.assistant.databinding.FragmentArticleBinding;
import com.syterex.assistant.databinding.LogItemBinding;
import com.syterex.assistant.databinding.MessageItemBinding;
import com.syterex.assistant.databinding.MessageItemLeftBinding;
import com.syterex.assistant.databinding.PlaybackControlBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps layout resource ids and root view tags to the binding classes for this module's layouts.
 * Adding a layout needs a constant, an INTERNAL_LAYOUT_ID_LOOKUP entry, a switch case and an sKeys
 * entry, all kept in step.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Internal ids run densely from 1 to 25. 0 is never used because SparseIntArray.get returns 0
   * for a missing key, and 0 is read as "not a layout of this module".
   */
  private static final int LAYOUT_ACTIVITYABOUT = 1;

  private static final int LAYOUT_ACTIVITYARTICLEDETAIL = 2;

  private static final int LAYOUT_ACTIVITYBATTERY = 3;

  private static final int LAYOUT_ACTIVITYBATTERYAIRPODSMAX = 4;

  private static final int LAYOUT_ACTIVITYBATTERYFLAT = 5;

  private static final int LAYOUT_ACTIVITYBATTERYFLATAIRPODSMAX = 6;

  private static final int LAYOUT_ACTIVITYCHAT = 7;

  private static final int LAYOUT_ACTIVITYEARBUD = 8;

  private static final int LAYOUT_ACTIVITYPURCHASETRACKER = 9;

  private static final int LAYOUT_ACTIVITYRECEIVETEXT = 10;

  private static final int LAYOUT_ACTIVITYSIGNIN = 11;

  private static final int LAYOUT_ACTIVITYTRACKER = 12;

  private static final int LAYOUT_APPITEM = 13;

  private static final int LAYOUT_ARTICLEITEM = 14;

  private static final int LAYOUT_CARDHELPCOMMANDS = 15;

  private static final int LAYOUT_COMMANDITEM = 16;

  private static final int LAYOUT_COMMANDITEMACTION = 17;

  private static final int LAYOUT_COMMANDITEMHINTCARD = 18;

  private static final int LAYOUT_COMMANDITEMLEFT = 19;

  private static final int LAYOUT_FRAGMENTACCOUNT = 20;

  private static final int LAYOUT_FRAGMENTARTICLE = 21;

  private static final int LAYOUT_LOGITEM = 22;

  private static final int LAYOUT_MESSAGEITEM = 23;

  private static final int LAYOUT_MESSAGEITEMLEFT = 24;

  private static final int LAYOUT_PLAYBACKCONTROL = 25;

  /**
   * Capacity 25 matches the number of entries put below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(25);

  static {
    // Keys are R.layout ids and values are the internal constants above. Each R.layout id appears
    // once.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_about, LAYOUT_ACTIVITYABOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_article_detail, LAYOUT_ACTIVITYARTICLEDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_battery, LAYOUT_ACTIVITYBATTERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_battery_airpods_max, LAYOUT_ACTIVITYBATTERYAIRPODSMAX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_battery_flat, LAYOUT_ACTIVITYBATTERYFLAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_battery_flat_airpods_max, LAYOUT_ACTIVITYBATTERYFLATAIRPODSMAX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_chat, LAYOUT_ACTIVITYCHAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_earbud, LAYOUT_ACTIVITYEARBUD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_purchase_tracker, LAYOUT_ACTIVITYPURCHASETRACKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_receive_text, LAYOUT_ACTIVITYRECEIVETEXT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_signin, LAYOUT_ACTIVITYSIGNIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_tracker, LAYOUT_ACTIVITYTRACKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.app_item, LAYOUT_APPITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.article_item, LAYOUT_ARTICLEITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.card_help_commands, LAYOUT_CARDHELPCOMMANDS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.command_item, LAYOUT_COMMANDITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.command_item_action, LAYOUT_COMMANDITEMACTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.command_item_hintcard, LAYOUT_COMMANDITEMHINTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.command_item_left, LAYOUT_COMMANDITEMLEFT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_account, LAYOUT_FRAGMENTACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_article, LAYOUT_FRAGMENTARTICLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.log_item, LAYOUT_LOGITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.message_item, LAYOUT_MESSAGEITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.message_item_left, LAYOUT_MESSAGEITEMLEFT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.playback_control, LAYOUT_PLAYBACKCONTROL);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A result of 0 means the id is unknown here, so the tag is never read.
    if(localizedLayoutId > 0) {
      // The tag is read only after the id is known, so views from other modules are never required
      // to have one.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case accepts only its own "layout/<name>_0" string and returns a new binding or
      // throws. Execution only reaches the final return for unknown ids.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYABOUT: {
          if("layout/activity_about_0".equals(tag)) {
            return new ActivityAboutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_about is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYARTICLEDETAIL: {
          if("layout/activity_article_detail_0".equals(tag)) {
            return new ActivityArticleDetailBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_article_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBATTERY: {
          if("layout/activity_battery_0".equals(tag)) {
            return new ActivityBatteryBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_battery is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBATTERYAIRPODSMAX: {
          if("layout/activity_battery_airpods_max_0".equals(tag)) {
            return new ActivityBatteryAirpodsMaxBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_battery_airpods_max is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBATTERYFLAT: {
          if("layout/activity_battery_flat_0".equals(tag)) {
            return new ActivityBatteryFlatBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_battery_flat is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBATTERYFLATAIRPODSMAX: {
          if("layout/activity_battery_flat_airpods_max_0".equals(tag)) {
            return new ActivityBatteryFlatAirpodsMaxBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_battery_flat_airpods_max is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCHAT: {
          if("layout/activity_chat_0".equals(tag)) {
            // Only activity_chat constructs a class ending in Impl. All other cases construct the
            // binding class named in the imports.
            return new ActivityChatBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_chat is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYEARBUD: {
          if("layout/activity_earbud_0".equals(tag)) {
            return new ActivityEarbudBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_earbud is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPURCHASETRACKER: {
          if("layout/activity_purchase_tracker_0".equals(tag)) {
            return new ActivityPurchaseTrackerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_purchase_tracker is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYRECEIVETEXT: {
          if("layout/activity_receive_text_0".equals(tag)) {
            return new ActivityReceiveTextBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_receive_text is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSIGNIN: {
          if("layout/activity_signin_0".equals(tag)) {
            return new ActivitySigninBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_signin is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTRACKER: {
          if("layout/activity_tracker_0".equals(tag)) {
            return new ActivityTrackerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_tracker is invalid. Received: " + tag);
        }
        case  LAYOUT_APPITEM: {
          if("layout/app_item_0".equals(tag)) {
            return new AppItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for app_item is invalid. Received: " + tag);
        }
        case  LAYOUT_ARTICLEITEM: {
          if("layout/article_item_0".equals(tag)) {
            return new ArticleItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for article_item is invalid. Received: " + tag);
        }
        case  LAYOUT_CARDHELPCOMMANDS: {
          if("layout/card_help_commands_0".equals(tag)) {
            return new CardHelpCommandsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for card_help_commands is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMANDITEM: {
          if("layout/command_item_0".equals(tag)) {
            return new CommandItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for command_item is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMANDITEMACTION: {
          if("layout/command_item_action_0".equals(tag)) {
            return new CommandItemActionBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for command_item_action is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMANDITEMHINTCARD: {
          if("layout/command_item_hintcard_0".equals(tag)) {
            return new CommandItemHintcardBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for command_item_hintcard is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMANDITEMLEFT: {
          if("layout/command_item_left_0".equals(tag)) {
            return new CommandItemLeftBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for command_item_left is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTACCOUNT: {
          if("layout/fragment_account_0".equals(tag)) {
            return new FragmentAccountBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_account is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTARTICLE: {
          if("layout/fragment_article_0".equals(tag)) {
            return new FragmentArticleBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_article is invalid. Received: " + tag);
        }
        case  LAYOUT_LOGITEM: {
          if("layout/log_item_0".equals(tag)) {
            return new LogItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for log_item is invalid. Received: " + tag);
        }
        case  LAYOUT_MESSAGEITEM: {
          if("layout/message_item_0".equals(tag)) {
            return new MessageItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for message_item is invalid. Received: " + tag);
        }
        case  LAYOUT_MESSAGEITEMLEFT: {
          if("layout/message_item_left_0".equals(tag)) {
            return new MessageItemLeftBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for message_item_left is invalid. Received: " + tag);
        }
        case  LAYOUT_PLAYBACKCONTROL: {
          if("layout/playback_control_0".equals(tag)) {
            return new PlaybackControlBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for playback_control is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is inspected. Any other views in the array are not looked at.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The first access to InnerLayoutIdLookup triggers its class initialisation, so the map is
    // filled only when getLayoutId is first called.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Holder class, so the tag map is built lazily on first use and not when DataBinderMapperImpl
   * loads.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Keys must equal the tag strings compared in getDataBinder. A mismatch makes getLayoutId
     * return 0 for that layout.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(25);

    static {
      sKeys.put("layout/activity_about_0", R.layout.activity_about);
      sKeys.put("layout/activity_article_detail_0", R.layout.activity_article_detail);
      sKeys.put("layout/activity_battery_0", R.layout.activity_battery);
      sKeys.put("layout/activity_battery_airpods_max_0", R.layout.activity_battery_airpods_max);
      sKeys.put("layout/activity_battery_flat_0", R.layout.activity_battery_flat);
      sKeys.put("layout/activity_battery_flat_airpods_max_0", R.layout.activity_battery_flat_airpods_max);
      sKeys.put("layout/activity_chat_0", R.layout.activity_chat);
      sKeys.put("layout/activity_earbud_0", R.layout.activity_earbud);
      sKeys.put("layout/activity_purchase_tracker_0", R.layout.activity_purchase_tracker);
      sKeys.put("layout/activity_receive_text_0", R.layout.activity_receive_text);
      sKeys.put("layout/activity_signin_0", R.layout.activity_signin);
      sKeys.put("layout/activity_tracker_0", R.layout.activity_tracker);
      sKeys.put("layout/app_item_0", R.layout.app_item);
      sKeys.put("layout/article_item_0", R.layout.article_item);
      sKeys.put("layout/card_help_commands_0", R.layout.card_help_commands);
      sKeys.put("layout/command_item_0", R.layout.command_item);
      sKeys.put("layout/command_item_action_0", R.layout.command_item_action);
      sKeys.put("layout/command_item_hintcard_0", R.layout.command_item_hintcard);
      sKeys.put("layout/command_item_left_0", R.layout.command_item_left);
      sKeys.put("layout/fragment_account_0", R.layout.fragment_account);
      sKeys.put("layout/fragment_article_0", R.layout.fragment_article);
      sKeys.put("layout/log_item_0", R.layout.log_item);
      sKeys.put("layout/message_item_0", R.layout.message_item);
      sKeys.put("layout/message_item_left_0", R.layout.message_item_left);
      sKeys.put("layout/playback_control_0", R.layout.playback_control);
    }
  }
}
