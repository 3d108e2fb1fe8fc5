package com.zallavia.paracloud.element.response;

public class UserErrorReponse {

}
