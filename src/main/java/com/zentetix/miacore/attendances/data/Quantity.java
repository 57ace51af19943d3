package com.zentetix.miacore.attendances.data;

/**
 * Whether an attendances call reads a list (ALL) or one item or a search (SINGLE).
 */
public enum Quantity {
    ALL,
    SINGLE
}
