package com.zentetix.miacore.core;

/**
 * Marks a screen that receives push notifications: the launcher hands it the notification's
 * target (pushDetailParams) to open.
 */
public interface IPush {
}
