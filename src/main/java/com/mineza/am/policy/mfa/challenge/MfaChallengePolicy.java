/*
 * Decides, for each request, whether the user in the execution context may pass, must enroll in an
 * MFA factor, or must complete an MFA challenge. onRequest reads the user, the client and the
 * FactorManager from the context and checks the configured factor. It then calls userHasEnrolled
 * and userStronglyAuthenticated, which both read flags from context attributes. Redirects are
 * reported as a 302 policy failure built by redirectUser, with the target URL and factor hints in
 * the result parameters. Any exception ends the chain with a failure that carries the exception
 * message.
 */
package com.mineza.am.policy.mfa.challenge;

import com.mineza.am.policy.mfa.challenge.configuration.MfaChallengePolicyConfiguration;

import io.gravitee.am.gateway.handler.common.factor.FactorManager;
import io.gravitee.am.gateway.handler.common.vertx.utils.UriBuilderRequest;
import io.gravitee.am.model.User;
import io.gravitee.am.model.oidc.Client;
import io.gravitee.gateway.api.ExecutionContext;
import io.gravitee.gateway.api.Request;
import io.gravitee.gateway.api.Response;
import io.gravitee.policy.api.PolicyChain;
import io.gravitee.policy.api.PolicyResult;
import io.gravitee.policy.api.annotations.OnRequest;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

public class MfaChallengePolicy {

    /**
     * Error key on every failure this policy reports, including the 302 redirects.
     */
    static final String GATEWAY_POLICY_MFA_CHALLENGE_ERROR_KEY = "GATEWAY_POLICY_MFA_CHALLENGE_ERROR";
    private static final Logger LOGGER = LoggerFactory.getLogger(MfaChallengePolicy.class);
    private static final String MFA_CHALLENGE_PATH = "/mfa/challenge";
    private static final String MFA_ENROLL_PATH = "/mfa/enroll";
    private static final String CONTEXT_PATH_KEY = "contextPath";

    private final MfaChallengePolicyConfiguration configuration;

    public MfaChallengePolicy(MfaChallengePolicyConfiguration configuration) {
        this.configuration = configuration;
    }

    @OnRequest
    public void onRequest(Request request, Response response, ExecutionContext context, PolicyChain policyChain) {
        LOGGER.debug("Start MFA challenge policy");

        try {
            // If the client attribute is absent while a user is present, the call on client below
            // throws, and the catch turns that into a failure.
            User user = (User) context.getAttribute("user");
            Client client = (Client) context.getAttribute("client");
            FactorManager factorManager = context.getComponent(FactorManager.class);

            // With no user, the request passes through unchanged rather than failing.
            if (user == null) {
                LOGGER.warn("No user found in context");
                policyChain.doNext(request, response);
                return;
            }

            // isEmpty treats both a null and an empty factor collection as none.
            if (ObjectUtils.isEmpty(client.getFactors())) {
                LOGGER.warn("No active MFA factor found for the current application");
                policyChain.doNext(request, response);
                return;
            }

            var factorId = this.configuration.getFactorId();
            // A null or empty factorId means any of the client's factors will do. Otherwise the
            // FactorManager must resolve that ID for this client, or the request fails without any
            // redirect.
            if (!ObjectUtils.isEmpty(factorId)) {
                var optFactor = factorManager.getClientFactor(client, factorId);
                if (optFactor.isEmpty()) {
                    LOGGER.warn("No active MFA factor with ID [{}] found", factorId);
                    policyChain.failWith(PolicyResult.failure(
                            GATEWAY_POLICY_MFA_CHALLENGE_ERROR_KEY,
                            "The required MFA factor is missing in the application configuration"
                    ));
                    return;
                }
            }

            // An unenrolled user is rejected outright when forceEnrollFactor is off, and sent to
            // the enrollment page when it is on.
            if (!userHasEnrolled(context, client, user, factorId)) {
                if (!this.configuration.isForceEnrollFactor()) {
                    LOGGER.error("User is not enrolled to the required mfa factor to challenge for the 'am-policy-mfa-challenge' policy factor");
                    policyChain.failWith(PolicyResult.failure(
                            GATEWAY_POLICY_MFA_CHALLENGE_ERROR_KEY,
                            "User is not enrolled to the required MFA Challenge policy factor"
                    ));
                    return;
                }

                redirectUser(MFA_ENROLL_PATH, factorId, client, request, context, policyChain);
                return;
            }

            // userHasEnrolled already returns true for a strongly authenticated user, so such a
            // user always reaches this check and passes straight through.
            if (userStronglyAuthenticated(context)) {
                LOGGER.debug("User {} is already strongly authenticated", user.getUsername());
                policyChain.doNext(request, response);
                return;
            }

            // Stores the required factor in the context as well as in the redirect's result
            // parameters.
            if (!ObjectUtils.isEmpty(factorId)) {
                context.setAttribute("alternativeFactorId", factorId);
            }

            redirectUser(MFA_CHALLENGE_PATH, factorId, client, request, context, policyChain);
        } catch (Exception ex) {
            LOGGER.error("An error has occurred for [mfa-challenge] policy", ex);
            policyChain.failWith(PolicyResult.failure(GATEWAY_POLICY_MFA_CHALLENGE_ERROR_KEY, ex.getMessage()));
        }
    }

    /**
     * Enrollment is judged in three steps. A completed strong authentication counts as enrolled. A
     * just-finished enrollment counts only if enrolledFactorId matches the required factor, or is
     * non-null when no factor is required. Otherwise the user's stored factors are searched.
     * Example: factorId "f1", mfaEnrollmentCompleted true and enrolledFactorId "f2" gives false
     * without looking at stored factors.
     */
    private boolean userHasEnrolled(ExecutionContext context, Client client, User user, String factorId) {
        if (userStronglyAuthenticated(context)) {
            return true;
        }
        if (Boolean.TRUE.equals(context.getAttribute("mfaEnrollmentCompleted"))) {
            return ObjectUtils.isEmpty(factorId) ?
                    context.getAttribute("enrolledFactorId") != null
                    : factorId.equals(context.getAttribute("enrolledFactorId"));
        }

        if (user.getFactors() == null) {
            return false;
        }
        return user.getFactors()
                .stream()
                .anyMatch(enrolledFactor -> {
                    // With a required factor, only a stored factor with that exact ID matches;
                    // without one, any stored factor that the client also lists counts.
                    if (!ObjectUtils.isEmpty(factorId)) {
                        return enrolledFactor.getFactorId().equals(factorId);
                    } else {
                        return client.getFactors().contains(enrolledFactor.getFactorId());
                    }
                });
    }

    private boolean userStronglyAuthenticated(ExecutionContext context) {
        // Both attributes must be Boolean.TRUE, so a missing attribute or the string "true" counts
        // as false.
        return Boolean.TRUE.equals(context.getAttribute("mfaChallengeCompleted")) && Boolean.TRUE.equals(context.getAttribute("strongAuthCompleted"));
    }

    private void redirectUser(String path, String factorId, Client client, Request request, ExecutionContext context, PolicyChain policyChain) {
        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("client_id", client.getClientId());
        // The map is new, so the lambda always runs; if the request has no token parameter, the
        // lambda returns null and computeIfAbsent adds no entry.
        requestParameters.computeIfAbsent("token", val -> request.parameters().getFirst("token"));
        // The current request, resolved through the proxy, travels as return_url inside the
        // redirect's query.
        requestParameters.put("return_url", UriBuilderRequest.resolveProxyRequest(request));

        // The context path attribute is prefixed so the redirect lands under the domain's path; if
        // it is unset, nothing is prepended.
        final String requestPath = ObjectUtils.getDisplayString(context.getAttribute(CONTEXT_PATH_KEY)) + path;
        final String redirectTo = UriBuilderRequest.resolveProxyRequest(request, requestPath, requestParameters, true);

        Map<String, Object> parameters = new HashMap<>();
        // The result's own return_url holds the enrollment or challenge URL, not the original
        // request URL placed in the query.
        parameters.put("return_url", redirectTo);
        if (!ObjectUtils.isEmpty(factorId)) {
            parameters.put("alternativeFactorId", factorId);
        }
        // Only enrollment redirects carry the mfa_force_enrollment flag.
        if (MFA_ENROLL_PATH.equals(path)) {
            parameters.put("mfa_force_enrollment", true);
        }
        // The redirect is expressed as a failure with status 302, so the chain stops here instead
        // of calling doNext.
        policyChain.failWith(PolicyResult.failure(
                GATEWAY_POLICY_MFA_CHALLENGE_ERROR_KEY,
                302,
                "MFA Challenge is required",
                parameters
        ));
    }
}
