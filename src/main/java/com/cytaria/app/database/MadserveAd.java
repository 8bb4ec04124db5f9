/*
 * A plain holder for an ad's click URL and image URL.
 */
package com.cytaria.app.database;

public class MadserveAd {

    public String clickUrl;
    public String imgUrl;

}
