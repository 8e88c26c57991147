// Stand-in for the host gateway's type of this name.
package io.gravitee.am.model;

public class EnrolledFactor {

    private String factorId;

    public String getFactorId() {
        return this.factorId;
    }

    public void setFactorId(String factorId) {
        this.factorId = factorId;
    }
}
