package com.ixlerel.dev11395.app108560;

import com.bumptech.glide.request.Request;

/**
 * Holds the image load request of a row, so that it can be cleared when the row is recycled.
 */
public interface RequestHolder {

    void setRequest(Request request);

    Request getRequest();
}
