package com.zaltatro.common.datacollect.vo.web;

/**
 * Stand-in for the host's data-collection SDK: one element of a web page, as the page's script
 * reports it (page coordinates).
 */
public class Info {
    private final float x;
    private final float y;
    private final int w;
    private final int h;
    private final String origin_path;
    private final String page_url;
    private final String origin_content;

    public Info(float x, float y, int w, int h, String origin_path, String page_url, String origin_content) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.origin_path = origin_path;
        this.page_url = page_url;
        this.origin_content = origin_content;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public String getOrigin_path() {
        return origin_path;
    }

    public String getPage_url() {
        return page_url;
    }

    public String getOrigin_content() {
        return origin_content;
    }
}
