/*
 * Declares a JUnit test class whose single test method, testConfigure, is run by the JUnit runner.
 */
package jmetal.test.experiments.settings;

import org.junit.Test;

public class NSGAIIPermutation_SettingsTest {
  public NSGAIIPermutation_SettingsTest() {
  }

  
  @Test
  public void testConfigure() throws Exception {
    double epsilon = 1e-15;
  }
}
