// Stand-in for the host gateway's type of this name.
package io.gravitee.am.gateway.handler.common.vertx.utils;

import io.gravitee.gateway.api.Request;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

public final class UriBuilderRequest {

    public static String resolveProxyRequest(Request request) {
        return request.uri();
    }

    public static String resolveProxyRequest(Request request, String path, Map<String, String> parameters, boolean encoded) {
        URI uri = URI.create(request.uri());
        StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        parameters.forEach((name, value) -> {
            if (value != null) {
                query.add(name + "=" + (encoded ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value));
            }
        });
        return uri.getScheme() + "://" + uri.getRawAuthority() + path + query;
    }
}
