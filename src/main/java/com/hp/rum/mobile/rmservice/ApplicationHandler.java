package com.hp.rum.mobile.rmservice;

/**
 * The application-side part of the agent for one product variant. InfraFactory.getApplicationHandler
 * supplies the implementation.
 */
public interface ApplicationHandler {
}
