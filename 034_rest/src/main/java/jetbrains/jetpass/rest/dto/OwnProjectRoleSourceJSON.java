package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.security.access.OwnProjectRoleSource;

/**
 * A role given to the holder itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OwnProjectRoleSourceJSON extends ProjectRoleSourceJSON implements OwnProjectRoleSource {
}
