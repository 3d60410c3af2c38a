/*
 * Launches the login screen against the in-process backend that the base class sets up, then
 * prints the backend's address and the texts the screen shows, without asserting anything.
 */
package com.quamefen.quamefen;

import com.quamefen.quamefen.Presentation.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): Robolectric is the app's host here. The replacement backend is started and the app pointed at
 * it (AppTestCase), then the launcher activity is launched and the texts its screen shows are printed.
 * Not a test: surefire runs it only when asked for by name.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so its layout exists before
        // its texts are collected.
        LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("Backend: " + server.url());
        System.out.println("Screen " + launcher.getClass().getSimpleName() + ": " + visibleTexts(launcher));
    }
}
