/*
 * Stand-in for the outside utility library Cav.ML.Utility, which cannot be had: file readers,
 * MD5 hashing and the event log, with only the members that autoRca calls.
 */
package Cav.ML.Utility;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utils {

  /** Reads "key SEP value" lines; each line is split at the first separator only. */
  public static HashMap<String, String> extractProperties(String path, String delimiterRegex) throws IOException {
    HashMap<String, String> props = new HashMap<>();
    for (String line : extractProperties(path)) {
      String[] kv = line.split(delimiterRegex, 2);
      if (kv.length == 2)
        props.put(kv[0].trim(), kv[1].trim());
    }
    return props;
  }

  /** Non-blank, trimmed lines of a file, "#" comments left out. */
  public static List<String> extractProperties(String path) throws IOException {
    List<String> lines = new ArrayList<>();
    for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
      line = line.trim();
      if (!line.isEmpty() && !line.startsWith("#"))
        lines.add(line);
    }
    return lines;
  }

  /** The whole file, its lines joined by joiner; "" when it cannot be read. */
  public static String ReadFromfile(String path, String joiner) {
    try {
      return String.join(joiner, Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
    } catch (IOException e) {
      return "";
    }
  }

  /** The file as a JSON object; an empty object when the file is absent. */
  public static JsonObject readFileasJson(String path) throws IOException {
    if (!new File(path).exists())
      return new JsonObject();
    return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
  }

  public static String generateMD5Hash(String s) throws NoSuchAlgorithmException {
    byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
    return String.format("%032x", new BigInteger(1, digest));
  }

  /** Appends a time-stamped event to the event log that Constants names, else to stderr. */
  public static synchronized void logEvents(String stackTrace, String message) {
    String entry = TimeMorpher.millisToDate(System.currentTimeMillis(), "MM/dd/yyyy HH:mm:ss") + " " + message + "\n" + stackTrace + "\n";
    if (Constants.eventLogFile == null) {
      System.err.print(entry);
      return;
    }
    File log = new File(Constants.eventLogFile);
    log.getParentFile().mkdirs();
    try (FileWriter w = new FileWriter(log, true)) {
      w.write(entry);
    } catch (IOException e) {
      System.err.print(entry);
    }
  }
}
