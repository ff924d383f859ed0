package com.dorrizo.usercontext.internal.service;

/**
 * The user context service that owns place monitoring; handed to the location components that report to it.
 */
public interface UserContextService {
}
