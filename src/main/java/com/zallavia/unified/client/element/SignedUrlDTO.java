package com.zallavia.unified.client.element;

/**
 * A signed download URL returned by the gateway.
 */
public class SignedUrlDTO {
}
