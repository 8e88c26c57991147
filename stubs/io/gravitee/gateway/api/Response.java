// Stand-in for the host gateway's type of this name.
package io.gravitee.gateway.api;

public class Response {
}
