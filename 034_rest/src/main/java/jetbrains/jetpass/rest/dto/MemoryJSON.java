/*
 * Transfers three memory figures through the Memory interface as boxed Long values, each returned
 * exactly as stored.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.metrics.Memory;

/**
 * The memory of the hub's JVM, in bytes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MemoryJSON implements Memory {
  /**
   * Any figure may be null and is then left out of the JSON. Nothing ties allocated, available and
   * used together, so their sum or order is not checked here.
   */
  private Long allocated;
  private Long available;
  private Long used;

  public Long getAllocated() {
    return allocated;
  }

  public void setAllocated(Long allocated) {
    this.allocated = allocated;
  }

  public Long getAvailable() {
    return available;
  }

  public void setAvailable(Long available) {
    this.available = available;
  }

  public Long getUsed() {
    return used;
  }

  public void setUsed(Long used) {
    this.used = used;
  }
}
