/*
 * Stores beta feedback, crash, install-failure and system-exit reports as JSON files in a
 * no-backup directory and reads them back. Each new report starts from base, which stamps a fresh
 * id, time, type, Open status and the last screen set. write replaces each file atomically and
 * then keeps only the newest 20. Crash and install reports reuse a matching stored report and bump
 * occurrences. Read-then-rewrite paths hold the object lock so a lookup and its write don't
 * interleave.
 */
package app.altatra.beta

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object BetaAgent {
  @Volatile private var screen = "Gallery"

  /**
   * Any value other than Canvas is stored as Gallery.
   */
  fun screen(value: String) {
    screen = if (value == "Canvas") "Canvas" else "Gallery"
  }

  private fun root(c: Context) =
    File(c.noBackupFilesDir, "beta-reports").also { it.mkdirs() }

  /**
   * Returns at most the 20 newest files of up to 64 KiB; files that fail to parse are skipped.
   */
  @Synchronized
  fun reports(c: Context) =
    root(c).listFiles().orEmpty()
      .filter { it.name.endsWith(".json") && it.length() <= 65_536 }
      .sortedByDescending { it.lastModified() }
      .take(20)
      .mapNotNull { runCatching { JSONObject(it.readText()) }.getOrNull() }

  private fun write(c: Context, j: JSONObject) {
    // The id becomes the file name, so it must be 36 hex digits and dashes, as base's UUID gives;
    // anything else throws.
    require(j.getString("id").matches(Regex("[0-9a-f-]{36}")))
    val file = AtomicFile(File(root(c), "${j.getString("id")}.json"))
    // finishWrite replaces the report only after a full write; on any error, failWrite drops the
    // partial data and the error is rethrown.
    val out = file.startWrite()
    try {
      out.write(j.toString(2).toByteArray(Charsets.UTF_8))
      file.finishWrite(out)
    } catch (error: Throwable) {
      file.failWrite(out)
      throw error
    }
    // Files beyond the 20 newest are deleted, matching what reports reads.
    root(c).listFiles().orEmpty()
      .filter { it.name.endsWith(".json") }
      .sortedByDescending { it.lastModified() }
      .drop(20)
      .forEach { it.delete() }
  }

  private fun base(type: String) = JSONObject()
    .put("schema", 1)
    .put("id", UUID.randomUUID().toString())
    .put("createdAt", System.currentTimeMillis())
    .put("type", type)
    .put("status", "Open")
    .put("version", "1.2.0-beta.1")
    .put("build", 41)
    .put("androidApi", Build.VERSION.SDK_INT)
    .put("screen", screen)

  @Synchronized
  fun manual(
    c: Context,
    title: String,
    steps: String,
    expected: String,
    actual: String,
  ): JSONObject {
    // A blank title throws; longer fields are cut to 120, 2,000 and 1,000 characters.
    require(title.isNotBlank())
    return base("Feedback")
      .put(
        "lastInstallStatus",
        c.getSharedPreferences("cyrink-updater", Context.MODE_PRIVATE)
          .getInt("install-status", -999),
      )
      .put("title", title.take(120))
      .put("steps", steps.take(2_000))
      .put("expected", expected.take(1_000))
      .put("actual", actual.take(1_000))
      .also { write(c, it) }
  }

  @Synchronized
  fun status(c: Context, id: String, status: String) {
    // Other statuses throw; an id outside the 20 newest readable reports is ignored.
    require(status in listOf("Open", "Retest", "Resolved"))
    reports(c).firstOrNull { it.optString("id") == id }?.let {
      write(c, it.put("status", status))
    }
  }

  @Synchronized
  fun crash(c: Context, error: Throwable) {
    val stack = JSONArray()
    var cur: Throwable? = error
    // Records the error and up to three causes, each as its class name then its top 32 frames as
    // class.method:line.
    repeat(4) {
      cur?.let {
        stack.put(it.javaClass.name)
        it.stackTrace.take(32).forEach { f -> stack.put("${f.className}.${f.methodName}:${f.lineNumber}") }
        cur = it.cause
      }
    }
    // The hex SHA-256 of that list serves as the fingerprint, so identical traces map to one
    // report.
    val fp = MessageDigest.getInstance("SHA-256")
      .digest(stack.toString().toByteArray())
      .joinToString("") { "%02x".format(it) }
    val r = reports(c).firstOrNull { it.optString("fingerprint") == fp }
      ?: base("Crash").put("title", "Unexpected app close").put("stack", stack).put("fingerprint", fp)
    // A missing occurrences reads as 0, so a new report starts at 1, and a reused one at 3 becomes
    // 4; the status returns to Open.
    write(
      c,
      r.put("occurrences", r.optInt("occurrences") + 1)
        .put("lastSeen", System.currentTimeMillis())
        .put("status", "Open"),
    )
  }

  @Synchronized
  fun installFailure(c: Context, code: Int) {
    // Codes of zero or below are not recorded.
    if (code <= 0) return
    // The -1 default keeps reports without installStatus from matching, since code is positive
    // here.
    val r = reports(c).firstOrNull {
      it.optString("type") == "Installation" && it.optInt("installStatus", -1) == code
    } ?: base("Installation")
      .put("title", "Android installation failed")
      .put("installStatus", code)
    write(
      c,
      r.put("occurrences", r.optInt("occurrences") + 1)
        .put("lastSeen", System.currentTimeMillis())
        .put("status", "Open"),
    )
  }

  fun export(c: Context, j: JSONObject): File {
    val d = File(c.cacheDir, "beta-reports").apply {
      mkdirs()
      // Files older than 24 hours (86,400,000 ms) are deleted before each export.
      listFiles().orEmpty()
        .filter { System.currentTimeMillis() - it.lastModified() > 86_400_000 }
        .forEach { it.delete() }
    }
    return File(d, "cyrink-report-${UUID.randomUUID()}.json").apply { writeText(j.toString(2)) }
  }

  fun recentExits(application: Application) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    val prefs = application.getSharedPreferences("beta-agent", Context.MODE_PRIVATE)
    // Only exits newer than this watermark are reported, so an exit is recorded once across
    // launches.
    val mark = prefs.getLong("exit-watermark", 0)
    val history = application.getSystemService(ActivityManager::class.java)!!
      .getHistoricalProcessExitReasons(application.packageName, 0, 5)
    // Only ANR and low-memory exits become reports.
    val exits = history
      .filter {
        it.timestamp > mark &&
          it.reason in listOf(ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_LOW_MEMORY)
      }
    exits.forEach { e ->
      synchronized(this) {
        write(
          application,
          base(if (e.reason == ApplicationExitInfo.REASON_ANR)
            "Unresponsive" else "Memory pressure")
            .put("title", if (e.reason == ApplicationExitInfo.REASON_ANR)
              "Android reported an unresponsive app" else "Android reclaimed app memory")
            .put("exitAt", e.timestamp),
        )
      }
    }
    // The watermark moves to the newest exit, even a filtered one; with no history it stays the
    // same.
    prefs.edit().putLong("exit-watermark", history.maxOfOrNull { it.timestamp } ?: mark).apply()
  }
}
