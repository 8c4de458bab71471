/*
 * Gson-bound payload of the getNotification call, read only through getters. Besides a title,
 * message and link to show, it carries values whose names match setters and fields elsewhere. The
 * ad fields match the AppUtils.Config ad setters and AdSettings, limit, period and allow3rd match
 * Config's setters, and track, roundTrip and hosts match Config's public fields. pro matches
 * AdHelper.setPro.
 */
package com.j.android.ezt.services.entity;

import java.util.List;

/**
 * The server's notification: a message to show, and the settings it sends the app.
 */
public class Notification {
    /**
     * Missing boolean, int and long keys leave false or 0; missing strings and the hosts list stay
     * null.
     */
    private String title;
    private String message;
    private String action;
    private String url;
    private String urlAction;
    private boolean cancel;
    private long ts;
    private boolean checkOnResume;
    private String menuText;
    private String refUrl;
    private boolean shareMagnet;
    private boolean openWith3rd;
    private String fanpage;
    private String paymentUrl;
    private String ads;
    private boolean showNative;
    /**
     * Config.isOverLimit compares a device's use count in the current period against a limit of
     * this type; a count equal to the limit already counts as over.
     */
    private int limit;
    /**
     * Config's own period, which a value like this would replace, is in milliseconds and defaults
     * to one day.
     */
    private long period;
    private boolean allow3rd;
    private int roundTrip;
    private boolean track;
    /**
     * AppUtils.isWhitelisted treats a list like this as the hosts a web view may load; while
     * Config.hosts is null no host passes.
     */
    private List<String> hosts;
    private boolean pro;
    private String adsId;
    private String adsUnitId;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlAction() {
        return urlAction;
    }

    public boolean isCancel() {
        return cancel;
    }

    public long getTs() {
        return ts;
    }

    public boolean isCheckOnResume() {
        return checkOnResume;
    }

    public String getMenuText() {
        return menuText;
    }

    public String getRefUrl() {
        return refUrl;
    }

    public boolean isShareMagnet() {
        return shareMagnet;
    }

    public boolean isOpenWith3rd() {
        return openWith3rd;
    }

    public String getFanpage() {
        return fanpage;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getAds() {
        return ads;
    }

    public boolean isShowNative() {
        return showNative;
    }

    public int getLimit() {
        return limit;
    }

    public long getPeriod() {
        return period;
    }

    public boolean isAllow3rd() {
        return allow3rd;
    }

    public int getRoundTrip() {
        return roundTrip;
    }

    public boolean isTrack() {
        return track;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public boolean isPro() {
        return pro;
    }

    public String getAdsId() {
        return adsId;
    }

    public String getAdsUnitId() {
        return adsUnitId;
    }
}
