package com.zaltatro.common.datacollect.view.web;

/**
 * Stand-in for the host's data-collection SDK: the page size its web view's script reported
 * (window.innerWidth and innerHeight), by which page coordinates are scaled to the view.
 */
public class DataCollectWebView {
    public static float ratioX = 1;
    public static float ratioY = 1;
}
