/*
 * Purchase states, persisted by ordinal, so constant order is part of the stored format.
 */
package com.jalnezo.android.dao;

public enum PurchaseState {
    NOT_PURCHASED, PURCHASED, CANCELLED, PENDING;
}
