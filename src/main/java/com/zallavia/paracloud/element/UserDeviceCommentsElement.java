package com.zallavia.paracloud.element;

/**
 * A comment on a user's device.
 */
public class UserDeviceCommentsElement {
}
