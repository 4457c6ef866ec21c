/**
 * Stand-in for the HTTP utilities module: the server module requires it but calls nothing in it.
 */
module com.e1c.chassis.http.utils {
}
