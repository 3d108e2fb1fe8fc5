package com.zallavia.paracloud.element;

/**
 * A BluVault storage mapping sent with a device policy.
 */
public class BluVaultMappingElement {
}
