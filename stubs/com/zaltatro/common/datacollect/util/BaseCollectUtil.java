package com.zaltatro.common.datacollect.util;

/**
 * Stand-in for the host's data-collection SDK: base of its collecting helpers.
 */
public class BaseCollectUtil {
}
