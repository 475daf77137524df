/*
 * Contract for producing string request identifiers through a single nextId call.
 */
package com.valtaren.common;

public interface RequestIDGenerator {

    String nextId();
}
