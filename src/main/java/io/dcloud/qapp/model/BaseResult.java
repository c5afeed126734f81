/*
 * Common supertype that CallbackHandler requires of any message payload it forwards.
 */
package io.dcloud.qapp.model;

public abstract class BaseResult {

}
