/*
 * Drives the MFA challenge policy once per case through Gateway.run, which turns key=value strings
 * into configuration, a user, an application and context flags, then returns the chain holding
 * either the go-on flag or a failure result. The run helper always supplies the same authorize
 * URL, user alice and client app, and replaces the context field, so later attribute checks read
 * only the latest run. The redirect helper demands a 302 whose return_url points at the given path
 * on that host.
 */
package com.mineza.am.policy.mfa.challenge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.Gateway;
import io.gravitee.gateway.api.ExecutionContext;
import io.gravitee.policy.api.PolicyChain;
import io.gravitee.policy.api.annotations.OnRequest;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MfaChallengePolicyTest {

    private static final String URL = "url=https://login.example.com/oauth/authorize?token=t1";
    private static final String NOT_ENROLLED = "User is not enrolled to the required MFA Challenge policy factor";
    private ExecutionContext context = new ExecutionContext();

    /** Runs the policy as the start joins it, for user alice of application app. */
    private PolicyChain run(String... args) {
        context = new ExecutionContext();
        // Later arguments with the same key override these defaults, since Gateway.run gathers
        // them into a map.
        return Gateway.run(context, Stream.concat(Stream.of(URL, "user=alice", "client=app"), Stream.of(args)).toArray(String[]::new));
    }

    private static String message(PolicyChain chain) {
        return chain.getResult().message();
    }

    private static Map<String, Object> redirect(PolicyChain chain, String path) {
        assertEquals(302, chain.getResult().statusCode());
        String returnUrl = (String) chain.getResult().parameters().get("return_url");
        assertTrue(returnUrl.startsWith("https://login.example.com" + path + "?"), returnUrl);
        return chain.getResult().parameters();
    }

    @Test
    void flowGoesOn() {
        // No user at all, a user with no factors on either side, and both completion flags set
        // must each let the chain go on.
        assertTrue(Gateway.run(context, URL, "client=app", "clientFactors=otp").isNext());
        assertTrue(run().isNext());
        assertTrue(run("clientFactors=otp", "mfaChallengeCompleted=true", "strongAuthCompleted=true").isNext());
    }

    @Test
    void missingFactorIsRefused() {
        assertEquals("The required MFA factor is missing in the application configuration",
                message(run("factorId=sms", "clientFactors=otp")));
    }

    @Test
    void notEnrolledIsRefusedOrSentToEnroll() {
        // The user holds only sms while otp is required: refused by default, sent to enrollment
        // under /acme when forceEnrollFactor is on.
        assertEquals(NOT_ENROLLED, message(run("factorId=otp", "userFactors=sms", "clientFactors=otp,sms")));
        var parameters = redirect(run("factorId=otp", "forceEnrollFactor=true", "userFactors=sms",
                "clientFactors=otp,sms", "contextPath=/acme"), "/acme/mfa/enroll");
        // Compared to Boolean true, so a string "true" would fail.
        assertEquals(true, parameters.get("mfa_force_enrollment"));
        assertEquals("otp", parameters.get("alternativeFactorId"));
    }

    @Test
    void enrolledIsSentToChallenge() {
        // One strong-auth flag alone still gives a challenge.
        var parameters = redirect(run("factorId=otp", "userFactors=otp", "clientFactors=otp,sms",
                "contextPath=/acme", "mfaChallengeCompleted=true"), "/acme/mfa/challenge");
        // The nested return_url is the request URI percent-encoded (: as %3A, / as %2F, ? as %3F,
        // = as %3D), then client_id and the request's token follow unencoded.
        assertEquals("https://login.example.com/acme/mfa/challenge?return_url="
                + "https%3A%2F%2Flogin.example.com%2Foauth%2Fauthorize%3Ftoken%3Dt1&client_id=app&token=t1",
                parameters.get("return_url"));
        assertFalse(parameters.containsKey("mfa_force_enrollment"));
        assertEquals("otp", context.getAttribute("alternativeFactorId"));

        // With no factorId, any stored factor that the application offers counts; no contextPath adds nothing.
        redirect(run("userFactors=push,sms", "clientFactors=otp,sms"), "/mfa/challenge");
        assertEquals(NOT_ENROLLED, message(run("userFactors=push", "clientFactors=otp,sms")));

        // An enrollment just completed in this flow counts for its own factor only.
        redirect(run("factorId=otp", "clientFactors=otp,sms", "mfaEnrollmentCompleted=true", "enrolledFactorId=otp"),
                "/mfa/challenge");
        // Neither run passes userFactors, so the stored list is empty and only the just-completed
        // enrollment can match.
        assertEquals(NOT_ENROLLED, message(run("factorId=sms", "clientFactors=otp,sms", "mfaEnrollmentCompleted=true",
                "enrolledFactorId=otp")));
    }

    @Test
    void errorIsReportedWithItsMessage() {
        // No client argument is given, so the 500 must carry a message mentioning getFactors().
        PolicyChain chain = Gateway.run(context, URL, "user=alice");
        assertEquals(500, chain.getResult().statusCode());
        assertTrue(message(chain).contains("getFactors()"));
    }

    @Test
    void pluginDescriptorNamesThePolicy() throws Exception {
        Properties plugin = new Properties();
        // A missing file yields a null stream and load then throws; the named class needs a public
        // @OnRequest method.
        try (InputStream in = getClass().getResourceAsStream("/plugin.properties")) {
            plugin.load(in);
        }
        assertEquals("policy", plugin.getProperty("type"));
        assertTrue(Arrays.stream(Class.forName(plugin.getProperty("class")).getMethods())
                .anyMatch(method -> method.isAnnotationPresent(OnRequest.class)));
    }
}
