/*
 * Base for tests that talk to the stub server: the server runs once per test class, and
 * FreshApp.reset runs before every test method so that each one starts from this test's
 * application.
 */
package com.tortemex.fhdt;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A test against stubs/server: the server runs for the class, and each test starts from a fresh app. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    @BeforeClass
    public static void startStubServer() {
        StubServer.start();
    }

    @AfterClass
    public static void stopStubServer() {
        StubServer.stop();
    }

    @Before
    public void freshApp() {
        FreshApp.reset();
    }
}
