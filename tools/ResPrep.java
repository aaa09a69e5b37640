import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Rewrites copies of the app's and the libraries' res folders so that Debian's aapt links them against
 * the API 29 framework-res.apk. Run as: java ResPrep.java FRAMEWORK_ATTRS_FILE MANIFEST_IN MANIFEST_OUT DIR...
 * Each DIR is a res folder, rewritten in place:
 * - folders qualified -vNN with NN above 29 go (only dynamic colours live there);
 * - each macro is inlined where it is used and its declaration removed;
 * - id, attr and percentage dimen declarations take the forms aapt v1 reads;
 * - "@id/x" outside values/ becomes "@+id/x" (aapt v1 reads no forward id reference);
 * - a framework attribute that API 29 lacks is dropped where it is set, and declared as the placeholder
 *   android_x where a declare-styleable names it, so the library's R still has its index.
 * The manifest copy loses the android: attributes that API 29 lacks.
 */
public class ResPrep {
  static Set<String> frameworkAttrs = new HashSet<>();
  static Set<String> placeholders = new TreeSet<>();
  static Map<String, String> macros = new HashMap<>();

  static final Pattern QUALIFIER_V = Pattern.compile("-v(\\d+)$");
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
  static final Pattern ANDROID_ATTR_USE = Pattern.compile("\\s+android:([A-Za-z_]+)\\s*=\\s*\"[^\"]*\"");
  static final Pattern ANDROID_ITEM = Pattern.compile("<item\\s+name=\"android:([A-Za-z_]+)\"[^>]*?(/>|>[^<]*</item>)");
  static final Pattern ANDROID_STYLEABLE_ATTR = Pattern.compile("<attr([^>]*?)\\sname=\"android:([A-Za-z_]+)\"([^>]*?)(/>|>)");

  public static void main(String[] args) throws IOException {
    frameworkAttrs.addAll(Files.readAllLines(Paths.get(args[0])));
    List<Path> dirs = new ArrayList<>();
    for (int i = 3; i < args.length; i++) dirs.add(Paths.get(args[i]));
    for (Path dir : dirs) {
      dropNewFolders(dir);
      for (Path xml : xmlFiles(dir)) {
        Matcher m = MACRO.matcher(read(xml));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
    for (Path dir : dirs) {
      for (Path xml : xmlFiles(dir)) {
        boolean values = xml.getParent().getFileName().toString().startsWith("values");
        String text = read(xml);
        String out = rewrite(text, values);
        if (!out.equals(text)) Files.write(xml, out.getBytes(StandardCharsets.UTF_8));
      }
    }
    if (!placeholders.isEmpty()) {
      Path values = dirs.get(0).resolve("values");
      Files.createDirectories(values);
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String name : placeholders) sb.append("  <attr name=\"android_").append(name).append("\" format=\"reference|color|dimension|float|integer|boolean|string|enum|flags\"/>\n");
      Files.write(values.resolve("zz_placeholders.xml"), sb.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
    String manifest = read(Paths.get(args[1]));
    Files.write(Paths.get(args[2]), dropUnknownAndroidAttrs(manifest).getBytes(StandardCharsets.UTF_8));
  }

  static String rewrite(String text, boolean values) {
    if (values) {
      text = MACRO.matcher(text).replaceAll("");
      text = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      text = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
      text = text.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
      Matcher m = ANDROID_STYLEABLE_ATTR.matcher(text);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String name = m.group(2);
        String rest = (m.group(1) + m.group(3)).replaceAll("\\s*format=\"[^\"]*\"", "");
        String repl;
        if (frameworkAttrs.contains(name)) {
          repl = "<attr name=\"android:" + name + "\"" + rest + m.group(4);
        } else {
          placeholders.add(name);
          repl = "<attr name=\"android_" + name + "\"" + rest + m.group(4);
        }
        m.appendReplacement(sb, Matcher.quoteReplacement(repl));
      }
      m.appendTail(sb);
      text = sb.toString();
      m = ANDROID_ITEM.matcher(text);
      sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
      m.appendTail(sb);
      text = sb.toString();
    } else {
      text = text.replace("\"@id/", "\"@+id/");
      text = dropUnknownAndroidAttrs(text);
    }
    for (Map.Entry<String, String> e : macros.entrySet()) {
      text = text.replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
      text = text.replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
    }
    return text;
  }

  static String dropUnknownAndroidAttrs(String text) {
    Matcher m = ANDROID_ATTR_USE.matcher(text);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
    m.appendTail(sb);
    return sb.toString();
  }

  static void dropNewFolders(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return;
    try (Stream<Path> s = Files.list(dir)) {
      for (Path sub : (Iterable<Path>) s::iterator) {
        Matcher m = QUALIFIER_V.matcher(sub.getFileName().toString());
        if (m.find() && Integer.parseInt(m.group(1)) > 29) deleteTree(sub);
      }
    }
  }

  static List<Path> xmlFiles(Path dir) throws IOException {
    List<Path> files = new ArrayList<>();
    if (!Files.isDirectory(dir)) return files;
    try (Stream<Path> s = Files.walk(dir)) {
      s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
    }
    return files;
  }

  static void deleteTree(Path p) throws IOException {
    try (Stream<Path> s = Files.walk(p)) {
      s.sorted((a, b) -> b.compareTo(a)).forEach(x -> x.toFile().delete());
    }
  }

  static String read(Path p) throws IOException {
    return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
  }
}
