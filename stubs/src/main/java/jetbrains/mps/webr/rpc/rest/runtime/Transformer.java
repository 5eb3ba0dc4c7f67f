// Stand-in for the web runtime's REST @Transformer: names the TransformerStringReader bean that turns a path
// or query parameter into an entity.
package jetbrains.mps.webr.rpc.rest.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface Transformer {
  String value();
}
