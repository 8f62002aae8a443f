package com.zaltatro.android.common.entity;

/**
 * Stand-in for the host app's marker interface of classes kept by name.
 */
public interface INotObfuscateEntity {
}
