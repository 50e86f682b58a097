/*
 * Starts the application through the Swing Application Framework: main launches Main, and startup
 * shows a new ZipWindow as the single frame.
 */
package com.tordebex;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application: starts the main window.
 */
public class Main extends SingleFrameApplication {

    @Override
    protected void startup() {
        show(new ZipWindow(this));
    }

    public static Main getApplication() {
        return Application.getInstance(Main.class);
    }

    public static void main(String[] args) {
        launch(Main.class, args);
    }
}
