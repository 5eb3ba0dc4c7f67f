/*
 * Reports database figures: thread and job counts, storage sizes, cache hit rate and size,
 * transaction totals and rate, and a location. Every field is a boxed number or a string with
 * plain accessors. A figure left unset therefore stays null and is left out of the written JSON
 * instead of showing as zero. Unknown input properties are ignored.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.metrics.Database;

/**
 * Figures of the hub's database.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DatabaseJSON implements Database {
  /**
   * Integer holds values up to 2,147,483,647; the size and transaction-count fields below are Long
   * and hold up to about 9.2e18.
   */
  private Integer backgroundThreadsCount;
  private Long blobsSize;
  private Long dataSize;
  /**
   * A Double, so a fractional rate such as 0.75 keeps its decimals; nothing here checks that it
   * lies in any range.
   */
  private Double entityIterableCacheHitRate;
  private Integer entityIterableCacheSize;
  /**
   * A plain string copied as given; nothing here checks that it names a real path.
   */
  private String location;
  private Integer pendingJobsCount;
  private Long textIndexSize;
  private Long transactionsCount;
  /**
   * A Double like the hit rate, so a rate of 12.5 is kept exactly rather than cut to 12.
   */
  private Double transactionsPerSecond;

  public Integer getBackgroundThreadsCount() {
    return backgroundThreadsCount;
  }

  public void setBackgroundThreadsCount(Integer backgroundThreadsCount) {
    this.backgroundThreadsCount = backgroundThreadsCount;
  }

  public Long getBlobsSize() {
    return blobsSize;
  }

  public void setBlobsSize(Long blobsSize) {
    this.blobsSize = blobsSize;
  }

  public Long getDataSize() {
    return dataSize;
  }

  public void setDataSize(Long dataSize) {
    this.dataSize = dataSize;
  }

  public Double getEntityIterableCacheHitRate() {
    return entityIterableCacheHitRate;
  }

  public void setEntityIterableCacheHitRate(Double entityIterableCacheHitRate) {
    this.entityIterableCacheHitRate = entityIterableCacheHitRate;
  }

  public Integer getEntityIterableCacheSize() {
    return entityIterableCacheSize;
  }

  public void setEntityIterableCacheSize(Integer entityIterableCacheSize) {
    this.entityIterableCacheSize = entityIterableCacheSize;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public Integer getPendingJobsCount() {
    return pendingJobsCount;
  }

  public void setPendingJobsCount(Integer pendingJobsCount) {
    this.pendingJobsCount = pendingJobsCount;
  }

  public Long getTextIndexSize() {
    return textIndexSize;
  }

  public void setTextIndexSize(Long textIndexSize) {
    this.textIndexSize = textIndexSize;
  }

  public Long getTransactionsCount() {
    return transactionsCount;
  }

  public void setTransactionsCount(Long transactionsCount) {
    this.transactionsCount = transactionsCount;
  }

  public Double getTransactionsPerSecond() {
    return transactionsPerSecond;
  }

  public void setTransactionsPerSecond(Double transactionsPerSecond) {
    this.transactionsPerSecond = transactionsPerSecond;
  }
}
