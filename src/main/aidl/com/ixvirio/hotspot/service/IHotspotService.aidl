package com.ixvirio.hotspot.service;

import android.location.Location;

/**
 * Binder interface of HotspotService (bound with action com.ixvirio.hotspot.HotspotService),
 * used through EasyWiFiManager.
 */
interface IHotspotService {
    String uuid();
    String version();
    boolean canLogout();
    void login();
    void testNetwork();
    void logout();
    int accountExists(String username, String password);
    boolean accountAddDevice();
    int accountCreate(String username, String password, boolean communityMessage);
    int accountEdit(int communityMessage);
    boolean credentialAdd(int id, String username, String password);
    boolean credentialDelete(int id);
    boolean credentialEdit(int id, String username, String password);
    List locationSearch(String bssid, double latitude, double longitude,
            double minLat, double minLong, double maxLat, double maxLong,
            int minScore, int pageSize, int pageNumber, boolean clustered,
            int maxClusters, int minClusters, int unknownValue);
    Map metaData(String bssid, int ensRefId);
    float metaDataUpload(String bssid, int venueId, String name, String location, int rating,
            in List<String> tags, String comment, String reportIssue, String reportMessage,
            int reportCommentId);
    boolean getEasyWiFiNetworkEnabled();
    boolean setEasyWiFiNetworkEnabled(boolean b, boolean user);
    boolean isRadioControlEnabled();
    void setRadioControlEnabled(boolean b);
    boolean getCommunityMessageEnabled();
    boolean setCommunityMessageEnabled(boolean b);
    boolean mapIsBroken();
    List history();
    List credentialList();
    List providerList(String type);
    void hideServiceNotification();
    void showServiceNotification();
    void postServiceNotification(String locationHint, int disposition, int reason);
    void setLocationFix(in Location l);
    void clearLocationFix();
    boolean isBlacklisted(String ssid, String bssid);
    void setRegistration(int state);
    void register(int currentState);
    void connectTo(String ssid, String bssid, boolean unBlacklist);
    void disableNetwork(String ssid, String bssid);
    String getTC(String ssid, String bssid);
    boolean acceptTC(String ssid, String bssid);
    boolean isInProfileDB(String ssid, String bssid);
    void emptyPreferredList(int mode, boolean logout);
}
