/*
 * One search hit as Gson reads it from an ApiResponse and as BookmarkStorage writes it back to
 * JSON; its id is the bookmark key.
 */
package com.j.android.ezt.services.entity;

public class TorrentResult {
    private String id;
    private String name;
    private String url;
    /**
     * The class has an implicit no-arg constructor that Gson uses, so these defaults apply and a
     * missing category reads as empty, not null.
     */
    private String category1 = "";
    private String category2 = "";
    private boolean pro;
    private MovieInfo movieInfo;
    /**
     * transient keeps this view flag out of Gson, so it is neither read from the server nor saved
     * with a bookmark.
     */
    private transient boolean showInstallRef;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCategory1() {
        return category1;
    }

    public String getCategory2() {
        return category2;
    }

    public boolean isPro() {
        return pro;
    }

    public MovieInfo getMovieInfo() {
        return movieInfo;
    }

    public boolean isShowInstallRef() {
        return showInstallRef;
    }

    public void setShowInstallRef(boolean showInstallRef) {
        this.showInstallRef = showInstallRef;
    }
}
