package com.synera.javascript

/**
 * One file of setOffline's list: downloaded from url to filesDir + path + "/" + name.
 */
data class File(var path: String, val name: String, val url: String)
