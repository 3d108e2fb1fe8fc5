package com.zallavia.paracloud.element;

/**
 * List of users sent by the portal.
 */
public class UserListElement {
}
