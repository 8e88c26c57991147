// Stand-in for the host gateway's type of this name.
package io.gravitee.policy.api;

import java.util.Map;

public record PolicyResult(String key, int statusCode, String message, Map<String, Object> parameters) {

    public static PolicyResult failure(String key, String message) {
        return new PolicyResult(key, 500, message, Map.of());
    }

    public static PolicyResult failure(String key, int statusCode, String message, Map<String, Object> parameters) {
        return new PolicyResult(key, statusCode, message, parameters);
    }
}
