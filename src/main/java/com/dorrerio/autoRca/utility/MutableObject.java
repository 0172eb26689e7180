package com.dorrerio.autoRca.utility;

/**
 * Holder of a value that a callee may replace.
 */
public class MutableObject<T> {

  private T data;

  public MutableObject(T data) {
    this.data = data;
  }

  public T getData() {
    return data;
  }
}
