package com.dorrerio.autoRca.utility;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The transaction flow graph "tier#@#txn" -> callees, for finding the part of the flow an alerted
 * node belongs to.
 */
public class Graph {

  private final HashMap<String, HashSet<String>> adjacency;

  public Graph(HashMap<String, HashSet<String>> adjacency) {
    this.adjacency = adjacency;
  }

  /** Every node linked to startKey by edges in either direction, startKey included. */
  public HashSet<String> getconnectedComponent(String startKey) {
    HashMap<String, HashSet<String>> links = new HashMap<>();
    for (String from : adjacency.keySet())
      for (String to : adjacency.get(from)) {
        links.computeIfAbsent(from, k -> new HashSet<>()).add(to);
        links.computeIfAbsent(to, k -> new HashSet<>()).add(from);
      }
    HashSet<String> component = new HashSet<>();
    ArrayDeque<String> queue = new ArrayDeque<>();
    component.add(startKey);
    queue.add(startKey);
    while (!queue.isEmpty())
      for (String next : links.getOrDefault(queue.poll(), new HashSet<>()))
        if (component.add(next))
          queue.add(next);
    return component;
  }
}
