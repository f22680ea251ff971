/*
 * Maps each layout of this module to its generated binding class for the data binding runtime, and
 * maps root view tags back to layout ids. A layout resource id is first turned into a dense
 * internal id through INTERNAL_LAYOUT_ID_LOOKUP. The switch in getDataBinder then checks the root
 * view's tag and builds the matching binding. getLayoutId goes the other way, from tag to layout
 * id, through InnerLayoutIdLookup, and convertBrIdToString turns BR ids into their field names
 * through InnerBrLookup. All three tables are filled in static initializers and only read
 * afterwards, and collectDependencies returns one further mapper from the base adapters library.
 */
package com.syterex.assistant;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;

import com.syterex.assistant.binding.AppInfoBinding;
import com.syterex.assistant.binding.ArticleBinding;
import com.syterex.assistant.binding.ArticleItemBinding;
import com.syterex.assistant.binding.CardBinding;
import com.syterex.assistant.binding.CheckRowBinding;
import com.syterex.assistant.binding.ContactBinding;
import com.syterex.assistant.binding.ContactDetailBinding;
import com.syterex.assistant.binding.CredentialsBinding;
import com.syterex.assistant.binding.MessageBinding;
import com.syterex.assistant.binding.MessageItemLeftBinding;
import com.syterex.assistant.binding.MessageListBinding;
import com.syterex.assistant.binding.ProgressBinding;
import com.syterex.assistant.binding.SignInBinding;
import com.syterex.assistant.binding.UserBinding;
import com.syterex.assistant.binding.UtteranceListBinding;
import com.syterex.assistant.binding.UtteranceTextBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each of the 16 layouts appears in four places that must agree: an internal id constant, its
 * entry in INTERNAL_LAYOUT_ID_LOOKUP, a case in the single-view getDataBinder, and a tag entry in
 * InnerLayoutIdLookup. Adding or renaming a layout means changing all four, or it will either map
 * to null or throw on a tag mismatch.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Internal ids run densely from 1 to 16. 0 is never used because SparseIntArray.get returns 0
   * for a missing key, and 0 is read as "not a layout of this module".
   */
  private static final int LAYOUT_ACTIVITYABOUT = 1;

  private static final int LAYOUT_ACTIVITYADDFRIEND = 2;

  private static final int LAYOUT_ACTIVITYARTICLEDETAIL = 3;

  private static final int LAYOUT_ACTIVITYMANAGEFRIEND = 4;

  private static final int LAYOUT_ACTIVITYMESSAGE = 5;

  private static final int LAYOUT_ACTIVITYRECEIVETEXT = 6;

  private static final int LAYOUT_ACTIVITYSIGNIN = 7;

  private static final int LAYOUT_APPITEM = 8;

  private static final int LAYOUT_ARTICLEITEM = 9;

  private static final int LAYOUT_CARDHELPCOMMANDS = 10;

  private static final int LAYOUT_COMMANDITEM = 11;

  private static final int LAYOUT_COMMANDITEMLEFT = 12;

  private static final int LAYOUT_CONTACTITEM = 13;

  private static final int LAYOUT_FRAGMENTACCOUNT = 14;

  private static final int LAYOUT_MESSAGEITEM = 15;

  /**
   * The last internal id, 16, equals the entry count used to size both INTERNAL_LAYOUT_ID_LOOKUP
   * and InnerLayoutIdLookup.sKeys.
   */
  private static final int LAYOUT_MESSAGEITEMLEFT = 16;

  /**
   * Capacity 16 matches the number of entries put below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(16);

  static {
    // Keys are generated R.layout ids and values are the internal ids above. SparseIntArray keeps
    // its keys sorted, so the get in getDataBinder is a binary search over these 16 entries and
    // costs nothing to box.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_about, LAYOUT_ACTIVITYABOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_addfriend, LAYOUT_ACTIVITYADDFRIEND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_article_detail, LAYOUT_ACTIVITYARTICLEDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_managefriend, LAYOUT_ACTIVITYMANAGEFRIEND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_message, LAYOUT_ACTIVITYMESSAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_receive_text, LAYOUT_ACTIVITYRECEIVETEXT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_signin, LAYOUT_ACTIVITYSIGNIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.app_item, LAYOUT_APPITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.article_item, LAYOUT_ARTICLEITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.card_help_commands, LAYOUT_CARDHELPCOMMANDS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.command_item, LAYOUT_COMMANDITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.command_item_left, LAYOUT_COMMANDITEMLEFT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.contact_item, LAYOUT_CONTACTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_account, LAYOUT_FRAGMENTACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.message_item, LAYOUT_MESSAGEITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.message_item_left, LAYOUT_MESSAGEITEMLEFT);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // A new list and a new base adapters mapper are built on every call; capacity 1 matches the
    // single entry.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Resolves the binding in two steps: the layout id is translated to an internal id, and then the
   * root tag is checked against that layout's expected tag. For example, R.layout.app_item gives
   * 8, the case LAYOUT_APPITEM runs, and the tag "layout/app_item_0" yields a CheckRowBinding. Any
   * layout id not put in the static block gives 0 and falls through to null without the view being
   * touched.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Internal ids only run from 1 to 16, so a positive value is the same as "found".
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root has no tag fails at once with a RuntimeException, whereas an
      // unknown layout id only returns null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts exactly one tag, "layout/" plus the layout name plus "_0", and otherwise
      // throws IllegalArgumentException with the tag it received. A view inflated from one layout
      // but passed with another layout's id therefore fails here instead of getting the wrong
      // binding. Binding class names do not follow layout names: activity_about yields
      // AppInfoBinding, and command_item yields UtteranceTextBinding.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYABOUT: {
          if("layout/activity_about_0".equals(tag)) {
            return new AppInfoBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_about is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYADDFRIEND: {
          if("layout/activity_addfriend_0".equals(tag)) {
            return new CredentialsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_addfriend is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYARTICLEDETAIL: {
          if("layout/activity_article_detail_0".equals(tag)) {
            return new ArticleBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_article_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMANAGEFRIEND: {
          if("layout/activity_managefriend_0".equals(tag)) {
            return new ContactDetailBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_managefriend is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMESSAGE: {
          if("layout/activity_message_0".equals(tag)) {
            return new MessageListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_message is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYRECEIVETEXT: {
          if("layout/activity_receive_text_0".equals(tag)) {
            return new ProgressBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_receive_text is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSIGNIN: {
          if("layout/activity_signin_0".equals(tag)) {
            return new SignInBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_signin is invalid. Received: " + tag);
        }
        case  LAYOUT_APPITEM: {
          if("layout/app_item_0".equals(tag)) {
            return new CheckRowBinding(bindingComponent, view);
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
            return new CardBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for card_help_commands is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMANDITEM: {
          if("layout/command_item_0".equals(tag)) {
            return new UtteranceTextBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for command_item is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMANDITEMLEFT: {
          if("layout/command_item_left_0".equals(tag)) {
            return new UtteranceListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for command_item_left is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTACTITEM: {
          if("layout/contact_item_0".equals(tag)) {
            return new ContactBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for contact_item is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTACCOUNT: {
          if("layout/fragment_account_0".equals(tag)) {
            return new UserBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_account is invalid. Received: " + tag);
        }
        case  LAYOUT_MESSAGEITEM: {
          if("layout/message_item_0".equals(tag)) {
            return new MessageBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for message_item is invalid. Received: " + tag);
        }
        // The left variant has its own binding class, MessageItemLeftBinding, distinct from the
        // MessageBinding built for message_item.
        case  LAYOUT_MESSAGEITEMLEFT: {
          if("layout/message_item_left_0".equals(tag)) {
            return new MessageItemLeftBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for message_item_left is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from INTERNAL_LAYOUT_ID_LOOKUP, because every matched
    // case either returns or throws.
    return null;
  }

  /**
   * Multi-root overload. A null or empty array returns null. For a known layout id it still
   * demands a tag on views[0] and throws if it is missing, but no case builds a binding here, so
   * every call that does not throw returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverse of the tag check in getDataBinder: "layout/contact_item_0" gives
   * R.layout.contact_item. A null or unknown tag gives 0, matching the "no layout" value the
   * internal lookup uses.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null check must come before unboxing; without it an unknown tag would throw
    // NullPointerException when the Integer is auto-unboxed.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for a missing key, so an id not put in InnerBrLookup yields
    // null rather than an exception.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Holder class for the names of the BR ids, built on first use like InnerLayoutIdLookup.
   */
  private static class InnerBrLookup {
    /**
     * Capacity 53 matches the 53 names put below, _all included.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(53);

    static {
      // Each entry pairs a generated BR constant with the identical field name as a string, so
      // renaming a bindable property means changing both sides together.
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.alias, "alias");
      sKeys.put(BR.allowTextMessage, "allowTextMessage");
      sKeys.put(BR.appItem, "appItem");
      sKeys.put(BR.packageName, "packageName");
      sKeys.put(BR.article, "article");
      sKeys.put(BR.author, "author");
      sKeys.put(BR.card, "card");
      sKeys.put(BR.phoneNumber, "phoneNumber");
      sKeys.put(BR.countdownText, "countdownText");
      sKeys.put(BR.contact, "contact");
      sKeys.put(BR.countryCode, "countryCode");
      sKeys.put(BR.description, "description");
      sKeys.put(BR.downloaded, "downloaded");
      sKeys.put(BR.downloading, "downloading");
      sKeys.put(BR.duration, "duration");
      sKeys.put(BR.durationText, "durationText");
      sKeys.put(BR.submittable, "submittable");
      sKeys.put(BR.phoneValid, "phoneValid");
      sKeys.put(BR.filename, "filename");
      sKeys.put(BR.forceNotRegistered, "forceNotRegistered");
      sKeys.put(BR.heard, "heard");
      sKeys.put(BR.icon, "icon");
      sKeys.put(BR.iconResId, "iconResId");
      sKeys.put(BR.imageUri, "imageUri");
      sKeys.put(BR.imageUrl, "imageUrl");
      sKeys.put(BR.connected, "connected");
      sKeys.put(BR.loading, "loading");
      sKeys.put(BR.lastUpdateTime, "lastUpdateTime");
      sKeys.put(BR.lastname, "lastname");
      sKeys.put(BR.leftToRight, "leftToRight");
      sKeys.put(BR.localFile, "localFile");
      sKeys.put(BR.name, "name");
      sKeys.put(BR.played, "played");
      sKeys.put(BR.progress, "progress");
      sKeys.put(BR.relation, "relation");
      sKeys.put(BR.enabled, "enabled");
      sKeys.put(BR.countingDown, "countingDown");
      sKeys.put(BR.muted, "muted");
      sKeys.put(BR.settingEnabled, "settingEnabled");
      sKeys.put(BR.startIndex, "startIndex");
      sKeys.put(BR.text, "text");
      sKeys.put(BR.timestamp, "timestamp");
      sKeys.put(BR.title, "title");
      sKeys.put(BR.transcript, "transcript");
      sKeys.put(BR.type, "type");
      sKeys.put(BR.unHeardMessageCount, "unHeardMessageCount");
      sKeys.put(BR.url, "url");
      sKeys.put(BR.user, "user");
      sKeys.put(BR.utterance, "utterance");
      sKeys.put(BR.verificationCode, "verificationCode");
      sKeys.put(BR.versionName, "versionName");
      sKeys.put(BR.viewModel, "viewModel");
    }
  }

  /**
   * Tag-to-layout table read only by getLayoutId. Its 16 keys are exactly the tags the switch in
   * getDataBinder accepts, each paired with the layout id whose case checks that tag.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(16);

    static {
      sKeys.put("layout/activity_about_0", R.layout.activity_about);
      sKeys.put("layout/activity_addfriend_0", R.layout.activity_addfriend);
      sKeys.put("layout/activity_article_detail_0", R.layout.activity_article_detail);
      sKeys.put("layout/activity_managefriend_0", R.layout.activity_managefriend);
      sKeys.put("layout/activity_message_0", R.layout.activity_message);
      sKeys.put("layout/activity_receive_text_0", R.layout.activity_receive_text);
      sKeys.put("layout/activity_signin_0", R.layout.activity_signin);
      sKeys.put("layout/app_item_0", R.layout.app_item);
      sKeys.put("layout/article_item_0", R.layout.article_item);
      sKeys.put("layout/card_help_commands_0", R.layout.card_help_commands);
      sKeys.put("layout/command_item_0", R.layout.command_item);
      sKeys.put("layout/command_item_left_0", R.layout.command_item_left);
      sKeys.put("layout/contact_item_0", R.layout.contact_item);
      sKeys.put("layout/fragment_account_0", R.layout.fragment_account);
      sKeys.put("layout/message_item_0", R.layout.message_item);
      sKeys.put("layout/message_item_left_0", R.layout.message_item_left);
    }
  }
}
