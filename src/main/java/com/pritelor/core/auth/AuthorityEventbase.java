package com.pritelor.core.auth;

/**
 * Authority without any customizations.
 */

public class AuthorityEventbase extends Authority {
}
