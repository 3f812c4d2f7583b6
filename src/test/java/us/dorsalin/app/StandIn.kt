package us.dorsalin.app

import java.io.File

/**
 * Starts stubs/ShopStandIn.java, the stand-in for the shops' websites and the version endpoint, once for
 * the whole test run, on port 443 of this machine (stubs/hosts points the app's host names there). Its
 * settings file is a copy under target/ that a test may rewrite; its output goes to target/standin.log.
 */
object StandIn {
    val settings = File("target/standin-settings.properties")
    val log = File("target/standin.log")
    /** Starts it unless it runs already (a system property, since each Robolectric sandbox has its own copy of this object). */
    fun start() {
        // Without this check, a second sandbox would start a second server on the same port.
        if (System.getProperty("standin.running") != null) return
        File("stubs/standin.properties").copyTo(settings, overwrite = true)
        log.delete()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-Dstandin.settings=${settings.path}", "-Dstandin.keystore=target/standin.p12", "stubs/ShopStandIn.java")
            .redirectErrorStream(true).redirectOutput(log).start()
        // The child process stops when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val end = System.currentTimeMillis() + 60_000
        while (!log.readText().contains("STANDIN READY")) {
            // This fails early if the process has died, otherwise after 60 s, with its log.
            check(p.isAlive && System.currentTimeMillis() < end) { "the stand-in shop did not start: ${log.readText()}" }
            Thread.sleep(100)
        }
        System.setProperty("standin.running", "true")
    }

    /** Offers this app version at the version endpoint. */
    fun offerVersion(code: Int, name: String) {
        settings.writeText("app.versionCode=$code\napp.versionName=$name\napp.downloadUrl=https://clipline.example/download-app.php\n")
    }

    /** The new password that the stand-in "emailed" to [email] last. */
    fun mailedPassword(email: String): String =
        log.readLines().last { it.startsWith("MAIL to=$email ") }.substringAfter("new_password=").trim()
}
