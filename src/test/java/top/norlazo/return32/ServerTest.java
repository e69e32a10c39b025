package top.norlazo.return32;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.ApiClient;
import stubs.StubServer;

/** A test against the stub server on a fresh copy of the sample catalog; the API points at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    StubServer server;

    @Before
    public void startStubServer() throws Exception {
        server = TestSupport.startServer();
        new ApiClient(RuntimeEnvironment.getApplication(), server.baseUrl() + "api/");
    }

    @After
    public void stopStubServer() {
        server.stop();
    }

    // The catalog, launched the way the app starts.
    CatalogActivity launch() {
        return Robolectric.buildActivity(CatalogActivity.class, TestSupport.intent(CatalogActivity.class, server)).setup().get();
    }
}
