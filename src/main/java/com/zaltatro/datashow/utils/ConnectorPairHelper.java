package com.zaltatro.datashow.utils;

/**
 * Held by ConnectorPairUtil; nothing is called on it.
 */
class ConnectorPairHelper {
}
