package com.zallavia.paracloud.element;

/**
 * A OneDrive id mapping row.
 */
public class OdbMappingList {
}
