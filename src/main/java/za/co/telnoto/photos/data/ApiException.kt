package za.co.telnoto.photos.data

import java.io.IOException

/** A refusal from the server: the HTTP status and the server's error word (or "http_<status>"). */
class ApiException(val status: Int, val error: String) : IOException("$status $error")
