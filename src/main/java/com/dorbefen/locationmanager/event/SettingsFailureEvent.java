/*
 * Immutable title and message pair for a settings failure, which the settings tests receive from
 * the default EventBus.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    private final String title;
    private final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
