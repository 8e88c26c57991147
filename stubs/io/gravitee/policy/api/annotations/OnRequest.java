// Stand-in for the host gateway's type of this name.
package io.gravitee.policy.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OnRequest {
}
