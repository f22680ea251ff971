/*
 * One turn in a voice conversation, either from the user or from the assistant. The three-argument
 * constructor makes a user turn carrying recognition transcripts, the chosen transcript index and
 * an intent code; the one-string constructor makes an assistant turn holding the sentence it
 * speaks. Cards can be attached, and for the help adapter type a card adapter is built from them
 * on demand.
 */
package com.syterex.assistant.model;

import android.support.v7.widget.RecyclerView;

import com.syterex.assistant.ui.CardAdapter;

import java.util.ArrayList;
import java.util.List;

public class Utterance {
    /**
     * Transient, so it is not serialized and getCardAdapter builds it again when needed.
     */
    private transient RecyclerView.Adapter mCardAdapter;
    /**
     * Defaults to 0 until setCardAdapterType is called.
     */
    private int mCardAdapterType;
    private List<Card> mCards;

    private int mIntent;
    private int mBestResultIndex;
    private List<Transcript> mResults;
    private String spokenSentence;

    private boolean isAssistant;

    public Utterance(List<Transcript> results, int index, int intent) {
        isAssistant = false;
        this.mResults = results;
        this.mBestResultIndex = index;
        this.mIntent = intent;
    }

    public Utterance(String spokenSentence) {
        this.spokenSentence = spokenSentence;
        isAssistant = true;
    }

    public void addCard(Card card) {
        // The card list is created on the first card, so getCards returns null before then.
        if (mCards == null) mCards = new ArrayList<>();
        mCards.add(card);
    }

    public Transcript getBestResult() {
        // Returns null for a missing or empty list or an index past the end; index -1 selects the
        // first transcript. Example: three transcripts, index -1 gives the first, index 3 gives
        // null.
        if (mResults == null || mResults.size() <= mBestResultIndex || mResults.size() == 0) return null;
        return mBestResultIndex == -1 ? mResults.get(0) : mResults.get(mBestResultIndex);
    }

    /**
     * Built lazily and only for adapter type CARD_ADAPTER_HELP, then cached. Being transient, it
     * is not serialized and is rebuilt on demand.
     */
    public RecyclerView.Adapter getCardAdapter() {
        if (mCardAdapter != null) return mCardAdapter;
        if (mCardAdapterType != Card.CARD_ADAPTER_HELP) return null;

        mCardAdapter = new CardAdapter(getCards());
        return mCardAdapter;
    }

    public List<Card> getCards() {
        return mCards;
    }

    public boolean getHasCard() {
        return mCards != null && mCards.size() > 0;
    }

    public boolean getIsAssistant() {
        return isAssistant;
    }

    public String getSpokenSentence() {
        return spokenSentence;
    }

    public void setCardAdapterType(int adapterType) {
        mCardAdapterType = adapterType;
    }
}
