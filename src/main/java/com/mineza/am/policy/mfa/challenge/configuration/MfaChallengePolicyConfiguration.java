/*
 * Holds the policy's two settings: the required factor ID, where null or empty means any client
 * factor will do, and whether an unenrolled user is redirected to enrollment instead of rejected.
 */
package com.mineza.am.policy.mfa.challenge.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

public class MfaChallengePolicyConfiguration implements PolicyConfiguration {

    private String factorId;
    private boolean forceEnrollFactor;

    public String getFactorId() {
        return this.factorId;
    }

    public void setFactorId(String factorId) {
        this.factorId = factorId;
    }

    public boolean isForceEnrollFactor() {
        return this.forceEnrollFactor;
    }

    public void setForceEnrollFactor(boolean forceEnrollFactor) {
        this.forceEnrollFactor = forceEnrollFactor;
    }
}
