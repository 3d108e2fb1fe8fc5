package com.zallavia.paracloud.element.response;

/**
 * A failure while creating one of several users.
 */
public class UserErrorReponse {
}
