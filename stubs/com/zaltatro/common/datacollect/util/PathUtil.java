package com.zaltatro.common.datacollect.util;

/**
 * Stand-in for the host's data-collection SDK: the id of a path or page name.
 */
public class PathUtil {
    public static long getPathId(String path) {
        return path == null ? 0 : path.hashCode();
    }
}
