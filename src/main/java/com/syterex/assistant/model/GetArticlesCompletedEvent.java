/*
 * Carries the list of articles returned by a finished article fetch.
 */
package com.syterex.assistant.model;

import java.util.List;

public class GetArticlesCompletedEvent {
    public List<Article> articles;

    public GetArticlesCompletedEvent(List<Article> articles) {
        this.articles = articles;
    }
}
