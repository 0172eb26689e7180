/*
 * Scenario of the monitoring server's stand-in (see MonitoringServer): metric groups, series, back
 * correlations, exceptions, transaction calls and alert rules read from a JSON file, and the series values computed per minute.
 */
package standin;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Scenario {

  static final int WAVE_MINUTES = 15;

  static class Graph { int id; String name; String classification; List<String> expression = List.of(); }
  static class Group { int id; String name; String hierarchy; List<Graph> graphs = List.of(); }
  static class Spike { int at; int minutes; double add; }
  static class Series { String metric; String vector; double base; double wave; long count = 1; List<Spike> spikes = List.of(); }
  static class Call { String from; String to; }
  static class ExceptionStat { String vector; String name; String classId; String throwingClassId; String throwingMethodId; String backend; int at; int minutes; }
  static class AlertRule { String metric; double threshold; int severity; String rule; }

  List<Group> groups = List.of();
  List<Series> series = List.of();
  Map<String, List<String>> backCorrelations = Map.of();
  List<ExceptionStat> exceptions = List.of();
  List<AlertRule> alerts = List.of();
  List<Call> calls = List.of();
  /** Epoch minute of the server start; offsets in the file count from it. */
  transient long startMinute;

  static Scenario load(String file) throws java.io.IOException {
    try (Reader in = file == null
        ? new InputStreamReader(Scenario.class.getResourceAsStream("scenario.json"), StandardCharsets.UTF_8)
        : Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
      Scenario s = new Gson().fromJson(in, Scenario.class);
      s.startMinute = System.currentTimeMillis() / 60000;
      return s;
    }
  }

  Group group(int id) {
    return groups.stream().filter(g -> g.id == id).findFirst().orElse(null);
  }

  Graph graph(Group group, int id) {
    return group == null ? null : group.graphs.stream().filter(g -> g.id == id).findFirst().orElse(null);
  }

  List<Series> series(String metric, Predicate<String> vector) {
    List<Series> found = new ArrayList<>();
    for (Series s : series)
      if (s.metric.equals(metric) && vector.test(s.vector))
        found.add(s);
    return found;
  }

  /** Base level, a 15-minute sine of amplitude wave, and every spike active at that minute. */
  double value(Series s, long minute) {
    long offset = minute - startMinute;
    double v = s.base + s.wave * Math.sin(2 * Math.PI * offset / WAVE_MINUTES);
    for (Spike spike : s.spikes)
      if (active(spike.at, spike.minutes, offset))
        v += spike.add;
    return Math.round(v * 100) / 100.0;
  }

  boolean spikeAt(Series s, long minute) {
    return s.spikes.stream().anyMatch(spike -> active(spike.at, spike.minutes, minute - startMinute));
  }

  static boolean active(int at, int minutes, long offset) {
    return offset >= at && offset < at + minutes;
  }
}
