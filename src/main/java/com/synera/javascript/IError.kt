package com.synera.javascript

/**
 * The JSON of an error answer.
 */
data class IError(val message: String)
