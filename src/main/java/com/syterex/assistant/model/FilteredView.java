/*
 * A sorted, filtered view over a list of Filterable items. rebuild copies the source list, sorts
 * the copy by timestamp in the chosen direction and keeps the items that pass the downloaded and
 * played filters, leaving the source order untouched. The setters only store new options, so
 * rebuild must be called before they show in the view.
 */
package com.syterex.assistant.model;

import com.syterex.assistant.utility.ReverseComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilteredView<T extends Filterable> {
    /**
     * This is the caller's list itself, not a copy, so remove also changes the caller's list.
     */
    private List<T> mItems;
    private List<T> mView;
    private boolean mOrderByAsc;
    private boolean mIncludePlayed;
    private boolean mIncludeNotPlayed;
    private boolean mDownloadedOnly;

    private Comparator<T> mTimeStampComparator = (o1, o2) -> {
        if (o1.getTimestamp() < o2.getTimestamp()) {
            return -1;
        } else if (o1.getTimestamp() > o2.getTimestamp()) {
            return 1;
        } else {
            return 0;
        }
    };

    public FilteredView(List<T> items, boolean orderByAsc, boolean includePlayed, boolean includeNotPlayed, boolean downloadedOnly) {
        mItems = items;
        mOrderByAsc = orderByAsc;
        mIncludePlayed = includePlayed;
        mIncludeNotPlayed = includeNotPlayed;
        mDownloadedOnly = downloadedOnly;
        mView = new ArrayList<>();

        rebuild();
    }

    public List<T> getItems() {
        return mItems;
    }

    public List<T> getView() {
        return mView;
    }

    public void rebuild() {
        mView.clear();
        List<T> items = new ArrayList<>(mItems);
        // With orderByAsc false the comparator is wrapped in ReverseComparator; Collections.sort
        // is stable, so equal timestamps keep their source order.
        Collections.sort(items, mOrderByAsc ? mTimeStampComparator : new ReverseComparator<>(mTimeStampComparator));
        for (T item : items) {
            if (mDownloadedOnly && !item.getDownloaded()) {
                continue;
            }

            // An item survives only if its played state is included: played items need
            // includePlayed and unplayed items need includeNotPlayed, so with both false the view
            // is empty.
            if (!(mIncludePlayed && item.getPlayed()) && !(mIncludeNotPlayed && !item.getPlayed())) {
                continue;
            }

            mView.add(item);
        }
    }

    public void remove(Article article) {
        mView.remove(article);
        mItems.remove(article);
    }

    public void setDownloadedOnly(boolean downloadedOnly) {
        mDownloadedOnly = downloadedOnly;
    }

    public void setIncludeNotPlayed(boolean includeNotPlayed) {
        mIncludeNotPlayed = includeNotPlayed;
    }

    public void setIncludePlayed(boolean includePlayed) {
        mIncludePlayed = includePlayed;
    }

    public void setOrderByAsc(boolean orderByAsc) {
        mOrderByAsc = orderByAsc;
    }
}
