/*
 * Stand-in for Amazon's in-app purchasing observer. No Amazon store is reached here.
 */
package com.amazon.inapp.purchasing;

public class BasePurchasingObserver {
}
