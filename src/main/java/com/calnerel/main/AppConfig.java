package com.calnerel.main;

/**
 * Thresholds for the recommendations: the list page reached and the songs played before more
 * categories are offered.
 */
public class AppConfig {
    public static int minRecommendPage = 2;
    public static int minDownloadedSongs = 10;
}
