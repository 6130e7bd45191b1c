/*
 * Holds fixed build identifiers as static strings and returns them through static getters, joining
 * branch and build number into one label.
 */
package com.dranora.servlet;

/**
 * Building identification functions
 */
public class BuildIdentification {

  private static String BUILD_NUMBER = "6";
  private static String BRANCH_NUMBER = "1";
  private static String BUILD_TYPE = "";
  private static String BUILD_DATE = "2006/11/30 14:16";

  /**
   *
   * @return Build number
   */
  public static String getBuildNumber() {
    // With branch "1" and build "6" this gives "1.6"; a branch of "0" returns the build number
    // alone.
    if (!BRANCH_NUMBER.equals("0")) return BRANCH_NUMBER +"." +BUILD_NUMBER;
    else return BUILD_NUMBER;
  }

  /**
   *
   * @return Build type
   */
  public static String getBuildType() {
    return BUILD_TYPE;
  }

  /**
   *
   * @return Build Date
   */
  public static String getBuildDate() {
    return BUILD_DATE;
  }
}
