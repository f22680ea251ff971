/*
 * Shows the signed-in user's articles as a selectable list with a playback card, and drives
 * playback through a media controller. Setup arrives over the event bus. When the service binds,
 * loadArticles builds two filtered views over the user's articles and the adapter. When the media
 * session connects, the controller's metadata and state fill the card. Menu items and a long-press
 * action mode change order, the played filter, played flags and deletions, and each change
 * rebuilds both views and notifies the adapter. Bus registration lasts from onResume to onPause,
 * and a single-thread scheduler updates the progress bar while playing.
 */
package com.syterex.assistant.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.databinding.Observable;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Keep;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.application.GlideApp;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.model.FilteredView;
import com.syterex.assistant.model.MediaListUpdatedEvent;
import com.syterex.assistant.model.MediaSessionConnectedEvent;
import com.syterex.assistant.model.PlaybackControlsEvent;
import com.syterex.assistant.model.ServiceBoundEvent;
import com.syterex.assistant.model.VoiceSynthesizeJobProgressEvent;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.ui.ArticleAdapter;
import com.syterex.assistant.ui.SelectableAdapter;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.CategoryKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Fields are filled in stages: views in onCreateView, the action bar in onViewCreated, the play
 * item in onCreateOptionsMenu, the service, views and adapter when the service binds, and the
 * controller when the session connects. Several handlers check for null because these steps can
 * come in different orders.
 */
public class ArticleFragment extends Fragment {

    private static final String logTag = AssistantLog.tagFor(ArticleFragment.class);
    /**
     * One background thread runs the progress updates. It is shut down in onDestroy, and after
     * that startProgressTimer schedules nothing.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Sort direction for both filtered views, also passed to the detail screen. It stays false
     * until the toggle is changed.
     */
    private boolean orderByAsc;
    private AppData appData;
    /**
     * When true, both views show only played articles. When false, they show only unplayed ones.
     */
    private boolean showPlayed;
    private VoiceCommandService voiceService;
    private FrameLayout jobProgressView;
    private LinearLayout askToSigninLayout;
    private Button signinButton;
    private RecyclerView articleList;
    private android.support.v7.view.ActionMode actionMode;
    private ActionBar actionBar;
    private LinearLayout startPage;
    private GridLayout startPageLayout;
    private Button startButton;
    private Button helpArticleButton;
    private ArticleAdapter articleAdapter;
    private FilteredView<Article> articleView;
    private FilteredView<Article> downloadedView;
    private ProgressBar progressBar;
    private TextToSpeech textToSpeech;
    private MenuItem playMenuItem;
    private CardView playbackControlCard;
    private TextView titleText;
    private TextView durationText;
    private ImageView albumArt;
    /**
     * Last art URI applied, so repeated metadata with the same URI does not reload the image.
     */
    private String albumArtUrl;
    private ImageView playPauseView;
    private ImageView skipPreviousView;
    private ImageView skipNextView;
    /**
     * Last state from the controller. The timer thread reads it to estimate the position.
     */
    private PlaybackStateCompat playbackState;
    private MediaControllerCompat mediaController;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Handle of the repeating progress task, kept so it can be cancelled before a new one starts.
     */
    private ScheduledFuture<?> progressTask;
    /**
     * Long-press handler, also reused by plain clicks while the action mode is open. The first
     * selection hides the action bar and starts a support action mode. Each call toggles one item.
     * When the count drops to zero the mode is finished, which clears the selection through
     * onDestroyActionMode. Otherwise the title shows the count and invalidate makes
     * onPrepareActionMode sync the mark toggle.
     */
    private SelectableAdapter.OnItemLongClickListener selectionListener = position -> {

        if (actionMode == null) {

            if (actionBar != null) {
                actionBar.hide();
            }

            // The host activity must be an AppCompatActivity, or this cast throws
            // ClassCastException.
            actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);

        }

        articleAdapter.toggleSelection(position);

        int count = articleAdapter.getSelectedCount();

        if (count == 0) {
            actionMode.finish();
        } else {

            actionMode.setTitle(String.format(
                    getString(R.string.number_of_selected),
                    count));

            actionMode.invalidate();

        }

    };

    /**
     * Registered when the session connects and removed in onPause. It forwards controller changes
     * to the two card update methods.
     */
    private final MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(android.support.v4.media.MediaMetadataCompat metadata) {
            if (metadata == null) {
                return;
            }
            updateMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updatePlaybackState(state);
        }

    };

    /**
     * Attached to the user's articles. A change to played or localFile can move an article into or
     * out of the filtered views, so both views are rebuilt and the play item is checked again.
     * Other properties are ignored.
     */
    private Observable.OnPropertyChangedCallback propertyChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {

            // data binding property ids
            if (propertyId == BR.played || propertyId == BR.localFile) {

                articleView.rebuild();
                downloadedView.rebuild();
                articleAdapter.notifyDataSetChanged();
                updateVisibility();

            }
        }
    };

    /**
     * Fills the playback card. Duration is in milliseconds: 185000 sets the bar maximum to 185000
     * and shows 185 seconds, formatted as 3:05. Art changes only when the icon URI differs from
     * the last one. An embedded bitmap takes priority over the URI, and with neither the image is
     * hidden.
     */
    private void updateMetadata(android.support.v4.media.MediaMetadataCompat metadata) {
        if (getActivity() == null) {
            AssistantLog.warn(logTag, "onMetadataChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (metadata == null) {
            return;
        }

        int duration = (int) metadata.getLong(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION);
        progressBar.setMax(duration);
        durationText.setText(DateUtils.formatElapsedTime(duration / 1000));
        titleText.setText(metadata.getDescription().getTitle());
        String artUrl = null;
        if (metadata.getDescription().getIconUri() != null) {
            artUrl = metadata.getDescription().getIconUri().toString();
        }
        // TextUtils.equals treats two nulls as equal, so a second metadata with no URI also
        // returns here.
        if (TextUtils.equals(artUrl, albumArtUrl)) {
            return;
        }
        albumArtUrl = artUrl;
        Bitmap art = metadata.getDescription().getIconBitmap();
        if (art != null) {
            albumArt.setVisibility(View.VISIBLE);
            albumArt.setImageBitmap(art);
        } else {
            if (albumArtUrl == null) {
                albumArt.setVisibility(View.GONE);
                return;
            }
            albumArt.setVisibility(View.VISIBLE);
            // Glide loads the URI into the view asynchronously and caches both the source and the
            // transformed image on disk.
            GlideApp.with(this)
                    .load(albumArtUrl)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(albumArt);
        }
    }

    /**
     * Stores the state for the timer, starts or stops the timer, and picks the icon. The play icon
     * shows only for paused, none and stopped. Playing, error and any other state, such as
     * buffering, show pause. The bar jumps to the reported position at once, before any timer
     * tick.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {

        Activity activity = getActivity();

        if (activity == null) {
            AssistantLog.warn(logTag, "onPlaybackStateChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (state == null) {
            return;
        }

        playbackState = state;

        boolean showPlayIcon;
        switch (state.getState()) {
            case android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING:
                // startProgressTimer cancels the earlier task first, so repeated playing updates
                // never run two tasks at once.
                startProgressTimer();
                showPlayIcon = false;
                break;
            case android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR:
                AssistantLog.error(logTag, "error playbackstate: ", state.getErrorMessage());
                showPlayIcon = false;
                break;
            case android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED:
            case android.support.v4.media.session.PlaybackStateCompat.STATE_NONE:
            case android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED:
                stopProgressTimer();
                showPlayIcon = true;
                break;
            default:
                showPlayIcon = false;
        }

        if (showPlayIcon) {
            playPauseView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(),
                    R.drawable.play_circle_outline_black));
        } else {
            playPauseView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(),
                    R.drawable.pause_circle_outline_black));
        }

        progressBar.setProgress((int) state.getPosition());

    }

    private void addArticleListener(Article article) {
        article.addOnPropertyChangedCallback(propertyChangedCallback);
    }

    private void removeArticleListener(Article article) {
        article.removeOnPropertyChangedCallback(propertyChangedCallback);
    }

    private void openHelp() {
        AssistantUtils.openUrl(getActivity(), "https://www.voiceapp.example/instruction");
    }

    /**
     * The first tick comes after 100 ms and later ones every 3 seconds, until the task is
     * cancelled.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        // Scheduling on a shut-down executor throws RejectedExecutionException, so this check
        // skips it after onDestroy.
        if (!scheduler.isShutdown()) {
            progressTask = scheduler.scheduleAtFixedRate(
                    () -> updateProgress(), 100, 3000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs on the scheduler thread. Example: a state reported at 10000 ms, last updated 3000 ms
     * ago at speed 1.0, sets the bar to 13000. A paused state uses the stored position as it is.
     */
    private void updateProgress() {
        if (playbackState == null) {
            return;
        }
        long currentPosition = playbackState.getPosition();
        if (playbackState.getState() != android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED) {
            // Unless paused, estimate the latest position from the time elapsed since the
            // last position update and the playback speed.
            long timeDelta = SystemClock.elapsedRealtime() -
                    playbackState.getLastPositionUpdateTime();
            currentPosition += (int) timeDelta * playbackState.getPlaybackSpeed();
        }
        progressBar.setProgress((int) currentPosition);
    }

    private void stopProgressTimer() {
        if (progressTask != null) {
            // cancel(false) lets a tick that is already running finish and drops the later ones.
            progressTask.cancel(false);
        }
    }

    /**
     * Runs on every service-bound event. A signed-out user sees only the sign-in prompt. A
     * signed-in user gets new views and a new adapter, click handlers, a listener on every
     * article, and then the start page logic.
     */
    private void loadArticles() {

        appData = voiceService.getLocalDataStore().getData();

        if (appData.user.getIsSignedIn()) {

            askToSigninLayout.setVisibility(View.GONE);

            // Both views wrap the same article list with the same played and unplayed filters and
            // differ only in the last constructor argument, which keeps downloaded articles only in
            // downloadedView. The adapter shows articleView, while play and the play menu item use
            // downloadedView.
            articleView = new FilteredView<>(appData.user.getArticles(),
                    orderByAsc,
                    showPlayed,
                    !showPlayed,
                    false);

            downloadedView = new FilteredView<>(appData.user.getArticles(),
                    orderByAsc,
                    showPlayed,
                    !showPlayed,
                    true);

            articleAdapter = new ArticleAdapter(articleView.getView());
            articleList.setAdapter(articleAdapter);

            // Outside selection mode, an article with empty content opens its URL, and any other
            // opens the detail screen by hash id with the current sort order. Inside selection
            // mode, a click toggles the item just like a long press.
            articleAdapter.setOnItemClickListener(position -> {
                if (actionMode == null) {
                    Article article = articleAdapter.getItem(position);
                    if (TextUtils.isEmpty(article.getContent())) {
                        AssistantUtils.openUri(getContext(), article.getUrl());
                    } else {
                        Intent intent = new Intent(getContext(), ArticleDetailActivity.class);
                        intent.putExtra("hashId", article.getHashId());
                        intent.putExtra("orderByAsc", orderByAsc);
                        startActivity(intent);
                    }
                } else {
                    selectionListener.onItemLongClick(position);
                }
            });

            articleAdapter.setOnItemLongClickListener(selectionListener);

            for (Article article : appData.user.getArticles()) {
                addArticleListener(article);
            }

            updateVisibility();

            refreshStartPage();

        } else {

            startPage.setVisibility(View.GONE);
            articleList.setVisibility(View.GONE);
            askToSigninLayout.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Until the start preference is set, only the start page is made visible. After it is set, an
     * empty article list keeps the start page but hides its start button, and a non-empty list
     * replaces the page. In both cases speech synthesis is then set up.
     */
    private void refreshStartPage() {

        if (!AssistantUtils.getBooleanPreference(
                getContext(),
                "PREF_KEY_START_USING_ARTICLE",
                false)) {

            startPage.setVisibility(View.VISIBLE);

        } else {

            if (appData.user.getArticles().size() == 0) {
                startPage.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
            } else {
                startPage.setVisibility(View.GONE);
                articleList.setVisibility(View.VISIBLE);
            }
            initTextToSpeech();
        }
    }

    /**
     * If AssistantUtils reports the engine installed, the service synthesizer starts at once.
     * Otherwise a temporary TextToSpeech instance lists the installed engines and is shut down
     * whatever the outcome. When the engine named here is found, the flag is recorded and the
     * synthesizer resumed. When it is not found, AppUpdater is asked to check the install.
     */
    private void initTextToSpeech() {
        if (AssistantUtils.isGoogleTtsInstalled(getContext())) {
            voiceService.startSynthesizer();
        } else {
            textToSpeech = new TextToSpeech(getContext(), status -> {
                if (status != TextToSpeech.ERROR) {
                    // check if google tts is installed
                    boolean isGoogleTtsInstalled = false;
                    for (TextToSpeech.EngineInfo engine : textToSpeech.getEngines()) {
                        if ("com.google.android.tts".equals(engine.name)) {
                            isGoogleTtsInstalled = true;
                            break;
                        }
                    }
                    textToSpeech.shutdown();
                    textToSpeech = null;
                    if (isGoogleTtsInstalled) {
                        // The flag write and the install check are posted to the main looper.
                        // resumeSynthesizer is called directly on the listener's thread.
                        new Handler(Looper.getMainLooper()).post(
                                () -> AssistantUtils.setGoogleTtsInstalled(
                                        getContext(),
                                        true));
                        voiceService.resumeSynthesizer();
                    } else {
                        new Handler(Looper.getMainLooper()).post(
                                () -> AppUpdater.checkTtsInstall(getActivity()));
                    }
                } else {
                    textToSpeech.shutdown();
                    textToSpeech = null;
                }
            });
        }
    }

    private void updateVisibility() {

        // Menu creation and service binding can happen in either order, so each part runs only
        // once its views exist. The play item appears only while unplayed articles are shown and
        // the downloaded view is non-empty.
        if (playMenuItem != null && downloadedView != null) {
            playMenuItem.setVisible(!showPlayed && downloadedView.getView().size() > 0);
        }

        if (jobProgressView != null && voiceService != null) {
            jobProgressView.setVisibility(voiceService.isSynthesizerRunning() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps adapter positions to the items of articleView's current list. It must run before the
     * views are rebuilt or items are removed, or the positions would point to other articles.
     */
    private List<Article> getSelectedArticles() {

        List<Integer> indexes = articleAdapter.getSelectedPositions();

        List<Article> selected = new ArrayList<>();

        for (int index : indexes) {
            selected.add(articleView.getView().get(index));
        }

        return selected;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this call, the framework does not invoke onCreateOptionsMenu and
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.article, menu);

        // Kept so updateVisibility can show the item once the downloaded view exists. The call
        // that follows covers a service that bound before the menu was created.
        playMenuItem = menu.findItem(R.id.action_play);

        updateVisibility();

        MenuItem newoldItem = menu.findItem(R.id.action_toggle_newold);

        ToggleButton toggle = (ToggleButton) newoldItem
                .getActionView()
                .findViewById(R.id.toggleOldFirst);

        // Starts unchecked, which matches the default orderByAsc of false, meaning descending
        // order.
        toggle.setChecked(false);

        // The views and adapter used here are created in loadArticles, which takes the order
        // chosen before them. Changing order rebuilds both views so that the list and the play
        // queue stay in the same order.
        toggle.setOnCheckedChangeListener((target, isChecked) -> {

            orderByAsc = isChecked;
            // Setting the same checked state does not fire the listener again, because
            // CompoundButton notifies only on a change.
            toggle.setChecked(isChecked);
            if (articleView != null) {
                articleView.setOrderByAsc(isChecked);
                downloadedView.setOrderByAsc(isChecked);
                articleView.rebuild();
                downloadedView.rebuild();
                articleAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Looks up the views and wires the clicks. The transport buttons use mediaController, which is
     * set only after the session connects.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_article, container, false);

        articleList = (RecyclerView) view.findViewById(R.id.articleList);
        askToSigninLayout = (LinearLayout) view.findViewById(R.id.askToSignin);
        signinButton = (Button) view.findViewById(R.id.btnSignin);
        signinButton.setOnClickListener(v -> AssistantUtils.startSignIn(getContext()));
        playbackControlCard = (CardView) view.findViewById(R.id.playbackControl);
        titleText = (TextView) view.findViewById(R.id.title);
        durationText = (TextView) view.findViewById(R.id.durationText);
        albumArt = (ImageView) view.findViewById(R.id.album_art);
        playPauseView = (ImageView) view.findViewById(R.id.play_pause);
        // Reads the controller's live state, not the cached one. A missing state counts as none,
        // so the first tap plays. Error and any other state not listed do nothing.
        playPauseView.setOnClickListener(v -> {
            android.support.v4.media.session.PlaybackStateCompat stateObj = mediaController.getPlaybackState();
            int state = stateObj == null ?
                    android.support.v4.media.session.PlaybackStateCompat.STATE_NONE : stateObj.getState();
            AssistantLog.verbose(logTag, "Play button pressed, in state " + state);
            if (state == android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED ||
                    state == android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED ||
                    state == android.support.v4.media.session.PlaybackStateCompat.STATE_NONE) {
                mediaController.getTransportControls().play();
            } else if (state == android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING ||
                    state == android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING ||
                    state == android.support.v4.media.session.PlaybackStateCompat.STATE_CONNECTING) {
                mediaController.getTransportControls().pause();
            }
        });

        skipPreviousView = (ImageView) view.findViewById(R.id.skip_previous);

        skipPreviousView.setOnClickListener(v -> {
            mediaController.getTransportControls().skipToPrevious();
        });

        skipNextView = (ImageView) view.findViewById(R.id.skip_next);

        skipNextView.setOnClickListener(v -> {

            mediaController.getTransportControls().skipToNext();

        });

        startButton = (Button) view.findViewById(R.id.start);
        // Stores the preference and reruns refreshStartPage, which then takes the preference-set
        // branch and sets up speech synthesis.
        startButton.setOnClickListener(v -> {

            AssistantUtils.putBooleanPreference(
                    getContext(),
                    "PREF_KEY_START_USING_ARTICLE",
                    true);

            startPage.setVisibility(View.GONE);

            refreshStartPage();

        });

        helpArticleButton = (Button) view.findViewById(R.id.help_article);
        helpArticleButton.setOnClickListener(v -> openHelp());

        startPage = (LinearLayout) view.findViewById(R.id.startPage);

        startPageLayout = (GridLayout) view.findViewById(R.id.startPageLayout);
        startPageLayout.setOnClickListener(v -> openHelp());

        progressBar = (ProgressBar) view.findViewById(R.id.barProgress);

        jobProgressView = (FrameLayout) view.findViewById(R.id.jobProgress);

        return view;

    }

    /**
     * Cancels the progress task and shuts the scheduler down. The scheduler is final, so progress
     * updates cannot start again on this instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopProgressTimer();
        scheduler.shutdown();
    }

    /**
     * Takes the controller from the host activity, fills the card from its current metadata and
     * state, and then listens for later changes.
     */
    @com.squareup.otto.Subscribe
    @Keep
    public void onMediaSessionConnected(MediaSessionConnectedEvent event) {
        mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null) {
            updateMetadata(mediaController.getMetadata());
            updatePlaybackState(mediaController.getPlaybackState());
            mediaController.registerCallback(mediaCallback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_play: {

                // Queues the downloaded view and starts at its first article, with the media id
                // combining that article's hash id and the "Articles" category.
                if (downloadedView.getView().size() > 0) {

                    // The service receives the whole downloaded view as the queue for the genre
                    // before playback is requested.
                    voiceService.setGenre("Articles", downloadedView);

                    String mediaId = CategoryKeys.encode(downloadedView.getView().get(0).getHashId(),
                            "__BY_GENRE__",
                            "Articles");

                    // Without a connected controller, the queue is set but nothing plays, and the
                    // item still counts as handled.
                    if (mediaController != null) {
                        mediaController.getTransportControls().playFromMediaId(mediaId, null);
                    }

                    return true;

                }
                // An empty downloaded view leaves the item to the superclass.
                break;
            }

            case R.id.action_showArchived:

                // Flips between the two filters. The views always include exactly one of played or
                // not played, never both. The title offers the filter that is not shown. Views that
                // loadArticles has not built yet take the filter from showPlayed.
                showPlayed = !showPlayed;

                item.setTitle(showPlayed ? R.string.showUnplayed : R.string.showArchived);

                if (articleView != null) {
                    articleView.setIncludePlayed(showPlayed);
                    articleView.setIncludeNotPlayed(!showPlayed);
                    articleView.rebuild();
                    downloadedView.setIncludePlayed(showPlayed);
                    downloadedView.setIncludeNotPlayed(!showPlayed);
                    downloadedView.rebuild();
                    articleAdapter.notifyDataSetChanged();
                }
                updateVisibility();

                return true;

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Detaches the article listeners and the controller callback, so property and playback changes
     * no longer touch the views while paused. Bus events sent before onResume registers again are
     * not received.
     */
    @Override
    public void onPause() {

        super.onPause();

        if (appData != null) {
            for (Article article : appData.user.getArticles()) {
                removeArticleListener(article);
            }
        }

        // Registered again on resume, when the bus hands over the connected session.
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
        }

        BusHolder.getBus().unregister(this);

    }

    @com.squareup.otto.Subscribe
    @Keep
    public void onMediaListUpdated(MediaListUpdatedEvent event) {
        // Articles that arrive or go while the views are built are shown as they are now.
        if (articleView != null && "Articles".equals(event.genre)) {
            for (Article article : appData.user.getArticles()) {
                addArticleListener(article);
            }
            articleView.rebuild();
            downloadedView.rebuild();
            articleAdapter.notifyDataSetChanged();
            updateVisibility();
        }
    }

    @com.squareup.otto.Subscribe
    @Keep
    public void onPlaybackControlChanged(PlaybackControlsEvent event) {
        playbackControlCard.setVisibility(event.showPlaybackControl ? View.VISIBLE : View.GONE);
    }

    /**
     * Bus subscribers in this class receive events only between this registration and the one
     * removed in onPause.
     */
    @Override
    public void onResume() {

        super.onResume();

        BusHolder.getBus().register(this);

    }

    /**
     * Each bound event replaces the service reference and reloads articles, building new views and
     * a new adapter.
     */
    @com.squareup.otto.Subscribe
    @Keep
    public void onServiceBound(ServiceBoundEvent event) {
        AssistantLog.verbose(logTag, "onServiceBound");
        voiceService = event.Service;
        loadArticles();
    }

    /**
     * Runs after onCreateView, so articleList exists here. The framework action bar taken here is
     * hidden and shown around selection mode.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        articleList.setLayoutManager(layoutManager);

        articleList.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        actionBar = getActivity().getActionBar();

    }

    /**
     * Shows the job overlay while a synthesis job runs. The view is null before onCreateView, so
     * the check guards early events.
     */
    @com.squareup.otto.Subscribe
    @Keep
    public void onVoiceSynthesizeJobProgressChanged(VoiceSynthesizeJobProgressEvent message) {

        if (jobProgressView != null) {
            jobProgressView.setVisibility(message.start ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Runs the selection action mode: it inflates the mode's menu, syncs the mark toggle, handles
     * delete, and clears the selection when the mode ends.
     */
    private class ActionModeCallback implements android.support.v7.view.ActionMode.Callback {

        /**
         * True while onPrepareActionMode sets the toggle in code, so that change is not taken as a
         * user tap.
         */
        private volatile boolean suppressListener;

        /**
         * Runs whenever the mode ends. Setting actionMode to null lets the next long press start a
         * fresh mode.
         */
        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            articleAdapter.clearSelection();
            actionMode = null;
            if (actionBar != null) {
                actionBar.show();
            }
        }

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.article_selected, menu);
            ToggleButton markReadToggle = (ToggleButton) menu
                    .findItem(R.id.action_toggleplayedunplayed)
                    .getActionView()
                    .findViewById(R.id.toggleMarkPlayUnplayed);
            // A user tap inverts each selected article's played flag on its own, so a mixed
            // selection is inverted item by item. The selected list is built before the loop, so
            // any rebuild set off by setPlayed does not shift the later lookups.
            markReadToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!suppressListener) {
                    for (Article article : getSelectedArticles()) {
                        article.setPlayed(!article.getPlayed());
                    }
                    articleView.rebuild();
                    downloadedView.rebuild();
                    articleAdapter.notifyDataSetChanged();
                    updateVisibility();
                    mode.finish();
                }
            });
            return true;
        }

        /**
         * Delete removes each selected article from both views and from the user's data by hash
         * id. Any item click ends the mode afterwards.
         */
        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    for (Article article : getSelectedArticles()) {
                        articleView.remove(article);
                        downloadedView.remove(article);
                        appData.user.deleteArticle(article.getHashId());
                    }
                    articleAdapter.notifyDataSetChanged();
                    updateVisibility();
                    break;
            }
            mode.finish();
            return true;
        }

        /**
         * Checked means the selection was made in the unplayed view, matching !showPlayed.
         */
        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            ToggleButton markReadToggle = (ToggleButton) menu
                    .findItem(R.id.action_toggleplayedunplayed)
                    .getActionView()
                    .findViewById(R.id.toggleMarkPlayUnplayed);
            suppressListener = true;
            markReadToggle.setChecked(!showPlayed);
            suppressListener = false;
            return true;
        }
    }

}
