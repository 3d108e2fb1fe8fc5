package com.zallavia.paracloud.element;

/**
 * A sync policy.
 */
public class SyncPolicyElement {
}
