/*
 * Its only event, PURCHASED, is sent by AdHelper.resume whenever a purchase token exists.
 */
package unnamed;

/**
 * What AdHelper reports to its listener.
 */
public enum AdEvent {
    PURCHASED
}
