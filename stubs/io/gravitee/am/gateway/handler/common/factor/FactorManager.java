// Stand-in for the host gateway's type of this name.
package io.gravitee.am.gateway.handler.common.factor;

import io.gravitee.am.model.oidc.Client;

import java.util.Optional;

public class FactorManager {

    public Optional<String> getClientFactor(Client client, String factorId) {
        return client.getFactors().contains(factorId) ? Optional.of(factorId) : Optional.empty();
    }
}
