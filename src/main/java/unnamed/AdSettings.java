/*
 * AppUtils.Config holds a single instance of this and shares it with AdManager; ads starts empty
 * rather than null.
 */
package unnamed;

/**
 * The ad settings the server's notification sends: the ad network, native ads, the ad ids.
 */
public class AdSettings {
    public String ads = "";
    public boolean showNative;
    public String adsId;
    public String adsUnitId;
}
