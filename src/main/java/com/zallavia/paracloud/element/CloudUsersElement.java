package com.zallavia.paracloud.element;

/**
 * User names of a cloud.
 */
public class CloudUsersElement {
}
