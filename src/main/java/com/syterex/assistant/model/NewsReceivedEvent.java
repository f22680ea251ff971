/*
 * Result event holding a list of articles for a category id, or an error code and message that
 * leave both null.
 */
package com.syterex.assistant.model;

import java.util.List;

public class NewsReceivedEvent extends BaseCompletedEvent {
    public List<Article> news;
    public String category;

    public NewsReceivedEvent(List<Article> value, String categoryId) {
        news = value;
        category = categoryId;
    }

    public NewsReceivedEvent(int errorCode, String errorMessage) {super(errorCode, errorMessage); }
}
