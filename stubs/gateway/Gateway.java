// Stand-in for the host gateway: a short start that plays its part and runs MfaChallengePolicy on one request.
package gateway;

import com.mineza.am.policy.mfa.challenge.MfaChallengePolicy;
import com.mineza.am.policy.mfa.challenge.configuration.MfaChallengePolicyConfiguration;

import io.gravitee.am.gateway.handler.common.factor.FactorManager;
import io.gravitee.am.model.EnrolledFactor;
import io.gravitee.am.model.User;
import io.gravitee.am.model.oidc.Client;
import io.gravitee.gateway.api.ExecutionContext;
import io.gravitee.gateway.api.Request;
import io.gravitee.gateway.api.Response;
import io.gravitee.policy.api.PolicyChain;
import io.gravitee.policy.api.PolicyResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Gateway {

    public static void main(String[] args) {
        ExecutionContext context = new ExecutionContext();
        PolicyChain policyChain = run(context, args);
        PolicyResult result = policyChain.getResult();
        System.out.println(policyChain.isNext() ? "next" : "failure " + result);
        if (context.getAttribute("alternativeFactorId") != null) {
            System.out.println("alternativeFactorId " + context.getAttribute("alternativeFactorId"));
        }
    }

    /** Runs the policy, joined as the host joins it, on the request that the key=value arguments describe. */
    public static PolicyChain run(ExecutionContext context, String... args) {
        Map<String, String> arguments = new HashMap<>();
        for (String arg : args) {
            arguments.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        MfaChallengePolicyConfiguration configuration = new MfaChallengePolicyConfiguration();
        configuration.setFactorId(arguments.remove("factorId"));
        configuration.setForceEnrollFactor(Boolean.parseBoolean(arguments.remove("forceEnrollFactor")));
        Request request = new Request(arguments.remove("url"));

        context.putComponent(FactorManager.class, new FactorManager());
        if (arguments.containsKey("user")) {
            User user = new User();
            user.setUsername(arguments.remove("user"));
            user.setFactors(ids(arguments.remove("userFactors")).stream().map(factorId -> {
                EnrolledFactor enrolledFactor = new EnrolledFactor();
                enrolledFactor.setFactorId(factorId);
                return enrolledFactor;
            }).toList());
            context.setAttribute("user", user);
        }
        if (arguments.containsKey("client")) {
            Client client = new Client();
            client.setClientId(arguments.remove("client"));
            client.setFactors(Set.copyOf(ids(arguments.remove("clientFactors"))));
            context.setAttribute("client", client);
        }
        arguments.forEach((key, value) -> context.setAttribute(key,
                value.matches("true|false") ? Boolean.valueOf(value) : value));

        PolicyChain policyChain = new PolicyChain();
        new MfaChallengePolicy(configuration).onRequest(request, new Response(), context, policyChain);
        return policyChain;
    }

    private static List<String> ids(String value) {
        return value == null ? List.of() : List.of(value.split(","));
    }
}
