package kr.go.velrilin.worknet.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kr.go.velrilin.worknet.push.PushConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** Real HTTPS requests through HttpManager to the stand-in portal, reached by its host name. */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The listener's outcome: "ok:" + the body on success, "error:" + the message on error. */
    private static class Answer extends CompletableFuture<String> implements HttpManager.ResponseListener {
        @Override
        public void onSuccess(String response) {
            complete("ok:" + response);
        }

        @Override
        public void onError(String response) {
            complete("error:" + response);
        }
    }

    /** A push registration without a token is refused (status 400): onError gets "". */
    @Test
    public void refusedRequestReachesOnErrorWithAnEmptyMessage() throws Exception {
        Answer answer = new Answer();
        HttpManager.getInstance().registerPush(answer, new PushConfig("device-push-2", "", ""));

        assertEquals("error:", answer.get(20, TimeUnit.SECONDS));
        assertNull(server.pushRegistration("device-push-2"));
    }
}
