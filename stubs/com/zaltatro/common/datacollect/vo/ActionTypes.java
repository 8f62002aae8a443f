package com.zaltatro.common.datacollect.vo;

/**
 * Stand-in for the host's data-collection SDK: the kinds of user action it reports.
 */
public class ActionTypes {
    public enum Action {
        CLICK, LONG_CLICK, ITEM_CLICK
    }
}
