/*
 * Stand-in for db.Constants of the outside persistence library: the PostgreSQL connection
 * settings that db.psql.ExecuteQuery uses, for a server on localhost:5432.
 */
package db;

public class Constants {

  public static String dbName;
  public static String dbUserName;
  public static String dbPassWord;
  public static boolean enableDbConnectionPool;
  public static String dateFormat;
  public static int batchSize;
  public static int minIdle;
  public static int poolSize;

  public Constants(String dbName, String dbUserName, String dbPassWord, boolean enableDbConnectionPool, String dateFormat,
      int batchSize, int minIdle, int poolSize, boolean flag) {
    Constants.dbName = dbName;
    Constants.dbUserName = dbUserName;
    Constants.dbPassWord = dbPassWord;
    Constants.enableDbConnectionPool = enableDbConnectionPool;
    Constants.dateFormat = dateFormat;
    Constants.batchSize = batchSize;
    Constants.minIdle = minIdle;
    Constants.poolSize = poolSize;
  }

  public static String url() {
    return "jdbc:postgresql://localhost:5432/" + dbName;
  }
}
