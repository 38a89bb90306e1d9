/*
 * Lets a token provider report whether its token must be read on the calling thread.
 */
package com.syratec.service.client.auth;

public interface ThreadContextDependent {

    boolean isDependent();
}
