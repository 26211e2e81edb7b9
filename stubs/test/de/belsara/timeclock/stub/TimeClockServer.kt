/*
 * Serves a fixed set of REST paths from a JSON data file that is read once, at construction, on a
 * JDK HttpServer bound to 127.0.0.1. Each request passes through answer: a check of the path
 * prefix, a Basic-auth match of the decoded name:password against the users, then dispatch on the
 * path segments. Any Answer thrown becomes a plain-text response with its status. A status set
 * through workStatus is kept in memory and not written back to the file. Port 0 binds a free port,
 * read back through port, and nothing is served until start. Entry times are hours.minutes, so
 * 8.30 to 17.15 counts 525 minutes.
 */
package de.belsara.timeclock.stub

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64

/**
 * Stand-in for the time-clock REST server, which can't be had here. It serves the endpoints the
 * app calls from a data file (users, their entries, their monthly targets) on the JDK's HTTP
 * server, under {basePath}/rest, with Basic auth. Alone: mvn -q exec:java (see README).
 */
class TimeClockServer(dataFile: File = File("stubs/data/server.json"), port: Int = 0, private val basePath: String = "cargo") {

    data class User(val id: String, val name: String, val password: String, val foreName: String,
                    val lastName: String, var status: String, val soll: Double, val picture: String? = null)

    data class Entry(val internalId: Long, val id: String?, val date: LocalDate, val driver: String,
                     val start: Double, val end: Double, val type: String)

    data class Data(val users: List<User>, val driverBreaks: List<Entry>)

    private class Answer(val status: Int, val text: String) : Exception(text)

    private val mapper = jacksonObjectMapper().registerModule(JavaTimeModule())
    private val data: Data = mapper.readValue(dataFile)
    private val dataDir = dataFile.absoluteFile.parentFile
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } catch (e: Answer) {
                send(exchange, e.status, e.text.toByteArray(), "text/plain; charset=utf-8")
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val prefix = "/$basePath/rest/"
        if (!exchange.requestURI.path.startsWith(prefix)) throw Answer(404, "Nicht gefunden")
        val user = authenticate(exchange)
        val path = exchange.requestURI.path.removePrefix(prefix).split("/")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        when {
            path == listOf("Self") -> json(exchange, mapOf("id" to user.id, "foreName" to user.foreName,
                "lastName" to user.lastName, "status" to user.status))
            path == listOf("Self", "workStatus") -> {
                val status = query["status"]
                if (status !in STATUSES) throw Answer(400, "Unbekannter Status: $status")
                user.status = status!!
                send(exchange, 200, ByteArray(0), "text/plain")
            }
            path == listOf("driverBreak", "Query") -> {
                val from = LocalDate.parse(query["from"], ISO_DATE)
                val to = LocalDate.parse(query["to"], ISO_DATE)
                val types = query["types"].orEmpty().split(",")
                json(exchange, data.driverBreaks.filter {
                    it.driver == query["driver"] && it.date in from..to && it.type in types
                }.take(query["limit"]?.toInt() ?: Int.MAX_VALUE).map {
                    mapOf("internalId" to it.internalId, "id" to it.id, "driver" to it.driver,
                        "date" to it.date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                        "start" to it.start, "end" to it.end, "type" to it.type)
                })
            }
            path == listOf("driverBreak", "workCalculationsForMonth") -> {
                val driver = data.users.firstOrNull { it.id == query["driverId"] } ?: throw Answer(404, "Unbekannter Fahrer")
                val year = query["year"]!!.toInt()
                val month = query["month"]!!.toInt()
                val entries = data.driverBreaks.filter {
                    it.driver == driver.id && it.date.year == year && it.date.monthValue == month
                }
                val sum = { type: String -> Duration.ofMinutes(entries.filter { it.type == type }.sumOf { minutes(it) }) }
                json(exchange, if (entries.isEmpty()) emptyList() else listOf(mapOf(
                    "year" to year, "month" to month, "driverId" to driver.id,
                    "workTime" to sum("A").toString(), "readyTime" to sum("B").toString(),
                    "ist" to sum("A").toMinutes() / 60.0, "soll" to driver.soll)))
            }
            path.size == 3 && path[0] == "persons" && path[2] == "picture" -> {
                val picture = data.users.firstOrNull { it.id == path[1] }?.picture ?: throw Answer(404, "Kein Bild")
                send(exchange, 200, File(dataDir, picture).readBytes(), "image/png")
            }
            else -> throw Answer(404, "Nicht gefunden")
        }
    }

    private fun authenticate(exchange: HttpExchange): User {
        val credentials = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            ?.let { String(Base64.getDecoder().decode(it)) } ?: throw Answer(401, "Anmeldung erforderlich")
        return data.users.firstOrNull { "${it.name}:${it.password}" == credentials }
            ?: throw Answer(401, "Name oder Passwort falsch")
    }

    private fun json(exchange: HttpExchange, value: Any) =
        send(exchange, 200, mapper.writeValueAsBytes(value), "application/json")

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private val STATUSES = setOf("WO", "WP", "WB", "LO", "LI")
        private val ISO_DATE = DateTimeFormatter.ofPattern("yyyyMMdd")

        /** Start and end are hours.minutes; a start after the end runs past midnight. */
        private fun minutes(entry: Entry): Long {
            val toMinutes = { t: Double -> t.toLong() * 60 + Math.round((t - t.toLong()) * 100) }
            val minutes = toMinutes(entry.end) - toMinutes(entry.start)
            return if (entry.start > entry.end) minutes + 24 * 60 else minutes
        }

        /** Serves until stopped: args are the port (default 8080) and the data file. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = TimeClockServer(File(args.getOrElse(1) { "stubs/data/server.json" }),
                args.getOrElse(0) { "8080" }.toInt()).start()
            println("Time-clock stand-in server on http://127.0.0.1:${server.port}/cargo/rest")
        }
    }
}
