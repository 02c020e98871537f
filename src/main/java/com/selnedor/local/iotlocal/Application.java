/*
 * Starts the Spring Boot application, whose component scan of this package and its subpackages
 * creates the controller and services below.
 */
package com.selnedor.local.iotlocal;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * IOT boot
 */
@SpringBootApplication
public class Application {

    /**
     * start
     * @param args
     */
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
