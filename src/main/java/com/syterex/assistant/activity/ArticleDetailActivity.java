/*
 * Shows one stored article, chosen by the hashId extra, as HTML in a WebView, with menu actions to
 * open, play, delete, share and toggle played. The service is bound on each resume and released on
 * pause. Once the service is bound, loadArticle fetches the article from the local data store,
 * watches its played and localFile properties, and renders the title, date, author and paragraphs
 * with numbered image references into html_template. Scrolling and tapping switch the WebView's
 * immersive fullscreen flags, and the fullscreen field tracks which state is applied.
 */
package com.syterex.assistant.activity;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ToggleButton;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.binding.ArticleBinding;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.model.FilteredView;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.CategoryKeys;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleDetailActivity extends MediaControlActivity {

  private static final String TAG = AssistantLog.tagFor(ArticleDetailActivity.class);
  /**
   * Matches references such as [3]; group 1 holds the digits used as the key into the article's
   * image map.
   */
  private static final Pattern IMAGE_REF_PATTERN = Pattern.compile("\\[(\\d+)\\]");

  private WebView webView;
  private ToggleButton playedToggle;
  /**
   * True only while updatePlayState sets the toggle itself, so that programmatic change is not
   * handled as a user tap.
   */
  private boolean ignoreCheckChange;
  private Menu menu;

  private ServiceBinding serviceBinder;
  private String articleHashId;

  private VoiceCommandService voiceService;
  private AppData appData;
  private Article article;
  private ArticleBinding binding;
  private boolean orderByAsc;

  /**
   * Added to the article in loadArticle and removed in onPause, so a changed played or localFile
   * value refreshes the menu while the screen is active.
   */
  private Observable.OnPropertyChangedCallback propertyChangedCallback =
      new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
          // binding property ids that affect the play state
          if (propertyId == BR.played || propertyId == BR.localFile) {
            updatePlayState();
          }
        }
      };

  private boolean fullscreen = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.binding = DataBindingUtil.setContentView(this, R.layout.activity_article_detail);

    Bundle arguments = getIntent().getExtras();
    if (arguments != null) {
      // Without extras, articleHashId stays null and loadArticle returns without rendering
      // anything.
      this.articleHashId = arguments.getString("hashId");
      this.orderByAsc = arguments.getBoolean("orderByAsc");
    }

    setTitle("");

    // set web view
    this.webView = binding.webView;

    this.webView.setOnScrollChangeListener(
        (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
          // Any downward scroll hides the system bars; an upward scroll, or one where scrollY is
          // unchanged (for example a purely sideways scroll), shows them again.
          if (scrollY > oldScrollY) {
            // Scrolling down
            enterFullscreen();
          } else {
            // Scrolling up
            exitFullscreen();
          }
        });

    this.webView.setOnTouchListener(
        (v, event) -> {
          if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!fullscreen) {
              enterFullscreen();
            } else {
              exitFullscreen();
            }
          }
          // Returning false leaves the touch unconsumed, so the WebView still scrolls and handles
          // taps.
          return false;
        });

    webView.setWebViewClient(
        new WebViewClient() {
          @Override
          public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            AssistantLog.error(TAG, error);
          }
        });

    // These layout flags keep the content laid out as if the bars were hidden, so toggling the
    // bars later does not resize the page.
    final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    this.webView.setSystemUiVisibility(this.webView.getSystemUiVisibility() | flags);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.article_detail, menu);

    this.menu = menu;
    MenuItem item = menu.findItem(R.id.action_toggleplayedunplayed);
    View actionView = item.getActionView();
    // The played toggle is the action view of the menu item, so it exists only after the menu is
    // inflated.
    this.playedToggle = (ToggleButton) actionView.findViewById(R.id.toggleMarkPlayUnplayed);

    this.playedToggle.setOnCheckedChangeListener(
        (button, isChecked) -> {
          // A user tap flips the played flag and closes the screen.
          if (!this.ignoreCheckChange) {
            this.article.setPlayed(!this.article.getPlayed());
            finish();
          }
        });

    // The menu may be created after or before the article loads; updatePlayState needs both, so it
    // is called from here and from loadArticle.
    updatePlayState();

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_browser:
      {
        AssistantUtils.openUri(this, this.article.getUrl());
        return true;
      }
      case R.id.action_play:
      {
        playArticle();
        return true;
      }
      case R.id.action_delete:
      {
        // Remove the article.
        this.appData.user.deleteArticle(this.articleHashId);
        finish();
        return true;
      }
      case R.id.action_share:
      {
        // Share the article URL
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, this.article.getUrl());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getText(R.string.share)));
        return true;
      }
      case R.id.action_report:
      {
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    AssistantLog.verbose(TAG, "onPause");
    super.onPause();

    // serviceBinder is created in onResume, so each pause unbinds the binding made by the matching
    // resume.
    this.serviceBinder.unbind();

    if (this.article != null) {
      this.article.removeOnPropertyChangedCallback(propertyChangedCallback);
    }
  }

  @Override
  protected void onResume() {
    AssistantLog.verbose(TAG, "onResume");
    super.onResume();

    // A new binding is made on every resume, and its callback reloads and re-renders the article
    // each time the service connects.
    this.serviceBinder =
        new ServiceBinding(
            this,
            (service) -> {
              voiceService = service;
              loadArticle();
            });

    this.serviceBinder.bind();
  }

  private void enterFullscreen() {
    if (fullscreen) {
      return;
    }

    final int flags =
        View.SYSTEM_UI_FLAG_IMMERSIVE
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    this.webView.setSystemUiVisibility(this.webView.getSystemUiVisibility() | flags);

    // The guard above means this is reached only when fullscreen was false, so it always sets it
    // to true.
    fullscreen = !fullscreen;
  }

  private void exitFullscreen() {
    if (!fullscreen) {
      return;
    }

    final int flags =
        View.SYSTEM_UI_FLAG_IMMERSIVE
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    int uiOptions = this.webView.getSystemUiVisibility();

    // Clears only the three hide flags and keeps the layout flags set in onCreate.
    uiOptions &= ~flags;

    this.webView.setSystemUiVisibility(uiOptions);

    fullscreen = !fullscreen;
  }

  private void playArticle() {
    // Playback starts only for an article that has a local file and is not yet played.
    if (this.article.getLocalFile() != null) {
      if (this.article.getPlayed()) {
        return;
      }

      // The playlist is a filtered view over all of the user's articles, ordered by the same
      // orderByAsc value the opening screen passed in.
      FilteredView<Article> view =
          new FilteredView<>(appData.user.getArticles(), this.orderByAsc, false, true, true);
      this.voiceService.setGenre("Articles", view);
      // The media id names this article within the "Articles" genre that was just registered with
      // setGenre.
      String mediaId = CategoryKeys.encode(this.articleHashId, "__BY_GENRE__", "Articles");
      MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
      // getMediaController returns null when no controller is attached to this activity, and then
      // nothing is played.
      if (mediaController != null) {
        mediaController.getTransportControls().playFromMediaId(mediaId, null);
      }
    }
  }

  private void loadArticle() {
    if (this.articleHashId == null) {
      return;
    }

    this.appData = this.voiceService.getLocalDataStore().getData();

    this.article = this.appData.user.getArticle(this.articleHashId);
    this.article.addOnPropertyChangedCallback(this.propertyChangedCallback);
    this.binding.setVariable(BR.article, this.article);

    updatePlayState();

    this.webView.getSettings();

    Map<Integer, String> images = this.article.getImageMap();
    StringBuilder contentSb = new StringBuilder();
    // Each line of the content becomes its own <p> paragraph.
    String[] contents = this.article.getContent().split("\\n");
    for(String content : contents) {
      // Encoded before matching; htmlEncode leaves brackets and digits unchanged, so references
      // such as [2] still match afterwards.
      content = TextUtils.htmlEncode(content);
      if (images != null) {
        Matcher matcher = IMAGE_REF_PATTERN.matcher(content);
        while (matcher.find()) {
          int imageId = Integer.parseInt(matcher.group(1));
          String url = images.get(imageId);
          if (url != null) {
            url = TextUtils.htmlEncode(url);
          }

          // Example: the line "See [2]" with the map {2: "a.png"} becomes "See <img
          // class='center-fit' src='a.png' />", and replace changes every occurrence of that
          // reference in the line.
          content = content.replace("[" + matcher.group(1) + "]", String.format("<img class='center-fit' src='%s' />", url));
        }
      }

      contentSb.append(String.format("<p>%s</p>", content));
    }

    // Fills the placeholders in the html_template string; a null title, date or author becomes
    // empty text.
    String htmlCode =
        this.getString(R.string.html_template)
            .replace("[title]", this.article.getTitle() == null ? "" : TextUtils.htmlEncode(this.article.getTitle()))
            .replace("[date]", this.article.getDate() == null ? "" : TextUtils.htmlEncode(this.article.getDate()))
            .replace("[author]", this.article.getAuthor() == null ? "" : TextUtils.htmlEncode(this.article.getAuthor()))
            .replace("[content]", contentSb.toString());
    // With a base URL the data is not read as a URL, so '#' and '%' in the page stay as they are.
    this.webView.loadDataWithBaseURL(null, htmlCode, "text/html; charset=utf-8", "UTF-8", null);
  }

  private void updatePlayState() {
    if (this.menu != null && this.playedToggle != null && this.article != null) {
      MenuItem item = this.menu.findItem(R.id.action_play);

      // The play action is shown only when the article has a local file and is not yet played.
      item.setVisible(
          this.article.getLocalFile() != null ? !this.article.getPlayed() : false);

      // The guard flag keeps the setChecked call below from running the toggle's listener, which
      // would flip played and close the screen.
      this.ignoreCheckChange = true;
      // Checked means unplayed, the inverse of the article's played flag.
      this.playedToggle.setChecked(!this.article.getPlayed());
      this.ignoreCheckChange = false;
    }
  }
}
