package com.bradetix.mind42;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.models.AccessTokenData;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.utils.M42JsonUtils;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import webservice.WebServiceStub;

/**
 * Runs the app under Robolectric against the web service stand-in, which starts once for all
 * tests, before the app reads its base URL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected static final long TOKEN_LIFETIME_SECONDS = 3;

    protected static WebServiceStub server;

    @BeforeClass
    public static void startStandIn() throws IOException {
        if (server == null) {
            server = new WebServiceStub(0, TOKEN_LIFETIME_SECONDS);
            System.setProperty("m42.baseUrl", server.baseUrl());
        }
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most. The looper's clock
     * moves on with the time waited, so delayed work runs too.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Signs in to the stand-in as a browser would and saves the tokens in the app.
     */
    protected static void signIn() throws IOException {
        HttpURLConnection auth = (HttpURLConnection) new URL(server.baseUrl() + "/auth?redirect_uri=x").openConnection();
        auth.setInstanceFollowRedirects(false);
        String code = auth.getHeaderField("Location").replaceFirst(".*code=", "");
        String tokens = post("/token", "grant_type=authorization_code&code=" + code);
        AccessTokenData data = M42JsonUtils.parseAccessToken(tokens);
        M42Application.getInstance().saveAccessTokenData(data);
    }

    /**
     * Makes a /v1 call on the stand-in with the app's access token and returns its data.
     */
    protected static JsonNode api(String call, String... params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return M42JsonUtils.parseJsonReponse(post("/v1/" + call, form.toString())).data;
    }

    protected static String createMindmapOnServer(String name, String... groupIds) throws IOException {
        M42Mindmap mindmap = new M42Mindmap();
        mindmap.initialize(name);
        String id = api("mindmapCreate", "root", M42JsonUtils.serializeNode(mindmap.root)).textValue();
        api("mindmapGroupAssign", "mindmapId", id, "mindmapGroupIds", M42JsonUtils.serializeUuids(Arrays.asList(groupIds)));
        return id;
    }

    protected static String post(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        M42Application application = M42Application.getInstance();
        if (application != null && application.accessToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + application.accessToken);
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
