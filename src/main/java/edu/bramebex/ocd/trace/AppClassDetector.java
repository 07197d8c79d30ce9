package edu.bramebex.ocd.trace;

/**
 * Determines if a class is within the body of the application.
 * 
 * TODO: This is a convenient hack that depends on the fact that packages and class names
 * are separated by the '/' character and that application classes are in the same prefixed
 * namespace as the class containing the main method. This will not work when performance
 * sensitive third-party code is called by the application.
 *
 */
public class AppClassDetector {
  public static final int APP_PACKAGE_DEPTH = 2;
  
  private final String prefix;
  
  public AppClassDetector(String mainClassName) {
    int packageDepth = 0;
    int delimIndex = -1;
    // Stops at the APP_PACKAGE_DEPTH-th '/', so at most two package levels are kept. For example,
    // "java/lang/test/String" gives "java/lang/", and "/d/d" gives "/d/".
    for (int i = 0; packageDepth < APP_PACKAGE_DEPTH && i < mainClassName.length(); i++) {
      if (mainClassName.charAt(i) == '/') {
        packageDepth++;
        delimIndex = i;
      }
    }
    // With no '/', delimIndex stays -1 and the prefix is empty. "java/String" gives "java/".
    this.prefix = mainClassName.substring(0, delimIndex + 1);
  }
  
  public boolean isApplicationClass(String className) {
    // An empty prefix comes from a main class with no '/' in its name, so only names without '/'
    // match.
    if (prefix.isEmpty()) {
      return !className.contains("/");
    }
    return className.startsWith(prefix);
  }
  
  public static void main(String[] args) {
    System.out.println(new AppClassDetector("java/lang/String").prefix);
    System.out.println(new AppClassDetector("java/String").prefix);
    System.out.println(new AppClassDetector("String").prefix);
    System.out.println(new AppClassDetector("java/lang/test/String").prefix);
    System.out.println(new AppClassDetector("java/lang/abc/def/String").prefix);
    System.out.println(new AppClassDetector("").prefix);
    System.out.println(new AppClassDetector("/d/d").prefix);
    System.out.println(new AppClassDetector("//d").prefix);
  }
}
