package com.zallavia.bluvault.udc;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the UDC web service: every component under com.zallavia.
 */
@SpringBootApplication(scanBasePackages = "com.zallavia")
public class UdcApplication {

	public static void main(String[] args) {
		SpringApplication.run(UdcApplication.class, args);
	}
}
