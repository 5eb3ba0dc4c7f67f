package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.authority.profile.GRAvatar;

/**
 * A picture from the Gravatar service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GravatarJSON extends AvatarJSON implements GRAvatar {
}
