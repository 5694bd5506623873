package com.draravex.exo;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LoginTest extends AppHarness {

    @Test public void launcherShowsTheLoginForm() {
        LoginActivity a = launch();
        assertNotNull(find(a, "Username"));
        assertNotNull(find(a, "Password"));
        assertNotNull(find(a, "LOGIN"));
        assertNotNull(find(a, "⬇  Download / Update app"));
        assertNotNull(find(a, "Device ID:  " + Device.id(a)));
    }

    @Test public void goodLoginReachesTheHomeScreen() {
        signIn("demo", "demo1234");
    }
}
