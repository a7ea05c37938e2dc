package json

import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

object GsonCache {
    /** Gson instances by name, shared by the process. */
    val gsonMap: ConcurrentHashMap<String, Gson> = ConcurrentHashMap()
}
