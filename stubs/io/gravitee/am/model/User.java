// Stand-in for the host gateway's type of this name.
package io.gravitee.am.model;

import java.util.List;

public class User {

    private String username;
    private List<EnrolledFactor> factors;

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<EnrolledFactor> getFactors() {
        return this.factors;
    }

    public void setFactors(List<EnrolledFactor> factors) {
        this.factors = factors;
    }
}
