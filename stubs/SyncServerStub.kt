// Stand-in for the sync server that SyncClient talks to (the real one is no part of this
// repository): a small WebSocket relay built on org.java-websocket. A {"type":"join","roomId":R}
// puts the connection in room R; every other message goes unchanged to the other members of
// that room; a closed connection leaves its room.
// Start: see README.md (optional argument: the port, default that of default_server_url).

package stubs

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

/** Port of default_server_url in src/main/res/values/strings.xml. */
const val DEFAULT_SYNC_PORT = 8765

class SyncServerStub(port: Int = DEFAULT_SYNC_PORT) : WebSocketServer(InetSocketAddress("localhost", port)) {

  private val rooms = ConcurrentHashMap<WebSocket, String>()

  init {
    isReuseAddr = true
  }

  override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

  override fun onMessage(conn: WebSocket, message: String) {
    val msg = JSONObject(message)
    if (msg.optString("type") == "join") {
      rooms[conn] = msg.getString("roomId")
      return
    }
    val room = rooms[conn] ?: return
    rooms.forEach { (other, otherRoom) ->
      if (other !== conn && otherRoom == room && other.isOpen) other.send(message)
    }
  }

  override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
    rooms.remove(conn)
  }

  override fun onError(conn: WebSocket?, ex: Exception) {
    ex.printStackTrace()
  }

  override fun onStart() {
    println("Sync server stand-in listening on ws://localhost:$port")
  }
}

fun main(args: Array<String>) {
  SyncServerStub(args.firstOrNull()?.toInt() ?: DEFAULT_SYNC_PORT).run()
}
