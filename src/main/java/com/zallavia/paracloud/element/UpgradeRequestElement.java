package com.zallavia.paracloud.element;

/**
 * A client upgrade request.
 */
public class UpgradeRequestElement {
}
