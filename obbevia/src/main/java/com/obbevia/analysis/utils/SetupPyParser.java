package com.obbevia.analysis.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetupPyParser {
  /**
   * In Python, identifiers must start with a letter or an underscore, followed by zero or more
   * letters, digits or underscores. Path separators followed by a further character are accepted
   * here as well, so that directory paths match too.
   */
  private static final String PY_IDENT = "[^\\d\\W](?:\\w|/[^/])*";
  private static final String PY_QUOTE = "[\"']";

  private static final String PY_MODULE_OR_EMPTY = PY_QUOTE + "((?:" + PY_IDENT + ")?)" + PY_QUOTE;
  private static final String PY_MODULE = PY_QUOTE + "(" + PY_IDENT + ")" + PY_QUOTE;

  /*
    Extracts a single package_dir mapping from setup.py, e.g.

        package_dir={'': 'build'}

    group 1 is the package name (possibly empty), group 2 is the directory it maps to.
  */
  private static final Pattern PACKAGE_DIR_MAPPING = Pattern.compile(
      "(?:"
        // dictionary key form
          + PY_QUOTE + "package_dir" + PY_QUOTE + "\\s*:"
        + "|"
        // keyword argument form
          + "package_dir\\s*="
        + ")"
      + "\\s*\\{\\s*" // optional whitespace, keys
        + PY_MODULE_OR_EMPTY + "\\s*:\\s*" // l:   "''"  or  ''
        + PY_MODULE  + "\\s*" // pkg: "'build'"  or "build"
      + "\\}"
      );

  public static Path getSpecifiedRoot(Path path) throws ParseException, IOException {
    return getSpecifiedRoot(new String(Files.readAllBytes(path)));
  }

  static Path getSpecifiedRoot(String text) throws ParseException {
    return new SetupPyParser().parse(text);
  }

  private SetupPyParser() { }

  private Path parse(String text) throws ParseException {
    Matcher m = PACKAGE_DIR_MAPPING.matcher(text);
    if (m.find()) {
      String left = m.group(1);
      String right = m.group(2);
      if (m.find()) {
        throw new ParseException("More than one package_dir key", m.start());
      }
      if (right.endsWith(left)) {
        String commonPrefix = right.substring(0, right.length() - left.length());
        return Paths.get(commonPrefix);
      }
      return Paths.get(right);
    } else {
      throw new ParseException("No package_dir key", 0);
    }
  }
}
