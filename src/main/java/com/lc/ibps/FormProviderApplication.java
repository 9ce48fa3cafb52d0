/*
 * Boots the Spring application and scans every component below com.lc.ibps, so the services and
 * helpers in these packages get wired.
 */
package com.lc.ibps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the business-object and data-template provider.
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class FormProviderApplication {

	public static void main(String[] args) {
		SpringApplication.run(FormProviderApplication.class, args);
	}
}
