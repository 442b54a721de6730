import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step for a plain-Maven Android project (no Android SDK, no Gradle), run by exec-maven-plugin as a
 * single-file Java program (java build-tools/AarPrep.java key=value...), after maven-dependency-plugin has
 * copied every AAR dependency to one folder.
 *
 * For every *.aar there it
 *  - unpacks classes.jar and libs/*.jar into the classes dir (target/classes), where kotlinc, javac and
 *    surefire find them; warns when two AARs carry the same class (two versions of one library),
 *  - copies res/ to WORK/aar-res/NAME/res, rewritten so that Debian's aapt (aapt 1, API-29 framework) takes it:
 *      drop folders qualified -vNN with NN > 29; <id name=x/> becomes <item type="id" name=x/>;
 *      AAPT2 <macro>s are expanded; <dimen>N%</dimen> becomes <item type="dimen">; "@id/" in non-values
 *      files becomes "@+id/" (forward references); android: attributes the API-29 framework lacks
 *      (android:lStar) are dropped from XML and styles, and in a declare-styleable replaced by a local
 *      attr android_NAME so that R.styleable.X_android_NAME still exists; format= on android: attrs
 *      and repeated attrs in one declare-styleable are removed,
 * then runs aapt once over the app res (and the app's assets) and all library res: R.java for the app package and every library
 * package (--extra-packages, plus extraPackages=), compiled straight into the classes dir, and the
 * resource package (apk=) that Robolectric loads through com/android/tools/test_config.properties.
 * Skips all of it when nothing under aars=, manifest=, res= or self= changed since the last run.
 *
 * Args (key=value): aars= classes= manifest= res= gen= apk= work= [framework=] [extraPackages=a.b,c.d]
 *                   [self=build-tools]
 */
public class AarPrep {
  static final int MAX_API = 29;
  static final Set<String> MISSING_ANDROID_ATTRS = new TreeSet<>();
  static final Pattern VERSION_QUAL = Pattern.compile("-v(\\d+)(?=$|-)");
  static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  static final Pattern STYLEABLE = Pattern.compile("<declare-styleable\\b.*?</declare-styleable>", Pattern.DOTALL);
  static final Pattern SELF_ATTR = Pattern.compile("\\s*<attr\\s+name=\"([^\"]+)\"[^>]*/>");

  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    for (String a : args) { int i = a.indexOf('='); o.put(a.substring(0, i), a.substring(i + 1)); }
    Path aarDir = Paths.get(o.get("aars")), classesDir = Paths.get(o.get("classes")),
        manifest = Paths.get(o.get("manifest")), appRes = Paths.get(o.get("res")),
        framework = Paths.get(o.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk")),
        rDir = Paths.get(o.get("gen")), apFile = Paths.get(o.get("apk")), work = Paths.get(o.get("work"));
    List<String> extraAppPkgs = o.getOrDefault("extraPackages", "").isBlank() ? List.of()
        : Arrays.asList(o.get("extraPackages").split("[,:]"));
    if (!Files.isRegularFile(framework)) throw new IllegalStateException(framework
        + " is missing: apt-get install -y aapt android-framework-res");
    Files.createDirectories(work);
    Path stamp = work.resolve("stamp");
    Path appAssets = appRes.resolveSibling("assets"), fetchedAssets = Paths.get(o.getOrDefault("fetchedAssets", "none"));
    if (upToDate(stamp, List.of(aarDir, manifest, appRes, appAssets, fetchedAssets, Paths.get(o.getOrDefault("self", "build-tools"))))
        && Files.exists(apFile)) {
      System.out.println("AarPrep: up to date");
      return;
    }
    Set<String> fwAttrs = frameworkAttrs(framework);
    String appPkg = match(PKG, Files.readString(manifest));

    List<Path> aars;
    try (Stream<Path> s = Files.list(aarDir)) {
      aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    // name -> (relative res path -> bytes)
    Map<String, Map<String, byte[]>> res = new LinkedHashMap<>();
    Map<String, String> macros = new HashMap<>();
    LinkedHashSet<String> pkgs = new LinkedHashSet<>();
    Files.createDirectories(classesDir);
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Map<String, byte[]> files = new TreeMap<>();
      String pkg = null;
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            try (InputStream in = z.getInputStream(e)) { unjar(in, classesDir, name); }
          } else if (n.equals("AndroidManifest.xml")) {
            pkg = match(PKG, new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
          } else if (n.startsWith("res/")) {
            String[] parts = n.split("/");
            if (parts.length != 3 || tooNew(parts[1])) continue;
            byte[] b = z.getInputStream(e).readAllBytes();
            if (n.endsWith(".xml")) {
              String t = new String(b, StandardCharsets.UTF_8);
              Matcher m = MACRO.matcher(t);
              while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
            files.put(n.substring(4), b);
          }
        }
      }
      if (!files.isEmpty()) {
        res.put(name, files);
        if (pkg != null && !pkg.equals(appPkg)) pkgs.add(pkg);
      }
    }

    // write the rewritten library res folders
    Path resRoot = work.resolve("aar-res");
    deleteTree(resRoot);
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", manifest.toString(), "-I", framework.toString(),
        "-J", rDir.toString(), "-F", apFile.toString()));
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
    if (Files.isDirectory(fetchedAssets)) { cmd.add("-A"); cmd.add(fetchedAssets.toString()); } // assets the build fetched
    for (Map.Entry<String, Map<String, byte[]>> lib : res.entrySet()) {
      Path dir = resRoot.resolve(lib.getKey()).resolve("res");
      for (Map.Entry<String, byte[]> f : lib.getValue().entrySet()) {
        Path out = dir.resolve(f.getKey());
        Files.createDirectories(out.getParent());
        byte[] b = f.getValue();
        if (f.getKey().endsWith(".xml")) b = fixXml(new String(b, StandardCharsets.UTF_8), macros, fwAttrs,
            f.getKey().startsWith("values")).getBytes(StandardCharsets.UTF_8);
        Files.write(out, b);
      }
      cmd.add("-S"); cmd.add(dir.toString());
    }
    if (!MISSING_ANDROID_ATTRS.isEmpty()) {
      Path compat = resRoot.resolve("_android-attr-compat").resolve("res");
      Files.createDirectories(compat.resolve("values"));
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String a : MISSING_ANDROID_ATTRS)
        sb.append("  <attr name=\"android_").append(a).append("\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>\n");
      Files.writeString(compat.resolve("values").resolve("attrs.xml"), sb.append("</resources>\n").toString());
      cmd.add("-S"); cmd.add(compat.toString());
    }
    pkgs.addAll(extraAppPkgs);
    if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
    deleteTree(rDir);
    Files.createDirectories(rDir);
    Files.createDirectories(apFile.toAbsolutePath().getParent());
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc + "; command in " + work.resolve("aapt-command.txt"));
    // compile the R classes straight into the classes dir, so kotlinc and javac see them as a library
    List<String> rFiles;
    try (Stream<Path> s = Files.walk(rDir)) {
      rFiles = s.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
    }
    List<String> jc = new ArrayList<>(List.of("-nowarn", "-encoding", "UTF-8", "--release", "8", "-d", classesDir.toString()));
    jc.addAll(rFiles);
    int jrc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, jc.toArray(new String[0]));
    if (jrc != 0) throw new IllegalStateException("javac of R classes failed");
    for (String c : CLASHES) System.out.println("AarPrep: WARNING: the same classes in " + c + " (two versions of one library?)");
    Files.writeString(stamp, "ok\n");
    System.out.println("AarPrep: " + aars.size() + " AARs, " + res.size() + " with resources, R for " + (pkgs.size() + 1) + " packages");
  }

  static String fixXml(String t, Map<String, String> macros, Set<String> fwAttrs, boolean values) {
    t = MACRO.matcher(t).replaceAll("");
    t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
    for (int i = 0; i < 10 && t.contains("@macro/"); i++) {
      t = MACRO_REF.matcher(t).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
    }
    // android: attributes unknown to the API-29 framework (as XML attributes, styleable attrs, style items)
    t = replace(t, Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\""), m -> fwAttrs.contains(m.group(1)) ? m.group() : "");
    // in a declare-styleable, keep the R.styleable.X_android_NAME index that library code reads: point it at
    // a local attr android_NAME (defined once in the extra res folder), which no XML ever sets
    t = replace(t, Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>"), m -> {
      if (fwAttrs.contains(m.group(1))) return m.group();
      MISSING_ANDROID_ATTRS.add(m.group(1));
      return "<attr name=\"android_" + m.group(1) + "\"/>";
    });
    t = replace(t, Pattern.compile("\\s*<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>"), m -> fwAttrs.contains(m.group(1)) ? m.group() : "");
    // android attrs cannot be given a format again
    t = t.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"android:", "<attr name=\"android:");
    t = t.replaceAll("(<attr\\s+name=\"android:[A-Za-z0-9_]+\")\\s+format=\"[^\"]*\"", "$1");
    // aapt takes a fraction only as <item type="dimen">
    t = t.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
    // aapt2 allows @id/x before the @+id/x that defines it; aapt needs @+id
    if (!values) t = t.replace("\"@id/", "\"@+id/");
    // the same attr twice in one declare-styleable (aapt2 tolerates it, aapt does not)
    t = replace(t, STYLEABLE, m -> {
      Set<String> seen = new HashSet<>();
      return replace(m.group(), SELF_ATTR, a -> seen.add(a.group(1)) ? a.group() : "");
    });
    return t;
  }

  static String replace(String t, Pattern p, java.util.function.Function<Matcher, String> f) {
    Matcher m = p.matcher(t);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
    m.appendTail(sb);
    return sb.toString();
  }

  static boolean upToDate(Path stamp, List<Path> inputs) throws IOException {
    if (!Files.exists(stamp)) return false;
    long t = Files.getLastModifiedTime(stamp).toMillis();
    for (Path in : inputs) {
      if (!Files.exists(in)) continue;
      try (Stream<Path> s = Files.walk(in)) {
        if (s.anyMatch(p -> { try { return Files.getLastModifiedTime(p).toMillis() > t; } catch (IOException e) { return true; } }))
          return false;
      }
    }
    return true;
  }

  static boolean tooNew(String folder) {
    Matcher m = VERSION_QUAL.matcher(folder);
    return m.find() && Integer.parseInt(m.group(1)) > MAX_API;
  }

  static Set<String> frameworkAttrs(Path apk) throws Exception {
    Process p = new ProcessBuilder("aapt", "dump", "resources", apk.toString()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) throw new IllegalStateException("aapt dump failed: " + out);
    Set<String> s = new HashSet<>();
    Matcher m = Pattern.compile("android:attr/([A-Za-z0-9_]+)").matcher(out);
    while (m.find()) s.add(m.group(1));
    return s;
  }

  static final Map<String, String> CLASS_OWNER = new HashMap<>();
  static final Set<String> CLASHES = new TreeSet<>();

  static void unjar(InputStream in, Path dest, String owner) throws IOException {
    ZipInputStream z = new ZipInputStream(in);
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("module-info.class") || n.startsWith("META-INF/versions/")
          || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
      Path out = dest.resolve(n).normalize();
      if (!out.startsWith(dest)) continue;
      if (n.endsWith(".class")) {
        String prev = CLASS_OWNER.put(n, owner);
        if (prev != null && !prev.equals(owner)) CLASHES.add(prev + " / " + owner);
      }
      Files.createDirectories(out.getParent());
      Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static String match(Pattern p, String s) {
    Matcher m = p.matcher(s);
    return m.find() ? m.group(1) : null;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
}
