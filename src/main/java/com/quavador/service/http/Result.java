/*
 * Envelope read from every 200 body; its status picks success or error.
 */
package com.quavador.service.http;

import java.io.Serializable;

/**
 * 基本返回结果
 */
public class Result implements Serializable {
    public String status;
    public String reason;
}
