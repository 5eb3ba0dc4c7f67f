/*
 * Reports one duplicate-user search: its id, its progress, the clusters found and a cluster count.
 * Null parts are omitted, so a reply may carry progress without clusters.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A search for duplicate users: its progress and the clusters found.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DuplicateUserSearchResultJSON {
  private String id;
  private DuplicateSearchProgressJSON progress;
  private Iterable<DuplicateUserClusterJSON> clusters;
  /**
   * Stored apart from clusters, so it can be sent without them; nothing here keeps it equal to the
   * number of clusters.
   */
  private Integer clusterCount;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public DuplicateSearchProgressJSON getProgress() {
    return progress;
  }

  public void setProgress(DuplicateSearchProgressJSON progress) {
    this.progress = progress;
  }

  public Iterable<DuplicateUserClusterJSON> getClusters() {
    return clusters;
  }

  public void setClusters(Iterable<DuplicateUserClusterJSON> clusters) {
    this.clusters = clusters;
  }

  public Integer getClusterCount() {
    return clusterCount;
  }

  public void setClusterCount(Integer clusterCount) {
    this.clusterCount = clusterCount;
  }
}
