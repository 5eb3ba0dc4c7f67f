// Stand-in for the web runtime's REST @Transactional: a resource so marked runs each request in one entity
// store session, committed when the request succeeds and aborted when it fails.
package jetbrains.mps.webr.rpc.rest.filter.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Transactional {
}
