package com.dorrerio.autoRca.utility;

/**
 * Raised when data needed for an RCA step cannot be had, e.g. a blank hierarchical component.
 * Unchecked, because DataFetch.fetchData declares no exception.
 */
public class AiopsException extends RuntimeException {

  public AiopsException(String msg) {
    super(msg);
  }
}
