// Stand-in for the host gateway's type of this name.
package io.gravitee.policy.api;

public interface PolicyConfiguration {
}
