package com.zaltatro.common.skinpro.entity;

/**
 * Stand-in for the host app's skin colour roles.
 */
public enum SkinColorType {
    PRIMARY
}
