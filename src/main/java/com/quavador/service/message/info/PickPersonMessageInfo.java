package com.quavador.service.message.info;

import java.io.Serializable;

/**
 * Only message and titile have setters. Address, coordinates and coordy_type have getters only, so
 * this class never sets them itself.
 */
public class PickPersonMessageInfo implements Serializable{
    private String titile;
    private String message;
    private String latitude;
    private String longitude;
    private String address;
    private String coordy_type;

    public String getAddress() {
        return address;
    }

    public String getCoordy_type() {
        return coordy_type;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getMessage() {
        return message;
    }

    public String getTitile() {
        return titile;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitile(String titile) {
        this.titile = titile;
    }
}
