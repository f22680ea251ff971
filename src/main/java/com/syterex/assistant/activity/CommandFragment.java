/*
 * Shows the conversation history as a list anchored to the bottom, loaded page by page from the
 * service's local data. After the service binds, the latest page of at most 16 utterances is
 * shown. Pulling to refresh puts the previous page above it. Finished rounds arrive over the event
 * bus and are appended. Help cards are built from resource arrays, saved to the local data, and
 * posted to the bus as a completed round, which adds them to the screen through that same path.
 */
package com.syterex.assistant.activity;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.syterex.assistant.R;
import com.syterex.assistant.model.Card;
import com.syterex.assistant.model.ServiceBoundEvent;
import com.syterex.assistant.model.Utterance;
import com.syterex.assistant.model.UtteranceCompletedEvent;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.ui.UtteranceAdapter;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommandFragment extends Fragment {

    private static final String logTag = AssistantLog.tagFor(CommandFragment.class);

    // Number of utterances loaded per page
    private static final int PAGE_SIZE = 16;
    private RecyclerView roundList;
    private UtteranceAdapter utteranceAdapter;
    private VoiceCommandService voiceService;
    private List<Utterance> utterances;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Index in the stored utterance list of the oldest loaded item. Zero means everything is
     * loaded.
     */
    private int loadedStart;

    private void bindAdapter() {
        roundList.setAdapter(utteranceAdapter);
    }

    /**
     * Example: with 40 stored and loadedStart 24, it moves to 8 and inserts items 8 to 23 at the
     * top. The next pull moves it to 0 and inserts 0 to 7. The spinner stops even when nothing is
     * left to load.
     */
    private void loadOlderUtterances() {

        if (loadedStart > 0) {

            int oldStart = loadedStart;

            loadedStart -= PAGE_SIZE;

            if (loadedStart < 0) {
                loadedStart = 0;
            }

            int position = 0;

            for (Utterance utterance :
                    voiceService.getLocalDataStore().getData().utterances.subList(loadedStart, oldStart)) {
                // Inserting at increasing positions keeps the older page in stored order above the
                // items already shown.
                utterances.add(position, utterance);
                utteranceAdapter.notifyItemInserted(position);
                position++;
            }
        }

        refreshLayout.setRefreshing(false);
    }

    /**
     * Example: with 40 stored, loadedStart becomes 24 and items 24 to 39 are shown. With 5 stored,
     * it is clamped to 0 and all five are shown. The page is copied into a new list, so later
     * insertions do not change the stored list.
     */
    private void loadLatestUtterances() {

        utterances = new ArrayList<>();

        List<Utterance> allUtterance = voiceService.getLocalDataStore().getData().utterances;

        loadedStart = allUtterance.size() - PAGE_SIZE;
        if (loadedStart < 0) {
            loadedStart = 0;
        }

        for (Utterance utterance : allUtterance.subList(loadedStart, allUtterance.size())) {
            utterances.add(utterance);
        }

        utteranceAdapter = new UtteranceAdapter(utterances);

        bindAdapter();
    }

    public void showHelp(boolean includePrerequisites) {
        addHelpCards(includePrerequisites, 0);
    }

    /**
     * after is a version threshold: only rows whose version is greater than it become cards. A
     * value of 0 picks the general help text, and any other value picks the new-features text. If
     * no row qualifies, nothing is stored or posted, even when prerequisites were asked for.
     */
    public void addHelpCards(boolean includePrerequisites, int after) {

        // getString and getActivity need a fragment that is attached to its activity.
        if (!isAdded()) {
            return;
        }

        UtteranceCompletedEvent event = new UtteranceCompletedEvent();

        if (includePrerequisites) {
            event.addUtterance(new Utterance(getString(R.string.card_help_prerequisites)));
        }

        Utterance message = new Utterance(getString(
                after == 0 ? R.string.card_help_general :
                        R.string.card_help_new_features));

        // The card arrays are read from Chinese-localized resources, whatever the device locale.
        Resources cardResources = AssistantUtils.localizedResources(getContext(), new Locale("zh"));

        int[] versions = cardResources.getIntArray(R.array.card_help_general_versions);
        String[] titles = cardResources.getStringArray(R.array.card_help_general_titles);
        String[] descriptions = cardResources.getStringArray(R.array.card_help_general_descriptions);
        String[] imageNames = cardResources.getStringArray(R.array.card_help_general_imagenames);
        String[] urls = cardResources.getStringArray(R.array.card_help_general_urls);
        String[] line2s = cardResources.getStringArray(R.array.card_help_general_line2s);
        String[] line3s = cardResources.getStringArray(R.array.card_help_general_line3s);

        boolean hasNewFeatures = false;

        // The arrays are read in parallel by index, so each one must be at least as long as
        // titles.
        for (int i = 0; i < titles.length; i++) {

            if (versions[i] > after) {

                Card card = new Card(
                        titles[i],
                        descriptions[i],
                        String.format("android.resource://%s/drawable/%s",
                                getActivity().getPackageName(),
                                imageNames[i]));

                card.setExtraValue("line2", line2s[i]);
                card.setExtraValue("line3", line3s[i]);

                card.setUrl("https://www.voiceapp.example" + urls[i]);

                message.addCard(card);

                hasNewFeatures = true;

            }
        }

        if (!hasNewFeatures) {
            return;
        }

        message.setCardAdapterType(Card.CARD_ADAPTER_HELP);

        event.addUtterance(message);

        // Storing the cards makes them part of the history on later loads.
        voiceService.getLocalDataStore().getData().addUtterance(event.getUtterances());

        // While this fragment is registered, its own onVoiceRoundEnded receives the event and
        // appends the cards to the list.
        BusHolder.getBus().post(event);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.command, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_command, container, false);

        roundList = (RecyclerView) view.findViewById(R.id.roundList);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

        // Pull-to-refresh loads the next older page.
        refreshLayout.setOnRefreshListener(
                () -> loadOlderUtterances()
        );

        return view;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_help: {

                showHelp(false);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {

        super.onPause();

        BusHolder.getBus().unregister(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        BusHolder.getBus().register(this);

    }

    /**
     * Each bound event resets the screen to the latest page with a new adapter.
     */
    @Subscribe
    @Keep
    public void onServiceBound(ServiceBoundEvent event) {
        AssistantLog.verbose(logTag, "onServiceBound");
        voiceService = event.Service;
        loadLatestUtterances();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        // Stacking from the end keeps the newest utterances at the bottom of the list.
        layoutManager.setStackFromEnd(true);

        // use a linear layout manager
        roundList.setLayoutManager(layoutManager);

    }

    @Subscribe
    @Keep
    public void onVoiceRoundEnded(UtteranceCompletedEvent event) {

        if (!event.hasUtterance()) {
            return;
        }

        int count = utterances.size();

        utterances.addAll(event.getUtterances());

        for (int i = 0; i < event.getUtterances().size(); i++) {
            utteranceAdapter.notifyItemInserted(count + i);
        }

        roundList.scrollToPosition(utteranceAdapter.getItemCount());

    }

}
