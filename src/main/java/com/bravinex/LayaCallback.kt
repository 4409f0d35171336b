/*
 * Callback contract receiving a type and a data string, both nullable.
 */
package com.bravinex

interface LayaCallback {
    fun callback(type: String?, data: String?)
}
