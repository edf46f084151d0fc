/*
 * Launches shared child-process test servers. start blocks until the child announces its port,
 * then hands the rest of the child's output to a daemon thread.
 */
package com.miberix.miberix

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts a stand-in server from stubs/ as a child JVM (`java -cp <gson jar> stubs/<file> <args>`),
 * once per test JVM, and returns the port it prints as `LISTENING <port>`. The port is kept in a
 * system property, so every Robolectric sandbox of the run shares the one process.
 */
object StandIns {
    val keyStore: String get() = System.getProperty("standins.dir") + "/standins.p12"

    /**
     * Locks on the JVM-wide properties object, which every sandbox's copy of this code sees. This
     * keeps two tests from launching the same server at once.
     */
    fun start(file: String, vararg args: String): Int = synchronized(System.getProperties()) {
        // The key holds both the file and its arguments, so the same file run with different
        // arguments gets its own process.
        val key = "standin.port.$file ${args.joinToString(" ")}"
        System.getProperty(key)?.let { return it.toInt() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Gson's jar, as the test class path holds it (a Robolectric sandbox's copy has no location).
        val gsonClass = Class.forName("com.google.gson.Gson", false, ClassLoader.getSystemClassLoader())
        val gson = File(gsonClass.protectionDomain.codeSource.location.toURI()).path
        val process = ProcessBuilder(listOf(java, "-cp", gson, File(System.getProperty("stubs.dir"), file).path) + args)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) })
        val reader = process.inputStream.bufferedReader()
        var line = reader.readLine()
        // Skips anything printed before the LISTENING line. End of output gives null, which
        // reaches the error below.
        while (line != null && !line.startsWith("LISTENING ")) line = reader.readLine()
        val port = line?.removePrefix("LISTENING ")?.trim() ?: error("stand-in $file stopped before listening")
        // Keeps draining the child's output, prefixed with its file name, so the child does not
        // block on a full pipe. The thread is a daemon, so it never holds the JVM open.
        Thread { reader.forEachLine { println("[$file] $it") } }.apply { isDaemon = true }.start()
        System.setProperty(key, port)
        port.toInt()
    }
}
