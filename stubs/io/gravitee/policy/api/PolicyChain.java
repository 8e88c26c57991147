// Stand-in for the host gateway's type of this name.
package io.gravitee.policy.api;

import io.gravitee.gateway.api.Request;
import io.gravitee.gateway.api.Response;

public class PolicyChain {

    private boolean next;
    private PolicyResult result;

    /**
     * Only flags success; Gravitee runs the next policy.
     */
    public void doNext(Request request, Response response) {
        this.next = true;
    }

    public void failWith(PolicyResult result) {
        this.result = result;
    }

    public boolean isNext() {
        return this.next;
    }

    public PolicyResult getResult() {
        return this.result;
    }
}
