/*
 * Empty marker class with no fields, identified only by its type.
 */
package com.i2e1.taltenia.events;

public class SyncStub {
}
