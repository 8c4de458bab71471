/*
 * Gson-bound envelope returned by every Constants call; T is the item type, TorrentResult for
 * search, String for suggestions and Notification for the notification call. Gson fills the
 * private fields by reflection from matching JSON names, and they are read only through getters.
 */
package com.j.android.ezt.services.entity;

import java.util.List;

/**
 * The envelope of every server answer: a list in data, a single object in exData.
 */
public class ApiResponse<T> {

    /**
     * What the server asks the app to do with a response.
     */
    public enum ClientAction {
        SHOW_BUY_PRO, SHOW_MESSAGE, SHOW_DIALOG, OPEN_URL
    }

    private ResultCode code;
    private List<T> data;
    private T exData;
    /**
     * An absent page key reads as 0; absent object keys stay null.
     */
    private int page;
    private ClientAction clientAction;
    private String message;
    private String clientData;

    public ResultCode getCode() {
        return code;
    }

    public List<T> getData() {
        return data;
    }

    public T getExData() {
        return exData;
    }

    public int getPage() {
        return page;
    }

    public ClientAction getClientAction() {
        return clientAction;
    }

    public String getMessage() {
        return message;
    }

    public String getClientData() {
        return clientData;
    }
}
