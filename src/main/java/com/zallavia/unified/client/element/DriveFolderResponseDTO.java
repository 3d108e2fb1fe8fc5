package com.zallavia.unified.client.element;

/**
 * A mail folder returned by the gateway.
 */
public class DriveFolderResponseDTO {
}
