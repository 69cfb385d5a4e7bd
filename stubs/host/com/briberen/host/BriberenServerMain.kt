// Starts the stand-in for the Briberen server (see BriberenServer.kt) alone, e.g.
// `mvn -o exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.briberen.host.BriberenServerMain`,
// on the port of system property briberen.stubPort (default 8787), and reads outside-world events from
// standard input, one command a line; arguments with spaces go in double quotes.
package com.briberen.host

object BriberenServerMain {
    private const val HELP = """Команды:
  notify <компания> <логин> <заголовок> <текст…>     новое уведомление (отправляется в открытые сокеты)
  important <компания> <логин> <заголовок> <текст…>  то же с приоритетом important
  read <id уведомления>                              прочитано на другом устройстве
  catalog <компания> [<id команды> [on|off]]         изменить каталог и разослать catalog.changed
  end <компания> <логин>                             завершить все токены пользователя
  status                                             сокеты и push-токены
  quit"""

    @JvmStatic
    fun main(args: Array<String>) {
        val server = BriberenServer().start()
        println("Briberen stand-in: ${server.baseUrl} (WebSocket ${server.wsUrl})")
        println(HELP)
        while (true) {
            val line = readLine() ?: break
            val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
            if (words.isEmpty()) continue
            try {
                when (words[0]) {
                    "notify", "important" -> {
                        require(words.size >= 4) { "нужно: ${words[0]} <компания> <логин> <заголовок> <текст…>" }
                        val id = server.createNotification(
                            words[1], words[2], words[3], words.drop(4).joinToString(" ").ifBlank { words[3] },
                            priority = if (words[0] == "important") "important" else "normal",
                        )
                        println("создано $id")
                    }
                    "read" -> server.markReadElsewhere(words.getOrElse(1) { throw IllegalArgumentException("нужно: read <id>") })
                    "catalog" -> server.changeCatalog(
                        words.getOrElse(1) { throw IllegalArgumentException("нужно: catalog <компания>") },
                        words.getOrNull(2),
                        words.getOrNull(3)?.let { it == "on" },
                    )
                    "end" -> server.tokensOf(words[1], words[2]).forEach(server::endToken).also { println("завершено") }
                    "status" -> println("сокетов: ${server.openSocketCount()}, push: ${server.pushTokens()}")
                    "quit", "exit" -> break
                    else -> println(HELP)
                }
            } catch (error: Exception) {
                println("ошибка: ${error.message}")
            }
        }
        server.shutdown()
    }
}
