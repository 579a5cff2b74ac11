/*
 * Robolectric tests of the app's HTTP requests, run against the WebServiceStub server that
 * StandInTest provides. One lets the stored access token expire and checks that a user-info
 * request still succeeds and leaves a new token. One checks the toast shown for an unhandled 404
 * and for an unreachable server. One covers a group-list failure while signed out, the merge of a
 * locally deleted group, and a blocking request after sign-in. Results arrive through listeners,
 * so each test puts them in shared state (an AtomicReference or the toast shadow) and polls that
 * state with waitFor.
 */
package com.bradetix.mind42.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bradetix.mind42.R;
import com.bradetix.mind42.StandInTest;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.models.M42UserInfo;
import com.bradetix.mind42.repo.M42Repo;
import com.bradetix.mind42.repo.M42RepoGroups;
import com.bradetix.mind42.request.M42MindmapDeleteRequest;
import com.bradetix.mind42.request.M42UserInfoRequest;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import webservice.WebServiceStub;

public class M42HttpRequestTest extends StandInTest {

    @Test
    public void expiredAccessTokenIsRenewedAndTheCallSentAgain() throws Exception {
        signIn();
        M42Application application = M42Application.getInstance();
        // Saved so the test can show afterwards that the token was replaced, not reused.
        String expired = application.accessToken;
        // Sleeps half a second past the lifetime the stub gives tokens, so the saved token has
        // expired before the request goes out; a lifetime of 2 seconds would give a 2500 ms sleep.
        Thread.sleep(TOKEN_LIFETIME_SECONDS * 1000 + 500);

        // The anonymous listener can only write to an effectively final holder, and
        // AtomicReference makes the value it sets visible to the polling test thread.
        AtomicReference<M42UserInfo> userInfo = new AtomicReference<>();
        new M42UserInfoRequest(RuntimeEnvironment.getApplication()).execute(new M42HttpRequestListener<M42UserInfo>() {
            @Override
            public void onHttpRequestSuccess(M42UserInfo result) {
                userInfo.set(result);
            }

            @Override
            public boolean onHttpRequestFailure(Throwable e, String error) {
                // Returns true, so a failure counts as handled and shows no toast; the test then
                // only sees userInfo stay null.
                return true;
            }
        });

        waitFor(() -> userInfo.get() != null);
        assertEquals("Stand-in User", userInfo.get().name);
        assertNotEquals(expired, application.accessToken);
    }

    @Test
    public void unhandledFailureShowsAToast() throws Exception {
        signIn();
        // Deleting the id "unknown" makes the stub answer 404, and the listener returns false, so
        // the app's own handling shows error_http_404.
        deleteUnknownMindmap();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(string(R.string.error_http_404), ShadowToast.getTextOfLatestToast());

        // An unreachable server: the client tries again a few times before it gives up.
        int port = Integer.parseInt(server.baseUrl().replaceFirst(".*:", ""));
        server.stop();
        try {
            // Clears the 404 toast, or waitFor below would pass at once on the old text.
            ShadowToast.reset();
            deleteUnknownMindmap();
            // Its pauses between tries run on the looper's clock.
            waitFor(() -> {
                // Each poll moves the main looper 2 seconds ahead, so the delayed retries run
                // without the test waiting in real time.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return ShadowToast.getTextOfLatestToast() != null;
            });
            assertEquals(string(R.string.error_generic), ShadowToast.getTextOfLatestToast());
        } finally {
            // Done in finally so the following tests find a stub on the same port even when an
            // assertion above fails.
            server = new WebServiceStub(port, TOKEN_LIFETIME_SECONDS);
        }
    }

    /**
     * The listener returns false on failure, which leaves the failure to the app's default
     * handling; that handling is what shows the toasts checked above.
     */
    private static void deleteUnknownMindmap() {
        new M42MindmapDeleteRequest(RuntimeEnvironment.getApplication(), "unknown").execute(new M42HttpRequestListener<Boolean>() {
            @Override
            public void onHttpRequestSuccess(Boolean result) {
            }

            @Override
            public boolean onHttpRequestFailure(Throwable e, String error) {
                return false;
            }
        });
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void repoStreamsPassFailuresOnEndAfterTheResultAndKeepUnsentDeletes() throws Exception {
        M42RepoGroups groups = M42Application.getInstance().repo.groups;
        // Not signed in: the server refuses the group list.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        groups.requestRxGroups(new GenericHttpListener<List<M42MindmapGroup>>() {
            @Override
            public boolean onHttpRequestFailure(Throwable e, String error) {
                failure.set(e);
                return true;
            }
        }, false);
        waitFor(() -> failure.get() != null);

        // A group deleted here stays, marked, until the server takes the delete.
        M42MindmapGroup deleted = new M42MindmapGroup();
        deleted.initialize("Deleted " + tag);
        deleted.id = "deleted-" + tag;
        // Marks a delete made locally that the server has not yet taken, while onServer has the
        // same id, as the server still lists it.
        deleted.syncState.isDeleted = true;
        M42MindmapGroup onServer = new M42MindmapGroup();
        onServer.initialize("Deleted " + tag);
        onServer.id = deleted.id;
        assertTrue(groups.mergeLocalAndServerGroups(new ArrayList<>(Arrays.asList(deleted)), Arrays.asList(onServer)).contains(deleted));

        signIn();
        // timeout makes the test fail after 10 seconds instead of hanging, and toBlocking().last()
        // waits for the stream to end and returns its final item.
        M42UserInfo userInfo = M42Repo.getRequestResult(new M42UserInfoRequest(RuntimeEnvironment.getApplication()))
                .timeout(10, TimeUnit.SECONDS).toBlocking().last();
        assertEquals("Stand-in User", userInfo.name);
    }
}
