/*
 * Requests a merge of duplicate users, either through the all flag or through a list of chosen
 * clusters. The class itself does not enforce that only one of them is given.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;

/**
 * The clusters of duplicate users to merge, or all of them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DuplicateUserMergeRequestJSON {
  /**
   * Boxed, so an absent flag is null and can be told apart from an explicit false.
   */
  private Boolean all;
  private List<DuplicateUserClusterJSON> clusters;

  public Boolean isAll() {
    return all;
  }

  public void setAll(Boolean all) {
    this.all = all;
  }

  public List<DuplicateUserClusterJSON> getClusters() {
    return clusters;
  }

  public void setClusters(List<DuplicateUserClusterJSON> clusters) {
    this.clusters = clusters;
  }
}
