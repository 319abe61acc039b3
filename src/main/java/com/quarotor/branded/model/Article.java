/*
 * Plain holder for one article's URL, GMT date, authors, ad settings string and title; it does not
 * extend RealmObject, so Realm does not store it.
 */
package com.quarotor.branded.model;

public class Article {

    private String url;
    /**
     * A raw long; this class neither converts nor checks it.
     */
    private long dateGMT;
    private String authors;
    private String dfpAdSettings;
    private String title;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDateGMT() {
        return dateGMT;
    }

    public void setDateGMT(long dateGMT) {
        this.dateGMT = dateGMT;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getDfpAdSettings() {
        return dfpAdSettings;
    }

    public void setDfpAdSettings(String dfpAdSettings) {
        this.dfpAdSettings = dfpAdSettings;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
