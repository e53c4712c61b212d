/*
 * Search-result article passed between screens as a Serializable intent extra. Setters fill it,
 * and the voice results screen reads the title for its row and the URL to open.
 */
package com.minonix.iportal.db.news;

import java.io.Serializable;
import java.util.ArrayList;

/** An article found by the portal search. */
public class Article implements Serializable {
    private long id;
    private String articleUrl;
    private String from;
    private String iconUrls;
    private String keyword;
    private String title;
    private long publishTimestamp;
    private long rowId;
    private int commentState;
    private int commentNeedConfirm;
    private String dateFormat;
    /**
     * Created empty and never replaced; getIconUrlList hands out this same list for callers to
     * fill, apart from the iconUrls string.
     */
    private final ArrayList<String> iconUrlList = new ArrayList<>();

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The page that opening an article loads in WebAppActivity.
     */
    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getIconUrls() {
        return iconUrls;
    }

    public void setIconUrls(String iconUrls) {
        this.iconUrls = iconUrls;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Shown as the article's row text and passed as the page name when the article opens.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        this.publishTimestamp = publishTimestamp;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setCommentState(int commentState) {
        this.commentState = commentState;
    }

    public void setCommentNeedConfirm(int commentNeedConfirm) {
        this.commentNeedConfirm = commentNeedConfirm;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public ArrayList<String> getIconUrlList() {
        return iconUrlList;
    }
}
