package com.i2e1.taltenia.events;

/**
 * Posted on EventBus when the stored markers (listings) change; it carries no data.
 */
public class MarkersChangedEvent {
}
