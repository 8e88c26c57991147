// Stand-in for the host gateway's type of this name.
package io.gravitee.am.model.oidc;

import java.util.Set;

public class Client {

    private String clientId;
    private Set<String> factors;

    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Set<String> getFactors() {
        return this.factors;
    }

    public void setFactors(Set<String> factors) {
        this.factors = factors;
    }
}
