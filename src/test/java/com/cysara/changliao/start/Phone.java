/*
 * Drives the app's activities under Robolectric as a scripted phone. main runs the one test
 * method, run, which opens the manifest's launcher activity. It then reads one action per line,
 * applies it through act, lets the main looper and the app's threads settle, and prints and draws
 * the screen. A stack of Screen records, top first, holds each opened activity's controller and
 * its starting intent: open pushes onto it, while close and tick remove screens, resume the one
 * below and hand it the finished activity's result. Permission prompts, file pickers and the
 * overlay setting are not opened as screens; they are remembered in fields until allow, deny or
 * pick answers them.
 */
package com.cysara.changliao.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as the phone runs it (the README's start command): the launcher activity from the manifest, each
 * activity it starts, and user actions one per line (tap ID, type ID|SHOWN TEXT, press TEXT, hold ID|TEXT, menu TITLE,
 * allow, deny, pick FILE, page METHOD [OPERATION PAYLOAD], back, wait MS) from the file in -Dphone.actions or standard input. After each it prints the screen
 * (shown popups and dialogs first, a list row per line) and writes target/screens/NN-action.png.
 * Not a test: run by ./start through main().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = PhoneMedia.class)
public class Phone {
  /**
   * Upper bound on one settle call, measured in real milliseconds; once it passes, settle reports
   * that the app is still busy and returns anyway.
   */
  private static final long SETTLE_MS = 10_000; // real time
  /**
   * Name under which the shown WebView's JavaScript interface must be registered for the page
   * action to find it.
   */
  private static final String PAGE_BRIDGE = "MeetingNative";
  /**
   * Opened activities as Screen records; peek gives the top one, and an empty stack ends the
   * action loop in run.
   */
  private final Deque<Screen> stack = new ArrayDeque<>(); // top first
  private final File shots = new File("target/screens");
  private Application app;
  private ShadowLooper main;
  /**
   * Source of the NN prefix of each header and screenshot name; header raises it by one per call.
   */
  private int step;
  /**
   * Toast count already reported, so show prints a toast only when a new one has appeared since
   * the previous screen.
   */
  private int toasts;
  /**
   * Written on any thread by the default uncaught-exception handler and read by tick on the test
   * thread, hence volatile.
   */
  private volatile Throwable crash;
  /**
   * getLastRequestedPermission keeps returning the same request, so this set stops a second allow
   * or deny from answering it again.
   */
  private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
  private Intent pendingPick; // a file or picture request that the system's picker would answer
  /**
   * The activity that started pendingPick; it gets the pick result even if another screen is on
   * top by then.
   */
  private Activity pickingActivity;
  private Intent pendingOverlay; // the system's "show over other apps" screen, answered by allow or deny
  private Activity overlayActivity;
  /**
   * One controller per started service class, created on its first start and reused for later
   * start commands until the service stops.
   */
  private final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<?>> services = new java.util.LinkedHashMap<>();
  /**
   * Last request number handed to the page bridge; the first page request gets 1.
   */
  private int pageRequests;
  /**
   * Last evaluated JavaScript already printed, so show prints a page call only when it differs
   * from the previous one.
   */
  private String pageSeen;

  /**
   * resumed turns false once another screen covers this one, so open and close pause and stop only
   * a screen that is still running.
   */
  private static final class Screen {
    final ActivityController<? extends Activity> c; final Intent intent; boolean resumed = true;
    Screen(ActivityController<? extends Activity> c, Intent intent) { this.c = c; this.intent = intent; }
  }

  public static void main(String[] args) {
    // An actions file named on the command line overrides the phone.actions property that run
    // reads.
    if (args.length > 0) System.setProperty("phone.actions", args[0]);
    Result r = JUnitCore.runClasses(Phone.class);
    for (Failure f : r.getFailures()) { // the app's part of the trace
      StringBuilder b = new StringBuilder("STOPPED:");
      // Drops frames of JUnit, Robolectric internals and the JDK base module and keeps the message
      // and the app's frames; a line such as "at org.junit.runners.ParentRunner..." is skipped.
      for (String l : f.getTrace().split("\n")) if (!l.matches("\\s+at (org\\.junit|org\\.robolectric\\.internal|java\\.base/).*")) b.append('\n').append(l);
      System.out.println(b);
    }
    System.exit(r.wasSuccessful() ? 0 : 1); // the app's OkHttp and coroutine threads would keep the JVM up
  }

  @Test
  public void run() throws Exception {
    app = RuntimeEnvironment.getApplication();
    main = shadowOf(Looper.getMainLooper());
    PhoneMedia.player();
    // Background crashes are only recorded here; tick rethrows them on the test thread, so the run
    // stops with the app's trace attached.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
    shots.mkdirs();
    // Old screenshots are deleted so the folder holds only this run's, numbered from 00.
    for (File f : shots.listFiles()) if (f.getName().endsWith(".png")) f.delete();
    // The intent the home screen would use; null means no activity in the manifest has a
    // MAIN/LAUNCHER filter.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
    open(launch);
    settle();
    show(header("launch"));
    // An empty property means the actions come from standard input, so a script can be piped in.
    String file = System.getProperty("phone.actions", "");
    try (BufferedReader in = new BufferedReader(file.isEmpty()
        ? new InputStreamReader(System.in, StandardCharsets.UTF_8) : new FileReader(file, StandardCharsets.UTF_8))) {
      // Ends at the end of input or as soon as the last activity has closed; lines after that are
      // never read.
      for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        String name = header(line);
        // Split into at most three parts so the third keeps its blanks: "type name Hello there"
        // gives {type, name, Hello there}.
        act(line.split("\\s+", 3));
        show(name);
      }
    }
    if (stack.isEmpty()) System.out.println("(the app has closed)");
  }

  private void act(String[] a) throws Exception {
    switch (a[0]) {
      case "tap": {
        // A numeric third word picks the n-th match, so "tap cell 3" taps the third shown view
        // with id cell; otherwise find looks the id up.
        View v = a.length > 2 && a[2].matches("\\d+") ? nth(a[1], Integer.parseInt(a[2])) : find(a), t = v;
        while (t != null && !t.isClickable() && t.getParent() instanceof View) t = (View) t.getParent();
        // t stops at the nearest clickable ancestor or at the root; only a clickable t replaces v,
        // so a view with no clickable ancestor is still clicked itself.
        if (t != null && t.isClickable()) v = t;
        // Enabled is checked on the chosen target, so a disabled button is reported rather than
        // clicked, matching a finger.
        if (v != null && !v.isEnabled()) say(a[1] + " is disabled: the tap does nothing");
        else if (v != null) fingerClick(v);
        break;
      }
      case "press": {
        // press matches by text only: the words after press joined by single spaces, compared with
        // the shown text after trimming and collapsing.
        View v = a.length < 2 ? say("missing text after 'press'") : byText(line(a));
        // click, unlike tap, also turns a tap on a list row into the list's item click.
        if (v != null) click(v);
        break;
      }
      case "hold": {
        if (a.length > 2 && a[2].matches("\\d+")) { // a finger held on it that long, then lifted
          // Only the id word is passed on, so the duration is never read as part of a text to
          // match.
          View v = find(new String[] {a[0], a[1]}, true);
          if (v != null) hold(v, Long.parseLong(a[2]));
          break;
        }
        // Without a duration, the long click runs directly on the nearest long-clickable view or
        // ancestor, found by id or else by the whole text.
        View v = find(a, true), t = v;
        while (t != null && !t.isLongClickable() && t.getParent() instanceof View) t = (View) t.getParent();
        if (t != null && t.isLongClickable()) t.performLongClick();
        else if (v != null) say(a[1] + " does nothing when held");
        break;
      }
      case "menu":
        if (a.length < 2) say("missing title after 'menu'");
        else menu(line(a));
        break;
      case "pick":
        if (a.length < 2) say("missing file after 'pick'");
        else if (pendingPick == null) say("nothing asks for a file");
        else if (!new File(line(a)).isFile()) say("no file " + line(a));
        else {
          // Camera requests carry EXTRA_OUTPUT: the file's bytes are copied into that Uri and the
          // result has no data, while a picker result carries a file Uri of the chosen path.
          android.net.Uri output = pendingPick.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
          if (output != null) // a camera: the capture is written where the app asked
            try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) { out.write(Files.readAllBytes(new File(line(a)).toPath())); }
          // receiveResult matches the stored request intent, so the asking activity gets back the
          // request code it used.
          shadowOf(pickingActivity).receiveResult(pendingPick, Activity.RESULT_OK,
              output != null ? null : new Intent().setData(android.net.Uri.fromFile(new File(line(a)).getAbsoluteFile())));
          // Cleared so a second pick without a new request reports that nothing asks.
          pendingPick = null;
        }
        break;
      case "photo":
      case "video":
        // Puts the file into the media store through PhoneMedia with no request pending; the verb
        // video selects the video kind.
        if (a.length < 2 || !new File(line(a)).isFile()) say("no file " + (a.length < 2 ? "given" : line(a)));
        else System.out.println("  (the gallery now holds " + line(a) + ": " + PhoneMedia.store(app, new File(line(a)), a[0].equals("video")) + ")");
        break;
      case "allow":
      case "deny":
        answer(a[0].equals("allow"));
        break;
      case "type": {
        // A word that is neither an id name in the app nor a qualified name is taken as the
        // field's current text or hint, so "type Search cats" fills an unnamed field hinted
        // Search.
        View v = a.length > 1 && app.getResources().getIdentifier(a[1], "id", app.getPackageName()) == 0 && !a[1].contains(":")
            ? field(a[1]) : find(a);
        if (v instanceof EditText) { // typed: the cursor follows the text, as the text watchers see it
          ((EditText) v).setText("");
          ((EditText) v).append(a.length > 2 ? a[2] : "");
        } else if (v instanceof TextView) ((TextView) v).setText(a.length > 2 ? a[2] : "");
        else if (v != null) say(a[1] + " is not a text field");
        break;
      }
      case "back": {
        // roots lists the topmost window first, so back reaches a dialog or popup before the
        // activity.
        View top = roots().get(0);
        Dialog d = dialogOf(top);
        // Dialog.onBackPressed lets the dialog apply its own cancel rule.
        if (d != null) d.onBackPressed();
        else if (top != stack.peek().c.get().getWindow().getDecorView()) { // a popup window
          // A full key press, down then up, so a window that reacts to either event sees it.
          top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
          top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else stack.peek().c.get().onBackPressed();
        break;
      }
      case "page": { // what the meeting page's script calls on its bridge (this WebView runs no script)
        // Only the first WebView found, searching the topmost window first, is addressed.
        android.webkit.WebView w = webViews().stream().findFirst().orElse(null);
        Object bridge = w == null ? null : shadowOf(w).getJavascriptInterface(PAGE_BRIDGE);
        // The rest of the line splits into the method, then for request an operation and a
        // payload; "page request join" calls request("1", "join", "{}") with the default empty
        // object.
        String[] p = a.length < 2 ? new String[0] : line(a).split("\\s+", 3);
        if (bridge == null) say("no page with " + PAGE_BRIDGE + " is shown");
        else if (p.length == 0) say("missing method after 'page'");
        else if (p[0].equals("request")) // the page numbers its requests from 1
          bridge.getClass().getMethod("request", String.class, String.class, String.class)
              .invoke(bridge, String.valueOf(++pageRequests), p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "{}");
        else {
          // Any other word is called reflectively as a method with no arguments; an unknown name
          // throws NoSuchMethodException out of act.
          Object out = bridge.getClass().getMethod(p[0]).invoke(bridge);
          if (out != null) System.out.println("  page <- " + out);
        }
        break;
      }
      case "wait":
        // wait ticks for that many real milliseconds, 1000 when no number follows; each tick
        // sleeps 20 ms and advances the looper 20 ms.
        long end = System.currentTimeMillis() + (a.length > 1 && a[1].matches("\\d+") ? Long.parseLong(a[1]) : 1000);
        while (System.currentTimeMillis() < end) tick(20);
        break;
      default:
        say("unknown action '" + a[0] + "' (tap ID, type ID TEXT, press TEXT, hold ID|TEXT, menu TITLE, allow, deny, pick FILE, photo FILE, video FILE, page METHOD, back, wait MS)");
    }
    // Every action is followed by settling, even one that only reported a problem, so the printed
    // screen includes any work it queued.
    settle();
  }

  /**
   * Runs the main looper (its clock 2.5x real time) until nothing is due, no worker runs and no screen changes;
   * while a clip plays the screen is shown once nothing else is due, as the clip plays in real time (wait).
   */
  private void settle() throws Exception {
    long start = System.currentTimeMillis();
    // Forty quiet rounds in a row count as settled, each at least 20 ms of real sleep plus 50 ms
    // of looper time; any busy round resets the count.
    for (int quiet = 0; quiet < 40; ) {
      // The bitwise | evaluates all three checks on every round.
      boolean busy = tick(50) | !main.isIdle() | workersBusy();
      // While media plays, the first quiet round is enough; settle does not wait for forty.
      if (!busy && PhoneMedia.playing()) return;
      quiet = busy ? 0 : quiet + 1;
      if (System.currentTimeMillis() - start > SETTLE_MS) { say("(still busy after 10 s; going on)"); return; }
    }
  }

  /**
   * One step of the simulated phone: sleeps 20 ms so app threads can run, advances the main looper
   * by simMs, then carries out what the app asked of the system (starting activities and services,
   * stopping services, downloads, finishing activities). Returns whether any of these changed
   * something.
   */
  private boolean tick(long simMs) throws Exception {
    Thread.sleep(20);
    main.idleFor(Duration.ofMillis(simMs));
    // Checked after each looper step, so a crash surfaces close to the action that caused it.
    if (crash != null) throw new RuntimeException("the app crashed on a background thread", crash);
    boolean changed = false;
    // Drains, in order, every activity start the app requested since the last tick.
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; changed = true) open(i);
    for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; changed = true) { // the system runs a started service
      Intent i = next;
      Class<? extends android.app.Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Service.class);
      // The first start creates the service; every start, first or later, delivers onStartCommand
      // with flags 0 and start id 1.
      services.computeIfAbsent(cls, k -> Robolectric.buildService(cls, i).create()).withIntent(i).startCommand(0, 1);
    }
    for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; changed = true) {
      // stopService removes and destroys the controller; a stop for a service never started here
      // is ignored.
      org.robolectric.android.controller.ServiceController<?> c = services.remove(Class.forName(i.getComponent().getClassName()));
      if (c != null) c.destroy();
    }
    // Iterator removal because the map changes while it is walked; a service that called stopSelf
    // is destroyed here.
    for (java.util.Iterator<org.robolectric.android.controller.ServiceController<?>> it = services.values().iterator(); it.hasNext(); ) {
      org.robolectric.android.controller.ServiceController<?> c = it.next();
      if (shadowOf(c.get()).isStoppedBySelf()) { c.destroy(); it.remove(); changed = true; }
    }
    changed |= PhoneMedia.download(app);
    // Iterates a copy because close removes screens from the stack.
    for (Screen s : new ArrayList<>(stack)) {
      if (!stack.contains(s) || !s.c.get().isFinishing()) continue;
      // Only a finishing top screen returns a result and resumes the one below; a finishing screen
      // further down is just destroyed.
      boolean top = s == stack.peek();
      close(s);
      changed = true;
      Screen below = stack.peek();
      if (top && below != null) {
        try {
          // Delivers the finished activity's result code and data to the one below, matched by the
          // intent that started it.
          shadowOf(below.c.get()).receiveResult(s.intent, shadowOf(s.c.get()).getResultCode(), shadowOf(s.c.get()).getResultIntent());
        } catch (NullPointerException e) { // not started for a result
          // Only the no-match case is swallowed; any other NullPointerException still propagates.
          if (!String.valueOf(e.getMessage()).startsWith("No intent matches")) throw e;
        }
        // The uncovered activity restarts, resumes and is marked top-resumed, as on returning to
        // the foreground.
        below.c.restart().resume().topActivityResumed(true);
        below.resumed = true;
      }
    }
    return changed;
  }

  /**
   * Recognises app worker threads by name prefix (coroutine default dispatcher, OkHttp, executor
   * pools); a runnable one that is not reading a socket means work is still going on.
   */
  private static boolean workersBusy() {
    for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      Thread t = e.getKey();
      String n = t.getName();
      boolean worker = n.startsWith("DefaultDispatcher") || n.startsWith("OkHttp") || n.startsWith("pool-");
      if (worker && t.getState() == Thread.State.RUNNABLE && !waitingOnSocket(e.getValue())) return true;
    }
    return false;
  }

  /** A thread blocked reading a socket (the realtime event stream waiting for the server) is idle. */
  private static boolean waitingOnSocket(StackTraceElement[] stack) {
    // Only the top six frames are checked, where a blocking read would sit.
    for (int i = 0; i < Math.min(stack.length, 6); i++) {
      String m = stack[i].getClassName() + "." + stack[i].getMethodName();
      if (m.contains("socketRead") || m.contains("NioSocketImpl.park") || m.contains("NioSocketImpl.read")) return true;
    }
    return false;
  }

  /**
   * Routes each started intent: system requests are announced and remembered or dropped, intents
   * for other packages are only described, and the app's own activities are built, set up and
   * pushed.
   */
  private void open(Intent i) throws Exception {
    ComponentName cn = i.getComponent();
    if (cn == null) {
      // An implicit intent is resolved through the package manager to its activity.
      ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
      if (r != null) cn = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
    }
    // The permission prompt is not shown as a screen; allow or deny answers it later through
    // answer.
    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
      say("(asks for " + String.join(", ", i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + ": allow or deny)");
      return;
    }
    // A picker or camera request is held until pick answers it; a newer request replaces an
    // unanswered older one.
    if (Intent.ACTION_GET_CONTENT.equals(i.getAction()) || Intent.ACTION_PICK.equals(i.getAction())
        || Intent.ACTION_OPEN_DOCUMENT.equals(i.getAction()) || android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) {
      pendingPick = i;
      pickingActivity = stack.peek().c.get();
      say("(asks for a file" + (i.getType() == null ? "" : " of type " + i.getType()) + ": answer with pick <file>)");
      return;
    }
    // A chooser is only described, with the shared stream Uri when present; nothing is opened.
    if (Intent.ACTION_CHOOSER.equals(i.getAction()) && i.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
      Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
      say("(opens the system's chooser for: " + inner + (inner.getParcelableExtra(Intent.EXTRA_STREAM) != null
          ? " with " + inner.getParcelableExtra(Intent.EXTRA_STREAM) : "") + ")");
      return;
    }
    if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(i.getAction())) {
      pendingOverlay = i;
      overlayActivity = stack.peek().c.get();
      say("(the system's screen: let the app show over other apps? allow or deny)");
      return;
    }
    // An intent for another package, or one that resolves to nothing, is printed and not opened.
    if (cn == null || !cn.getPackageName().equals(app.getPackageName())) { say("(opens outside the app: " + i + (i.getData() == null ? "" : " with " + i.getData()) + ")"); return; }
    Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
    // CLEAR_TASK closes every screen, top first, before the new one is pushed.
    if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) close(stack.peek());
    // With CLEAR_TOP and that class already on the stack, the screens above it and that instance
    // itself close, so a fresh instance is built; with no match the flag changes nothing.
    if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
        && stack.stream().anyMatch(s -> s.c.get().getClass() == cls)) {
      while (stack.peek().c.get().getClass() != cls) close(stack.peek());
      close(stack.peek());
    }
    Screen old = stack.peek();
    // The order follows the platform's: the old top pauses, the new activity runs setup (create,
    // start, resume), then the old one stops.
    if (old != null && old.resumed) old.c.pause();
    stack.push(new Screen(Robolectric.buildActivity(cls, i).setup(), i));
    if (old != null && old.resumed) old.c.stop();
    if (old != null) old.resumed = false;
  }

  /**
   * Pause and stop run only for a screen still resumed, since open already stopped any covered
   * screen.
   */
  private void close(Screen s) {
    if (s.resumed) s.c.pause().stop();
    s.c.destroy();
    stack.remove(s);
  }

  private View find(String[] a) { return find(a, false); }

  /** The first shown view with this id name (or, with orText, this text), in the topmost window first. */
  private View find(String[] a, boolean orText) {
    if (a.length < 2) return say("missing id name after '" + a[0] + "'");
    // A name with a colon is a fully qualified resource name such as package:id/name and is looked
    // up as it stands.
    int id = a[1].contains(":") ? app.getResources().getIdentifier(a[1], null, null)
        : app.getResources().getIdentifier(a[1], "id", app.getPackageName());
    // When the id is unknown and orText is set, the whole rest of the line is tried as text.
    if (id == 0) return orText ? byText(line(a)) : say("no id named '" + a[1] + "' in the app");
    for (View v : walk(roots())) if (v.getId() == id && v.isShown()) return v;
    return orText ? byText(line(a)) : say("no view '" + a[1] + "' shown on this screen");
  }

  /** The n-th (from 1) shown view with this id name: a cell of a grid or list. */
  private View nth(String name, int n) {
    int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
    for (View v : walk(roots()))
      if (id != 0 && v.getId() == id && v.isShown() && --n == 0) { // a grid of cells: its first cell
        // A matched container that is not clickable is replaced by its first clickable, shown
        // descendant.
        if (!v.isClickable() && v instanceof ViewGroup)
          for (View c : walk(List.of(v))) if (c != v && c.isClickable() && c.isShown()) return c;
        return v;
      }
    return say("no view '" + name + "' " + (id == 0 ? "in the app" : "shown that many times"));
  }

  /**
   * The rest of an action line after the verb: {hold, Sign, in} gives "Sign in".
   */
  private static String line(String[] a) { return String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length)); }

  /** The first shown text view that reads exactly this text, in the topmost window first. */
  private View byText(String text) {
    text = shown(text);
    // Text views are tried first across all windows; content descriptions are tried only when no
    // text matches.
    for (View v : walk(roots()))
      if (v instanceof TextView && v.isShown() && shown(((TextView) v).getText()).equals(text)) return v;
    for (View v : walk(roots())) // a picture without text, by what it says to a screen reader
      if (!(v instanceof TextView) && v.isShown() && v.getContentDescription() != null && shown(v.getContentDescription()).equals(text)) return v;
    return say("no text '" + text + "' shown on this screen");
  }

  /** A shown field without an id, by the text or hint it shows. */
  private View field(String shown) {
    // Compares the exact current text, then the hint, without trimming either.
    for (View v : walk(roots()))
      if (v instanceof EditText && v.isShown() && (((EditText) v).getText().toString().equals(shown)
          || ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().equals(shown))) return v;
    return say("no field showing '" + shown + "' on this screen");
  }

  /** A text as an action line gives it: trimmed, each run of blanks one space. */
  private static String shown(CharSequence text) { return text.toString().trim().replaceAll("\\s+", " "); }

  /** A click as a finger gives it: a list's item click for a list row, else the nearest clickable view. */
  private void click(View v) throws Exception {
    // Walks up from v itself; a view whose parent is an AdapterView counts as a list row, and this
    // is checked before clickability so the row's item listener runs.
    for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
      if (c.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) c.getParent();
        int position = list.getPositionForView(c);
        list.performItemClick(c, position, list.getItemIdAtPosition(position));
        return;
      }
      if (c.isClickable()) {
        if (c.isEnabled()) fingerClick(c);
        else say("it is disabled: the tap does nothing");
        return;
      }
    }
    // No list row or clickable view lies on the path to the root.
    View root = v.getRootView();
    if (root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
        && ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).type == android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
      hold(root, 80); // a floating window that takes touches itself: a finger's tap
      return;
    }
    say("nothing to click there");
  }

  /** A click with the view pressed while it lands, as under a finger (listeners may check isPressed). */
  private static void fingerClick(View v) {
    v.setPressed(true);
    v.performClick();
    v.setPressed(false);
  }

  /** The item of that title in the shown popup menu, else in the toolbars' menus, else in the options menu. */
  private void menu(String title) throws Exception {
    List<View> roots = roots();
    // More than one root means popups or dialogs are shown; their text views are searched first,
    // leaving out the activity's own window, which is last.
    if (roots.size() > 1) {
      for (View v : walk(roots.subList(0, roots.size() - 1)))
        if (v instanceof TextView && shown(((TextView) v).getText()).equals(title)) { click(v); return; }
    }
    Activity top = stack.peek().c.get();
    // Toolbars inside the activity's window come next; the first menu holding a visible item of
    // that title decides.
    for (View v : walk(roots.subList(roots.size() - 1, roots.size()))) {
      Menu m = v instanceof androidx.appcompat.widget.Toolbar ? ((androidx.appcompat.widget.Toolbar) v).getMenu()
          : v instanceof android.widget.Toolbar ? ((android.widget.Toolbar) v).getMenu() : null;
      MenuItem item = m == null ? null : item(m, title);
      if (item != null && !item.isEnabled()) { say("menu item '" + title + "' is disabled"); return; }
      // performItemAction runs the item as a tap on it would.
      if (item != null) { ((MenuBuilder) m).performItemAction(item, 0); return; }
    }
    // A fresh options menu is built and prepared through the activity's own callbacks on each
    // call, so it reflects the current state.
    MenuBuilder options = new MenuBuilder(top);
    top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
    top.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options);
    MenuItem item = item(options, title);
    if (item == null) say("no menu item '" + title + "' here");
    else if (!item.isEnabled()) say("menu item '" + title + "' is disabled");
    else top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
  }

  /**
   * Searches depth first, submenus included; each item's title is trimmed before comparing, the
   * wanted title is not.
   */
  private static MenuItem item(Menu m, String title) {
    for (int k = 0; k < m.size(); k++) {
      MenuItem i = m.getItem(k);
      if (i.isVisible() && i.getTitle() != null && i.getTitle().toString().trim().equals(title)) return i;
      if (i.hasSubMenu() && item(i.getSubMenu(), title) != null) return item(i.getSubMenu(), title);
    }
    return null;
  }

  /** A finger on the view for ms (its long press comes as the view times it), then lifted. */
  private void hold(View v, long ms) throws Exception {
    // Event times come from the looper's uptime clock, so the view's long-press timer, advanced by
    // tick, can fire while the finger is down.
    long t0 = android.os.SystemClock.uptimeMillis();
    // The touch lands at the view's centre in its own coordinates.
    float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
    v.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) tick(20);
    v.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
  }

  /** Answers the top activity's pending runtime-permission request, as the system's dialog does. */
  private void answer(boolean allow) {
    if (pendingOverlay != null) { // back from the system's overlay screen
      if (allow) org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
      // The overlay screen always returns RESULT_CANCELED; only the canDrawOverlays setting
      // differs between allow and deny.
      shadowOf(overlayActivity).receiveResult(pendingOverlay, Activity.RESULT_CANCELED, null);
      pendingOverlay = null;
      return;
    }
    Activity top = stack.peek().c.get();
    ShadowActivity.PermissionsRequest r = shadowOf(top).getLastRequestedPermission();
    // add returns false for a request already answered.
    if (r == null || !answered.add(r)) { say("no permission request is pending"); return; }
    int[] results = new int[r.requestedPermissions.length];
    // One result per requested permission, all granted or all denied.
    java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (allow) shadowOf(app).grantPermissions(r.requestedPermissions);
    else shadowOf(app).denyPermissions(r.requestedPermissions);
    top.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
  }

  /** The shown windows over the top activity (popups, dialogs; the topmost first), then the activity itself. */
  @SuppressWarnings("unchecked")
  private List<View> roots() {
    List<View> roots = new ArrayList<>();
    if (stack.isEmpty()) return roots;
    View decor = stack.peek().c.get().getWindow().getDecorView();
    try {
      // WindowManagerGlobal keeps every added window's root view in mViews in the order added; the
      // list is copied before it is read.
      java.lang.reflect.Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
      f.setAccessible(true);
      List<View> views = new ArrayList<>((List<View>) f.get(WindowManagerGlobal.getInstance()));
      // Views added after the activity's decor, newest first, are the windows over it, and only
      // attached, visible ones are kept; if the decor is missing, indexOf gives -1 and every
      // window is taken.
      for (int k = views.size() - 1; k > views.indexOf(decor); k--) {
        View v = views.get(k);
        if (v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE) roots.add(v);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    roots.add(decor);
    return roots;
  }

  /** The shown web pages, in the topmost window first. */
  private List<android.webkit.WebView> webViews() {
    return walk(roots()).stream().filter(v -> v instanceof android.webkit.WebView).map(v -> (android.webkit.WebView) v).toList();
  }

  private static Dialog dialogOf(View root) {
    for (Dialog d : ShadowDialog.getShownDialogs())
      if (d.isShowing() && d.getWindow() != null && d.getWindow().getDecorView() == root) return d;
    return null;
  }

  /** The visible views, depth first. */
  private static List<View> walk(List<View> roots) {
    List<View> out = new ArrayList<>();
    // Children are pushed last to first, so they pop first child first, giving a preorder walk; an
    // invisible view is skipped along with its whole subtree.
    for (Deque<View> todo = new ArrayDeque<>(roots); !todo.isEmpty(); ) {
      View v = todo.pop();
      if (v.getVisibility() != View.VISIBLE) continue;
      out.add(v);
      if (v instanceof ViewGroup) for (int k = ((ViewGroup) v).getChildCount() - 1; k >= 0; k--) todo.push(((ViewGroup) v).getChildAt(k));
    }
    return out;
  }

  private String header(String action) {
    // At step 3, the action "tap send" prints "== 03 tap send".
    System.out.printf("== %02d %s%n", step, action);
    // Letters, digits, underscore, dot and dash are kept, and each other run becomes one
    // underscore: "tap send 2" gives "03-tap_send_2", cut to 60 characters.
    String name = String.format("%02d-%s", step++, action.replaceAll("[^\\p{L}\\p{N}_.-]+", "_"));
    return name.substring(0, Math.min(name.length(), 60));
  }

  private void show(String name) throws Exception {
    if (stack.isEmpty()) return;
    System.out.println("activity: " + stack.peek().c.get().getClass().getName());
    List<View> roots = roots();
    for (View root : roots) {
      // The last root is the activity; any earlier one is labelled dialog when a shown Dialog owns
      // it, else popup.
      if (root != roots.get(roots.size() - 1)) System.out.println(dialogOf(root) != null ? "dialog:" : "popup:");
      else if (roots.size() > 1) System.out.println("under it:");
      print(root);
    }
    // Every posted notification is listed on each screen, with its title and text.
    for (android.app.Notification n : shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications())
      System.out.println("  notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " · " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    for (android.webkit.WebView w : webViews()) {
      String js = shadowOf(w).getLastEvaluatedJavascript();
      if (js != null && !js.equals(pageSeen)) System.out.println("  page -> " + js);
      pageSeen = js;
    }
    // Only the latest toast is printed, even when several were shown since the last screen.
    if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    toasts = ShadowToast.shownToastCount();
    File png = new File(shots, name + ".png");
    try (OutputStream out = new FileOutputStream(png)) {
      draw(roots).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("  screen: " + png);
    System.out.flush();
  }

  /** Each shown view; a list row on one line. */
  private void print(View v) {
    if (v.getVisibility() != View.VISIBLE) return;
    ViewGroup parent = v.getParent() instanceof ViewGroup ? (ViewGroup) v.getParent() : null;
    // A child of a list, or of a RecyclerView not inside a ViewPager2, prints as one row joining
    // its non-blank texts with " · "; a ViewPager2's RecyclerView holds pages, so those are
    // printed in full.
    boolean row = parent instanceof AdapterView
        || parent instanceof RecyclerView && !(parent.getParent() instanceof ViewPager2);
    if (row) {
      List<String> texts = new ArrayList<>();
      for (View c : walk(List.of(v)))
        if (c instanceof TextView && !((TextView) c).getText().toString().isBlank()) texts.add(((TextView) c).getText().toString().replace("\n", " "));
      System.out.println("  - " + String.join(" · ", texts));
      return;
    }
    describe(v);
    if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) print(((ViewGroup) v).getChildAt(k));
  }

  private void describe(View v) {
    String id = null;
    // The resource name loses this package's id prefix, while ids from other packages keep their
    // full name; an id with no resource name throws, and the view is then printed without a label.
    try {
      if (v.getId() != View.NO_ID) id = app.getResources().getResourceName(v.getId()).replace(app.getPackageName() + ":id/", "");
    } catch (RuntimeException generatedId) { /* no name */ }
    String label = id == null ? "" : id + ": ";
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      String text = t.getText().toString().replace("\n", "\\n");
      // A password field prints one dot per character instead of its text.
      if (t.getTransformationMethod() instanceof PasswordTransformationMethod) text = "•".repeat(text.length());
      if (v instanceof EditText) label = (id == null ? "" : id + " ") + "(field): ";
      if (!text.isEmpty()) System.out.println("  " + label + text);
      else if (v instanceof EditText && t.getHint() != null) System.out.println("  " + label + "(hint) " + t.getHint());
    } else if (id != null && v.isClickable()) System.out.println("  [" + id + "]");
    else if ((v.isClickable() || !(v.getParent() instanceof View)) && v.getContentDescription() != null) // or a window of its own
      System.out.println("  [" + v.getContentDescription() + "]");
  }

  /** The activity's decor view at the display size, a showing dialog drawn centred over it. */
  private Bitmap draw(List<View> roots) {
    DisplayMetrics m = app.getResources().getDisplayMetrics();
    Bitmap b = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    c.drawColor(Color.WHITE);
    for (int k = roots.size() - 1; k >= 0; k--) { // the activity, then a dialog over it
      boolean over = k < roots.size() - 1;
      View v = roots.get(k);
      android.view.ViewGroup.LayoutParams lp = v.getLayoutParams();
      // A window over the activity with positive width and height in its WindowManager params is
      // drawn at that size and position; MATCH_PARENT and WRAP_CONTENT are negative, so such
      // windows are centred instead.
      boolean placed = over && lp instanceof android.view.WindowManager.LayoutParams && lp.width > 0 && lp.height > 0; // a floating window
      // Unplaced overlays get nine tenths of the width: on the 540 px screen (360dp at hdpi), 486
      // px.
      int w = placed ? lp.width : over ? m.widthPixels * 9 / 10 : m.widthPixels;
      v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), placed ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
          : View.MeasureSpec.makeMeasureSpec(m.heightPixels, over ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
      v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
      // A dimming scrim is painted under each unplaced overlay.
      if (over && !placed) c.drawColor(0x99000000);
      c.save();
      if (placed) c.translate(((android.view.WindowManager.LayoutParams) lp).x, ((android.view.WindowManager.LayoutParams) lp).y);
      else if (over) c.translate((m.widthPixels - w) / 2f, (m.heightPixels - v.getMeasuredHeight()) / 2f);
      v.draw(c);
      c.restore();
    }
    return b;
  }

  /**
   * Returns null so a lookup can report and give up in a single statement.
   */
  private static View say(String message) {
    System.out.println("  ! " + message);
    return null;
  }
}
