/*
 * Tests HierarchicalComponent's static cache of hierarchy levels per metric group, filled from
 * MonitoringServer on 18443, and its conversion of vectors with a leading wildcard. Before each
 * test the cache is cleared and its private static lastModifiedTime reset to 0 by reflection, so
 * every test starts as at start-up and its first lookup fetches.
 */
package com.dorrerio.autoRca.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.autoRca.constants.Constants;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

class HierarchicalComponentTest {

  private static final String IP = "https://127.0.0.1:18443";

  @BeforeAll
  static void startStandIn() throws Exception {
    MonitoringServer.start(18443);
    new Constants().init("config/", "127.0.0.1:18443");
  }

  /** An empty cache, as at start-up, so the next lookup fetches. */
  @BeforeEach
  void emptyCache() throws Exception {
    HierarchicalComponent.getHierarchicalComponent().clear();
    Field lastModifiedTime = HierarchicalComponent.class.getDeclaredField("lastModifiedTime");
    lastModifiedTime.setAccessible(true);
    // setLong with a null target works only because the field is static.
    lastModifiedTime.setLong(null, 0);
  }

  @Test
  void aGroupTheServerDoesNotHaveIsBlank() {
    // The unknown group 10999 throws AiopsException, but the fetch it caused has still filled the
    // cache, as the entry for 10001 shows.
    assertThrows(AiopsException.class, () -> new HierarchicalComponent().getHierarchialComponentLevel("10999", 1001, IP, null));
    assertTrue(HierarchicalComponent.getHierarchicalComponent().containsKey("10001"));
  }

  @Test
  void aGroupTheServerDoesNotHaveHasNoMAttributes() {
    // Unlike the level lookup, the attribute lookup gives an empty result for an unknown group
    // instead of throwing.
    assertTrue(new HierarchicalComponent().getGroupMAttribute("10999", 1001, IP, null).isEmpty());
    assertTrue(HierarchicalComponent.getHierarchicalComponent().containsKey("10001"));
  }

  @Test
  void aDerivedGroupIsFoundAfterAPlainGroupsFetch() throws Exception {
    HierarchicalComponent hcomp = new HierarchicalComponent();
    assertEquals("Tier>Server", hcomp.getHierarchialComponentLevel("10001", 1001, IP, null));
    // a later lookup, not one in the fetch's millisecond
    Thread.sleep(20);
    assertEquals("Tier>Server>BusinessTransaction", hcomp.getHierarchialComponentLevel("1000001", 1001, IP, null));
  }

  @Test
  void aVectorStartingWithTheWildcardGetsAStarForEachMissingLevel() {
    String hComp = "Tier>Server>BusinessTransaction>Instance";
    // Four levels and one given value leave three missing levels, each filled with a star:
    // "*>*>*>jvm1". With two levels it gives "*>web1".
    String converted = HierarchicalComponent.getHierarchicalWiseConversionVector(hComp, ".*>jvm1");
    assertEquals("*>*>*>jvm1", converted);
    // The converted vector yields one tag per level, four here.
    assertEquals(4, new HierarchicalComponent().getSubjectWiseTags(hComp, converted).size());
    assertEquals("*>web1", HierarchicalComponent.getHierarchicalWiseConversionVector("Tier>Server", ".*>web1"));
  }
}
