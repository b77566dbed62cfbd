package pellevan.saykit.a

import com.google.gson.Gson

/** The Gson that stored files are written and read with. */
class JsonSerializer(val gson: Gson)
