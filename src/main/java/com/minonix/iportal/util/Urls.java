/*
 * Holds the portal endpoints as absolute URLs built on one host. HOST comes from the
 * "iportal.host" system property, with a built-in default. It is read once when the class loads,
 * so the property must be set before Urls is first used. TargetType and HasInitBar are mutable
 * statics shared app-wide.
 */
package com.minonix.iportal.util;

public class Urls {
    public static int TargetType = 0;
    public static int HasInitBar = 0;

    /**
     * Every endpoint below is this host followed by an /api path, so changing HOST moves all of
     * them together.
     */
    public static final String HOST = System.getProperty("iportal.host", "https://iportal.minonix.com");

    public static final String Save_Vistit_Statistic_URL = HOST + "/api/saveVisitStatistic";
    public static final String SaveErrorLog_URL = HOST + "/api/saveErrorLog";
    public static final String ClientConfig_URL = HOST + "/api/clientConfig";
    public static final String Advert_URL = HOST + "/api/advert";
    public static final String CheckAuth_URL = HOST + "/api/checkAuth";
    public static final String RegPush_URL = HOST + "/api/regPush";
    public static final String Query_AppDetails_URL = HOST + "/api/queryAppDetails";
    public static final String Check_App_URL = HOST + "/api/checkApp";
    public static final String Query_Apps_Like_URL = HOST + "/api/queryAppsLike";
    public static final String Query_Apps_Like_Anony_URL = HOST + "/api/queryAppsLikeAnony";
    public static final String RemoteContactSearch = HOST + "/api/searchContact";
    public static final String SEARCH_ARTICLE_URL = HOST + "/api/searchArticle";
    public static final String DeleteUserCom_URL = HOST + "/api/deleteUserCom";
    public static final String ObtainIntegral_URL = HOST + "/api/obtainIntegral";
}
