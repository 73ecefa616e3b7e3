/*
 * Lists the kinds of request: playlist, MP3, version, login, registration, favorites and their
 * list, history and news.
 */
package com.calnerel.entity;

public enum RequestType {

    Playlist, Mp3, Version, UserLogin, UserRegister, Favorite, FavoriteList, HistoryList, News
}
