package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Comment on a user's device.
 */
@Document
public class UserDeviceComments {
}
