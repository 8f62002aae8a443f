package com.zaltatro.ktv.framework.common.util;

import java.util.Collection;

/**
 * Stand-in for the host app's collection helper.
 */
public class CollectionUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
